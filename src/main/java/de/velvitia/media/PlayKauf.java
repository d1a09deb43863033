/*
 * Sells the full version as a one-time Google Play product and keeps the local unlock in step with
 * a licence server. start must run first, because it sets the activity, licence, callback and
 * billing client that every other method uses. Purchases arrive through onPurchasesUpdated,
 * kaufen, wiederherstellen or the silent check made after each successful connection, and all of
 * them lead to pruefen or abgleichen. Server requests run one at a time on a single background
 * executor, while UI work and rueck callbacks are posted to the activity's main thread. Failed
 * checks are retried on a main-looper handler, and once unlocked the user may be walked through a
 * send-then-confirm email dialog.
 */
package de.velvitia.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Kauf der Vollversion über Google Play Billing; die Freigabe wird mit dem Lizenzserver abgeglichen. */
final class PlayKauf implements Kauf, PurchasesUpdatedListener
{
	/**
	 * The one product id used to query details, to filter purchases and to send to the server.
	 */
	static final String PRODUKT = "vollversion";

	Activity akt;
	Lizenz liz;
	Kauf.Rueck rueck;
	BillingClient bc;
	/**
	 * Written by the details callback and read by kaufen and preis without locking, so volatile
	 * makes a reader see the latest value.
	 */
	volatile ProductDetails details;

	/**
	 * A single thread, so licence-server requests never overlap and never run on the main thread.
	 */
	final ExecutorService sync =
		Executors.newSingleThreadExecutor();
	/**
	 * Retries posted here run on the main thread.
	 */
	final Handler timer = new Handler(Looper.getMainLooper());
	/**
	 * Stops a second email dialog from opening; it is set before the dialog is shown and cleared
	 * in its dismiss listener.
	 */
	boolean bestaetigungOffen;

	/**
	 * Chooses German when the default locale's language is "de", otherwise English.
	 */
	String t(String deutsch, String englisch)
	{
		return "de".equals(Locale.getDefault().getLanguage()) ? deutsch : englisch;
	}

	public void start(Activity akt, Lizenz liz, Kauf.Rueck rueck)
	{
		this.akt = akt;
		this.liz = liz;
		this.rueck = rueck;

		// Pending purchases are enabled for one-time products, so PENDING states can reach
		// onPurchasesUpdated and pruefen.
		bc = BillingClient.newBuilder(akt.getApplicationContext())
			.setListener(this)
			.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
			.build();
		// A null follow-up keeps connection failures silent at startup.
		verbinden(null);
	}

	/**
	 * If the client is already connected, danach runs at once on the caller's thread. Otherwise
	 * each successful connection first starts a silent purchase check and a details fetch, then
	 * runs danach. Errors are shown only when a follow-up was given, that is, for user actions.
	 */
	void verbinden(final Runnable danach)
	{
		if (bc.isReady())
		{
			if (danach != null) danach.run();
			return;
		}
		bc.startConnection(new BillingClientStateListener()
		{
			@Override
			public void onBillingSetupFinished(BillingResult br)
			{
				if (br.getResponseCode() != BillingClient.BillingResponseCode.OK)
				{
					if (danach != null) melden("\u26a0 " + br.getDebugMessage());
					return;
				}
				pruefen(false);
				detailsHolen();
				if (danach != null) danach.run();
			}

			@Override
			public void onBillingServiceDisconnected()
			{
				if (danach != null) melden("\u26a0");
			}
		});
	}

