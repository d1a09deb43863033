package de.velvitia.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lizenzserver.LizenzServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The licence server check of a purchase that a test adds to the billing stand-in. */
@RunWith( RobolectricTestRunner.class )
public class PlayKaufTest {
	
	HttpServer server ;
	
	@After
	public void aufraeumen() {
		
		// PURCHASES and the system property are static, so each test must reset them or the next
		// test would see its purchase and server.
		BillingClient.PURCHASES.clear() ;
		System.clearProperty( "lizenzserver" ) ;
		if ( server != null ) {
			server.stop( 0 ) ;
		}
	}
	
	static Purchase kauf( final int zustand, final long zeit ) throws Exception {
		
		// Product vollversion, token t1; with no acknowledged key the purchase starts
		// unacknowledged.
		final Purchase p = new Purchase( "{\"productIds\":[\"vollversion\"],\"purchaseToken\":\"t1\",\"purchaseState\":" + zustand + ",\"purchaseTime\":" + zeit + "}" ) ;
		BillingClient.PURCHASES.add( p ) ;
		return p ;
	}
	
	// wartet, bis die Anfragen an den Lizenzserver durch sind, und lässt dann den Hauptthread laufen
	static void warten( final Haupt haupt ) throws Exception {
		
		( (PlayKauf) haupt.kauf ).sync.submit( () -> { } ).get() ;
		shadowOf( Looper.getMainLooper() ).idle() ;
	}
	
	static SharedPreferences lizenzPrefs() {
		
		return RuntimeEnvironment.getApplication().getSharedPreferences( "glx_playkauf", Context.MODE_PRIVATE ) ;
	}
	
	void server( final String adresse ) {
		
		System.setProperty( "lizenzserver", adresse ) ;
	}
	
	@Test
	public void verweigerungNimmtFreischaltungZurueck() throws Exception {
		
		server = LizenzServer.starten( 0 ) ;
		server( "http://127.0.0.1:" + server.getAddress().getPort() ) ;
		kauf( Purchase.PurchaseState.PURCHASED, System.currentTimeMillis() ) ;
		final List<Boolean> gekauft = new ArrayList<>() ;
		// Records each value written to gekauft in order: the local unlock first, then the
		// server's withdrawal.
		final SharedPreferences.OnSharedPreferenceChangeListener zuhoerer = ( prefs, schluessel ) -> {
			if ( "gekauft".equals( schluessel ) ) gekauft.add( prefs.getBoolean( schluessel, false ) ) ;
		} ;
		lizenzPrefs().registerOnSharedPreferenceChangeListener( zuhoerer ) ;
		final Haupt haupt = HauptTest.starten() ;
		warten( haupt ) ;
		// erst freigeschaltet, dann vom Server zurückgenommen
		assertEquals( Arrays.asList( true, false ), gekauft ) ;
		haupt.wiederherstellen.performClick() ;
		warten( haupt ) ;
		assertEquals( "\u2013", ShadowToast.getTextOfLatestToast() ) ;
	}
	
	@Test
	public void serverStoerungBehaeltFreischaltungUndPlantDreiVersuche() throws Exception {
		
		final int frei ;
		// Takes a free port and closes it again, so nothing listens there and each request fails.
		try ( ServerSocket s = new ServerSocket( 0 ) ) {
			frei = s.getLocalPort() ;
		}
		server( "http://127.0.0.1:" + frei ) ;
		final Purchase p = kauf( Purchase.PurchaseState.PURCHASED, System.currentTimeMillis() - 2 * Lizenz.TAG ) ;
		final Haupt haupt = HauptTest.starten() ;
		// Each round checks the unlock holds and a retry is scheduled, then moves the clock by
		// 15000 << versuch: 15, 30 and 60 seconds.
		for ( int versuch = 0 ; versuch < 3 ; versuch++ ) {
			warten( haupt ) ;
			assertTrue( haupt.lizenz.gekauft() ) ;
			assertNotEquals( Duration.ZERO, shadowOf( Looper.getMainLooper() ).getNextScheduledTaskTime() ) ;
			shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 15000L << versuch ) ) ;
		}
		warten( haupt ) ;
		assertTrue( p.isAcknowledged() ) ;
		assertTrue( haupt.lizenz.gekauft() ) ;
		// After the third retry the purchase is acknowledged and nothing more is scheduled.
		assertEquals( Duration.ZERO, shadowOf( Looper.getMainLooper() ).getNextScheduledTaskTime() ) ;
	}
	
	@Test
	public void abwicklungBeimWiederherstellen() throws Exception {
		
		kauf( Purchase.PurchaseState.PENDING, System.currentTimeMillis() ) ;
		final Haupt haupt = HauptTest.starten() ;
		haupt.wiederherstellen.performClick() ;
		// A pending purchase shows this sign instead of unlocking.
		assertEquals( "\u23f3", ShadowToast.getTextOfLatestToast() ) ;
		assertFalse( haupt.lizenz.gekauft() ) ;
	}
	
	@Test
	public void freigabeOhneBestaetigteEmailFragtNachEmailUndGewinntUeberTest() throws Exception {
		
		// A server that unlocks but reports the email as not verified.
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 ) ;
		server.createContext( "/", a -> {
			a.getRequestBody().readAllBytes() ;
			final byte[] antwort = "{\"unlocked\":true,\"email_verified\":false}".getBytes() ;
			a.sendResponseHeaders( 200, antwort.length ) ;
			a.getResponseBody().write( antwort ) ;
			a.close() ;
		} ) ;
		server.start() ;
		server( "http://127.0.0.1:" + server.getAddress().getPort() ) ;
		kauf( Purchase.PurchaseState.PURCHASED, System.currentTimeMillis() ) ;
		// A trial begun 1 ms after the epoch has long ended, so "play" can only come from the
		// purchase.
		lizenzPrefs().edit().putLong( "testBeginn", 1 ).commit() ;
		final Haupt haupt = HauptTest.starten() ;
		warten( haupt ) ;
		assertEquals( "play", haupt.lizenz.art() ) ;
		assertEquals( haupt.t( "Vollversion", "Full version" ), haupt.status.getText().toString() ) ;
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog() ;
		assertTrue( dialog.isShowing() ) ;
		assertEquals( ( (PlayKauf) haupt.kauf ).t( "GLX-Token per E-Mail", "Email your GLX token" ), shadowOf( dialog ).getTitle().toString() ) ;
	}
}
