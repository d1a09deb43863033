/*
 * The main screen, the launcher activity: shows the licence state, starts the store when there is
 * one, and offers buying, restoring a purchase, backing up and restoring a backup. It also shows the
 * message of a failed install that InstallRueck hands on.
 */
package de.velvitia.media;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public final class Haupt extends Activity implements Kauf.Rueck, View.OnClickListener {
	
	Lizenz lizenz ;
	/**
	 * Null when Kauf.Laden.neu() finds no store; onCreate then hides both store buttons, the only
	 * ways onClick reaches it, and stand checks for null before asking the price.
	 */
	Kauf kauf ;
	// eigene Einstellungen, nie glx_playkauf: Kauf und Testbeginn gehen nicht in die Sicherung
	SharedPreferences einstellungen ;
	TextView status ;
	Button kaufen, wiederherstellen, sichern, zurueckholen ;
	
	/**
	 * Picks the German text only when the default locale's language is "de" at the time of the
	 * call; any other language, say "fr", gets the English one.
	 */
	String t( final String deutsch, final String englisch ) {
		
		return "de".equals( Locale.getDefault().getLanguage() ) ? deutsch : englisch ;
	}
	
	@Override
	protected void onCreate( Bundle b ) {
		
		super.onCreate( b ) ;
		lizenz = new Lizenz( this ) ;
		einstellungen = getSharedPreferences( "haupt", MODE_PRIVATE ) ;
		final LinearLayout seite = new LinearLayout( this ) ;
		seite.setOrientation( LinearLayout.VERTICAL ) ;
		status = new TextView( this ) ;
		seite.addView( status ) ;
		kaufen = knopf( seite, t( "Vollversion kaufen", "Buy full version" ) ) ;
		wiederherstellen = knopf( seite, t( "Kauf wiederherstellen", "Restore purchase" ) ) ;
		sichern = knopf( seite, t( "Sichern", "Back up" ) ) ;
		zurueckholen = knopf( seite, t( "Sicherung zurückholen", "Restore backup" ) ) ;
		setContentView( seite ) ;
		kauf = Kauf.Laden.neu() ;
		if ( kauf == null ) {
			kaufen.setVisibility( View.GONE ) ;
			wiederherstellen.setVisibility( View.GONE ) ;
		} else {
			// Passes this activity as the Kauf.Rueck, so stand and meldung come back here; status
			// and all buttons already exist by now, which stand relies on.
			kauf.start( this, lizenz, this ) ;
		}
		// Covers a launch by InstallRueck's intent; onNewIntent covers the case where Haupt is
		// already running.
		installiert( getIntent() ) ;
	}
	
	Button knopf( final LinearLayout seite, final String text ) {
		
		final Button k = new Button( this ) ;
		k.setText( text ) ;
		k.setOnClickListener( this ) ;
		seite.addView( k ) ;
		return k ;
	}
	
	@Override
	protected void onResume() {
		
		super.onResume() ;
		// Stand und Preis, der inzwischen gekommen sein kann
		stand( lizenz.gekauft() ) ;
	}
	
	@Override
	protected void onNewIntent( Intent intent ) {
		
		super.onNewIntent( intent ) ;
		installiert( intent ) ;
	}
	
	// Ergebnis des Paketinstallers, von InstallRueck weitergereicht
	void installiert( final Intent intent ) {
		
		// Other actions, such as the launcher's, show nothing; an INSTALLIERT intent without the
		// glxMeldung extra still shows the warning sign.
		if ( intent != null && "de.velvitia.media.INSTALLIERT".equals( intent.getAction() ) ) {
			final String meldung = intent.getStringExtra( "glxMeldung" ) ;
			meldung( meldung == null ? "\u26a0" : meldung ) ;
		}
	}
	
	@Override
	public void onClick( View v ) {
		
		if ( v == kaufen ) {
			kauf.kaufen() ;
		} else if ( v == wiederherstellen ) {
			kauf.wiederherstellen() ;
		} else if ( v == sichern ) {
			// schreiben returns null on success and otherwise the error text, which is shown as it
			// is.
			final String fehler = Sicherung.schreiben( this, einstellungen ) ;
			meldung( fehler == null ? t( "Gesichert.", "Backed up." ) : fehler ) ;
		} else if ( v == zurueckholen ) {
			zurueckholen() ;
		}
	}
	
	void zurueckholen() {
		
		final byte[] zip = Sicherung.suchen( this ) ;
		if ( zip == null ) {
			meldung( t( "Keine Sicherung gefunden.", "No backup found." ) ) ;
			return ;
		}
		try {
			final SharedPreferences.Editor ed = einstellungen.edit() ;
			// zurueck writes the files under getFilesDir, puts the saved settings into ed and
			// returns the file count; if it throws, apply is never reached and the settings stay
			// as they were.
			final int n = Sicherung.zurueck( zip, getFilesDir(), ed ) ;
			ed.apply() ;
			meldung( t( n + " Dateien zurückgeholt.", n + " files restored." ) ) ;
		} catch ( Exception e ) {
			// String.valueOf shows "null" for an exception without a message.
			meldung( String.valueOf( e.getMessage() ) ) ;
		}
	}
	
	@Override
	public void stand( boolean gekauft ) {
		
		final String art = lizenz.art() ;
		final int rest = lizenz.testRest() ;
		// Any art other than "play" and "test" counts as an ended trial; with art "test" and rest
		// 11 the German text reads "Testzeitraum, noch 11 Tage".
		status.setText( "play".equals( art ) ? t( "Vollversion", "Full version" )
			: "test".equals( art ) ? t( "Testzeitraum, noch " + rest + " Tage", "Trial, " + rest + " days left" )
			: t( "Testzeitraum abgelaufen", "Trial ended" ) ) ;
		// preis stays null until the store has answered, so the button keeps its plain label;
		// onResume calls stand again to add the price later.
		final String preis = kauf == null ? null : kauf.preis() ;
		if ( preis != null ) {
			kaufen.setText( t( "Vollversion kaufen", "Buy full version" ) + " (" + preis + ")" ) ;
		}
	}
	
	@Override
	public void meldung( String meldung ) {
		
		Toast.makeText( this, meldung, Toast.LENGTH_LONG ).show() ;
	}
}