	void detailsHolen()
	{
		QueryProductDetailsParams parms = QueryProductDetailsParams.newBuilder()
			.setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
				.setProductId(PRODUKT).setProductType(BillingClient.ProductType.INAPP).build()))
			.build();

		bc.queryProductDetailsAsync(parms, new ProductDetailsResponseListener()
			{
				public void onProductDetailsResponse(BillingResult br, QueryProductDetailsResult ergebnis)
				{
					// A null result or an empty list leaves the previous details untouched, and
					// only the first entry is kept.
					List<ProductDetails> liste = ergebnis == null ? null : ergebnis.getProductDetailsList();
					if (liste != null && !liste.isEmpty())
						details = liste.get(0);
				}
			});
	}

	/** Beleg holen und Besitz melden. {@code melden} = Ergebnis sichtbar zurückmelden
	 *  (Wiederherstellen); sonst still. */
	void pruefen(final boolean melden)
	{
		// The first PURCHASED entry wins and ends the loop. PENDING is only noted for the message.
		// Examples: [PENDING, PURCHASED] reconciles the second entry, while [PENDING] locks and,
		// if melden is set, shows the hourglass.
		bc.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
			.setProductType(BillingClient.ProductType.INAPP).build(),
			new PurchasesResponseListener()
			{
				public void onQueryPurchasesResponse(BillingResult br, List<Purchase> liste)
				{
					// A failed query changes nothing and shows nothing, even when melden is set.
					if (br.getResponseCode() != BillingClient.BillingResponseCode.OK) return;

					Purchase gekauft = null;
					boolean abwicklung = false;
					if (liste != null) for (Purchase p: liste)
					{
						if (p.getProducts().contains(PRODUKT))
						{
							if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
							{
								gekauft = p;
								break;
							}
							if (p.getPurchaseState() == Purchase.PurchaseState.PENDING)
								abwicklung = true;
						}
					}

					if (gekauft != null)
						abgleichen(gekauft, melden, 0);
					else
					{
						freischalten(false);
						if (melden) melden(abwicklung ? "\u23f3" : "\u2013");
					}
				}
			});
	}

	/**
	 * Runs on the UI thread, so the executor can call it.
	 */
	void freischalten(final boolean frei)
	{
		ui(new Runnable() { public void run()
		{
			liz.playGekauft(frei);
			rueck.stand(frei);
		}});
	}

	/** Sofort lokal freischalten, dann beim Lizenzserver abgleichen. Bei Serverfehlern
	 *  (außer 403) wird notfalls selbst bestätigt und ein erneuter Abgleich geplant. */
	void abgleichen(final Purchase kauf, final boolean anzeigen, final int versuch)
	{
		// Unlocks locally before the network call. The server's "unlocked" answer then overrides
		// it, so false locks again.
		freischalten(true);
		sync.execute(new Runnable() { public void run()
		{
			try
			{
				JSONObject ant = anfrage(kauf, null, null);
				freischalten(ant.optBoolean("unlocked"));
				if (ant.optBoolean("acknowledgement_retry")) erneutPlanen(versuch);
				if (anzeigen && ant.optBoolean("unlocked")) melden("\u2714");
				// Because of short-circuit evaluation, emailFrageFaellig is only consulted, and
				// its timestamp only stored, for silent checks. Visible checks always offer the
				// dialog when the email is unverified.
				if (ant.optBoolean("unlocked") && !ant.optBoolean("email_verified")
					&& (anzeigen || emailFrageFaellig()))
					ui(new Runnable() { public void run() { emailDialog(kauf, false); }});
				if (anzeigen && ant.optBoolean("email_retry")) lizenzHinweis();
			}
			catch (PlayFehler e)
			{
				// 403 is the only status that locks. Every other status tries
				// self-acknowledgement, and 5xx, 409 and 429 are retried. anfrage reports network,
				// parse and size failures as 503, so a timeout is retried. 409 suppresses the
				// server hint.
				if (e.status == 403)
				{
					freischalten(false);
					if (anzeigen) melden("\u2013");
				}
				else
				{
					if (anzeigen && e.status != 409) lizenzHinweis();
					notBestaetigen(kauf);
					if (e.status >= 500 || e.status == 409 || e.status == 429)
						erneutPlanen(versuch);
				}
			}
		}});
	}

	/**
	 * 72 h = 259,200,000 ms.
	 */
	static final long EMAIL_FRAGE_ABSTAND = 72L * 60 * 60 * 1000;

	/** Ohne sichtbaren Anlass höchstens alle drei Tage nach der E-Mail fragen. */
	boolean emailFrageFaellig()
	{
		SharedPreferences prefs = akt.getSharedPreferences("glx_playkauf", Context.MODE_PRIVATE);
		// The default of 0 makes the first call due. A due call stores the current time, so the
		// next three days return false.
		long letzte = prefs.getLong("emailFrage", 0);
		long jetzt = System.currentTimeMillis();
		if (jetzt - letzte < EMAIL_FRAGE_ABSTAND) return false;
		prefs.edit().putLong("emailFrage", jetzt).apply();
		return true;
	}

	/** Kauf selbst bei Google bestätigen, wenn er nach einem Tag noch unbestätigt ist. */
	void notBestaetigen(final Purchase kauf)
	{
		if (kauf.isAcknowledged()) return;
		// Within 24 h (86,400,000 ms) of the purchase time, acknowledgement is left to the server.
		// The acknowledge result is ignored.
		if (System.currentTimeMillis() - kauf.getPurchaseTime() < 24L * 60 * 60 * 1000) return;
		// Posted to the UI thread because this is called from the executor.
		ui(new Runnable() { public void run()
		{
			if (bc.isReady())
				bc.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
					.setPurchaseToken(kauf.getPurchaseToken()).build(),
					new AcknowledgePurchaseResponseListener() { public void onAcknowledgePurchaseResponse(BillingResult br) {} });
		}});
	}

	/** Höchstens drei Wiederholungen mit wachsendem Abstand. */
	void erneutPlanen(final int versuch)
	{
		// The attempt number doubles the delay: 0 → 15 s, 1 → 30 s, 2 → 60 s. pruefenErneut passes
		// versuch+1 back into abgleichen, so the chain stops after the third retry.
		if (versuch >= 3) return;
		timer.postDelayed(new Runnable() { public void run()
		{
			// A destroyed activity or a disconnected client ends the retry chain silently.
			if (akt.isDestroyed() || !bc.isReady()) return;
			pruefenErneut(versuch + 1);
		}}, 15000L << versuch);
	}

	/**
	 * Unlike pruefen, this leaves the unlock state alone when the query fails or finds no
	 * purchased entry.
	 */
	void pruefenErneut(final int versuch)
	{
		bc.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
			.setProductType(BillingClient.ProductType.INAPP).build(),
			new PurchasesResponseListener()
			{
				public void onQueryPurchasesResponse(BillingResult br, List<Purchase> liste)
				{
					if (br.getResponseCode() != BillingClient.BillingResponseCode.OK || liste == null) return;
					for (Purchase p: liste)
					{
						if (p.getProducts().contains(PRODUKT)
							&& p.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
						{
							abgleichen(p, false, versuch);
							return;
						}
					}
				}
			});
	}

	/**
	 * Result of a billing flow. Every matching purchase in the list is handled: purchased ones are
	 * reconciled visibly and pending ones show the hourglass. A user cancel is silent, and any
	 * other failure shows the debug message.
	 */
	public void onPurchasesUpdated(BillingResult br, List<Purchase> liste)
	{
		int code = br.getResponseCode();
		if (code == BillingClient.BillingResponseCode.OK && liste != null)
		{
			for (Purchase p : liste)
			{
				if (p.getProducts().contains(PRODUKT))
				{
					if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
						abgleichen(p, true, 0);
					else if (p.getPurchaseState() == Purchase.PurchaseState.PENDING)
						melden("\u23f3");
				}
			}
		}
		else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
		{
			pruefen(true); // bereits gekauft: vorhandenen Kauf erneut abgleichen
		}
		else if (code != BillingClient.BillingResponseCode.USER_CANCELED)
		{
			melden("\u26a0 " + br.getDebugMessage());
		}
	}

	/**
	 * With code false it asks for an email and sends "send"; with code true it asks for a numeric
	 * code and sends "confirm".
	 */
	void emailDialog(final Purchase kauf, final boolean code)
	{
		// Skips the dialog while one is open or the activity is going away.
		if (bestaetigungOffen || akt.isFinishing() || akt.isDestroyed()) return;
		final EditText feld = new EditText(akt);
		feld.setSingleLine(true);
		feld.setInputType(code ? android.text.InputType.TYPE_CLASS_NUMBER
			: android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		bestaetigungOffen = true;
		AlertDialog dlg = new AlertDialog.Builder(akt)
			.setTitle(code ? t("Bestätigungscode", "Verification code") : t("GLX-Token per E-Mail", "Email your GLX token"))
			.setMessage(code
				? t("Gib den Code aus der E-Mail ein.", "Enter the code from your email.")
				: t("Die Vollversion ist bereits freigeschaltet. Wohin soll dein GLX-Token gesendet werden?",
					"The full version is already unlocked. Where should we send your GLX token?"))
			.setView(feld)
			.setNegativeButton(t("Später", "Later"), null)
			.setPositiveButton(code ? t("Bestätigen", "Verify") : t("Code senden", "Send code"), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface d, int w)
				{
					// The text is read on the UI thread before the request moves to the executor.
					final String wert = feld.getText().toString().trim();
					sync.execute(new Runnable() { public void run()
					{
						try
						{
							// email_retry is checked first, so it takes precedence over the other
							// flags. code_sent opens the code step.
							JSONObject ant = anfrage(kauf, code ? "confirm" : "send", wert);
							if (ant.optBoolean("email_retry")) lizenzHinweis();
							else if (ant.optBoolean("email_verified")) hinweis(t("E-Mail bestätigt.", "Email verified."));
							else if (ant.optBoolean("code_sent")) ui(new Runnable() { public void run() { emailDialog(kauf, true); }});
						}
						catch (PlayFehler e)
						{
							// An invalid email or code reopens the same step. A rate limit goes
							// straight to code entry, and any other failure shows the server hint.
							if ("invalid_email_code".equals(e.code) || "invalid_email".equals(e.code))
							{
								hinweis(code ? t("Der Code stimmt nicht.", "The code is incorrect.")
									: t("Die E-Mail-Adresse ist ungültig.", "The email address is invalid."));
								ui(new Runnable() { public void run() { emailDialog(kauf, code); }});
							}
							else
							{
								if ("email_rate_limit".equals(e.code)) ui(new Runnable() { public void run() { emailDialog(kauf, true); }});
								else lizenzHinweis();
							}
						}
					}});
				}
			})
			.create();
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface d) { bestaetigungOffen = false; }
		});
		dlg.show();
	}

	void lizenzHinweis()
	{
		hinweis(t("Lizenzserver vorübergehend nicht verfügbar. Nutze bei Bedarf „Kauf wiederherstellen“.",
			"Licence server temporarily unavailable. Use Restore purchase if needed."));
	}

	void hinweis(final String text)
	{
		ui(new Runnable() { public void run()
		{
			Toast.makeText(akt, text, Toast.LENGTH_LONG).show();
		}});
	}

	/**
	 * status is the HTTP code, or 503 for local failures. code is the server's "code" field, or
	 * empty.
	 */
	static final class PlayFehler extends Exception
	{
		final int status;
		final String code;
		PlayFehler(int status, String code) { this.status = status; this.code = code; }
	}

	/**
	 * Returns the parsed body only for HTTP 200. Everything else becomes a PlayFehler.
	 */
	JSONObject anfrage(Purchase kauf, String aktion, String wert) throws PlayFehler
	{
		final int MAX_ANTWORT = 32768;
		HttpURLConnection verb = null;
		try
		{
			// The system property "lizenzserver" overrides the base URL Lizenz.SERVER.
			verb = (HttpURLConnection) new URL(System.getProperty("lizenzserver", Lizenz.SERVER) + "/wp-json/app/v1/play-purchase").openConnection();
			verb.setRequestMethod("POST");
			// Redirects are not followed, so a 3xx reaches the caller as a PlayFehler with that
			// status.
			verb.setInstanceFollowRedirects(false);
			verb.setConnectTimeout(10000);
			verb.setReadTimeout(30000);
			verb.setDoOutput(true);
			verb.setRequestProperty("Content-Type", "application/json");

			JSONObject anfraget = new JSONObject()
				.put("purchase_token", kauf.getPurchaseToken())
				.put("package", akt.getPackageName())
				.put("product", PRODUKT);
			// "confirm" sends the value under "code", and any other action sends it under "email".
			if (aktion != null) anfraget.put("email_action", aktion).put("confirm".equals(aktion) ? "code" : "email", wert);
			byte[] roh = anfraget.toString().getBytes(StandardCharsets.UTF_8);
			verb.setFixedLengthStreamingMode(roh.length);
			try (OutputStream aus = verb.getOutputStream()) { aus.write(roh); }

			int status = verb.getResponseCode();
			String antwort;
			// The error stream may be null, which leaves the answer empty.
			try (InputStream strom = status == 200 ? verb.getInputStream() : verb.getErrorStream();
				ByteArrayOutputStream puffer = new ByteArrayOutputStream())
			{
				byte[] teil = new byte[4096];
				int n;
				while (strom != null && (n = strom.read(teil)) != -1)
				{
					// Caps the body at 32768 bytes. For example, 30,000 buffered plus a 4096-byte
					// read gives 34,096, which exceeds the cap and throws 503.
					if (puffer.size() + n > MAX_ANTWORT) throw new PlayFehler(503, "");
					puffer.write(teil, 0, n);
				}
				antwort = puffer.toString("UTF-8");
			}

			if (status != 200)
			{
				String fehlcode = "";
				try
				{
					// The server's "code" field lets emailDialog tell invalid input from a rate
					// limit.
					fehlcode = new JSONObject(antwort).optString("code");
				}
				catch (Exception ignorieren) {} // keine JSON-Antwort: Status trägt
				throw new PlayFehler(status, fehlcode);
			}
			return new JSONObject(antwort);
		}
		catch (PlayFehler e)
		{
			throw e;
		}
		catch (Exception e)
		{
			// IO errors and invalid JSON, including a malformed 200 body, become 503, which
			// abgleichen retries.
			throw new PlayFehler(503, "");
		}
		finally
		{
			if (verb != null) verb.disconnect();
		}
	}

	public void kaufen()
	{
		verbinden(new Runnable() { public void run()
		{
			// Without loaded details the purchase cannot start. A new fetch is started and a
			// warning shown, so the user has to try again.
			ProductDetails d = details;
			if (d == null)
			{
				detailsHolen();
				melden("\u26a0");
			}
			else
			{
				final BillingFlowParams p = BillingFlowParams.newBuilder()
					.setProductDetailsParamsList(Collections.singletonList(
						BillingFlowParams.ProductDetailsParams.newBuilder()
							.setProductDetails(d).build()))
					.build();
				// launchBillingFlow is called on the UI thread with the activity.
				ui(new Runnable() { public void run() { bc.launchBillingFlow(akt, p); } });
			}
		}});
	}

	public void wiederherstellen()
	{
		// A visible check, so the user always gets an answer.
		verbinden(new Runnable() { public void run() { pruefen(true); }});
	}

	public String preis()
	{
		ProductDetails d = details;
		// Null until details have loaded or when the product has no one-time offer.
		if (d == null || d.getOneTimePurchaseOfferDetails() == null) return null;
		return d.getOneTimePurchaseOfferDetails().getFormattedPrice();
	}

	void melden(final String text)
	{
		ui(new Runnable() { public void run() { rueck.meldung(text); }});
	}

	/**
	 * runOnUiThread runs at once when already on the UI thread and otherwise posts to it.
	 */
	void ui(Runnable r)
	{
		akt.runOnUiThread(r);
	}
}
