/*
 * Keeps licence state in private preferences: the purchase flag is set through playGekauft, and
 * the trial start is written on first construction. art derives the licence type from both, with a
 * purchase taking priority over remaining trial days.
 */
package de.velvitia.media;

import android.content.Context;
import android.content.SharedPreferences;

final class Lizenz {
	
	static final String SERVER = "https://lizenz-server.example" ;
	
	static final int TESTTAGE = 14 ;
	static final long TAG = 1000L * 60 * 60 * 24 ;
	
	final SharedPreferences prefs ;
	
	// beim ersten Aufruf beginnt der Testzeitraum
	Lizenz( final Context ctx ) {
		
		prefs = ctx.getSharedPreferences( "glx_playkauf", Context.MODE_PRIVATE ) ;
		// 0 means nothing is stored yet, so the start is written only once.
		if ( prefs.getLong( "testBeginn", 0 ) == 0 ) {
			prefs.edit().putLong( "testBeginn", System.currentTimeMillis() ).apply() ;
		}
	}

	void playGekauft( final boolean gekauft ) {
		
		// Writes only on a change.
		if ( prefs.getBoolean( "gekauft", false ) != gekauft ) {
			prefs.edit().putBoolean( "gekauft", gekauft ).apply() ;
		}
	}
	
	boolean gekauft() {
		
		return prefs.getBoolean( "gekauft", false ) ;
	}

	// verbleibende Testtage, aufgerundet und auf 0 bis TESTTAGE begrenzt
	int testRest() {
		
		long testBeginn = prefs.getLong( "testBeginn", System.currentTimeMillis() ) ;
		final long jetzt = System.currentTimeMillis() ;
		// A start later than now is clamped to now, so the result never exceeds TESTTAGE.
		if ( testBeginn > jetzt ) {
			testBeginn = jetzt ;
		}
		// Adding TAG - 1 rounds up: 13.2 days left gives 14, 0.5 days gives 1, and anything past
		// the end gives 0.
		return (int) Math.max( 0, Math.min( TESTTAGE, ( testBeginn + TESTTAGE * TAG - System.currentTimeMillis() + TAG - 1 ) / TAG ) ) ;
	}

	// Lizenzart: "play", "test" oder "abgelaufen"
	String art() {
		
		return gekauft() ? "play" : testRest() > 0 ? "test" : "abgelaufen" ;
	}
}
