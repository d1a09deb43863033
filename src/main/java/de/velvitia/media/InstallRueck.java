/*
 * Receives the package installer's result intent, acts on it once and finishes immediately.
 * auswerten ignores anything but the INSTALLIERT action. A pending user action goes through
 * pruefen, which releases the confirmation only when it resolves to another package's system
 * activity, made explicit. Any other non-success status restarts Haupt with the status message.
 * Exceptions along this path are swallowed so finish always runs.
 */
package de.velvitia.media;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

// nimmt das Ergebnis des Paketinstallers entgegen und beendet sich sofort wieder
// - eine verlangte Bestätigung wird nur an eine System-App weitergegeben
// - bei einem Fehler wird Haupt mit der Meldung gestartet
public final class InstallRueck extends Activity {

	@Override
	protected void onCreate( Bundle b ) {
		
		super.onCreate( b ) ;
		// Any exception, such as from an unexpected extra, is swallowed so that finish() below is
		// always reached.
		try {
			auswerten( getIntent() ) ;
		} catch ( Throwable t ) {
		}
		finish() ;
	}
	
	void auswerten( Intent intent ) {
		
		if ( intent == null ) {
			return ;
		}
		if ( ! "de.velvitia.media.INSTALLIERT".equals( intent.getAction() ) ) {
			return ;
		}
		// The default -999 is neither pending nor success, so a missing status takes the failure
		// path to Haupt, without a message if none is given.
		final int status = intent.getIntExtra( PackageInstaller.EXTRA_STATUS, -999 ) ;
		if ( status == PackageInstaller.STATUS_PENDING_USER_ACTION ) {
			final Intent confirmation = pruefen( intent.getParcelableExtra( Intent.EXTRA_INTENT ) ) ;
			if ( confirmation != null ) {
				startActivity( confirmation ) ;
			}
			return ;
		}
		if ( status != PackageInstaller.STATUS_SUCCESS ) {
			final Intent haupt = new Intent( "de.velvitia.media.INSTALLIERT" ).setClass( this, Haupt.class ) ;
			haupt.putExtra( "glxVon", InstallRueck.class.getName() ) ;
			final String meldung = intent.getStringExtra( PackageInstaller.EXTRA_STATUS_MESSAGE ) ;
			if ( meldung != null ) {
				// Long messages are cut to 300 characters; a 450-character message passes only its
				// first 300.
				haupt.putExtra( "glxMeldung", meldung.length() > 300 ? meldung.substring( 0, 300 ) : meldung ) ;
			}
			// SINGLE_TOP lets a Haupt already on top of its task receive this intent instead of a
			// new instance being created.
			haupt.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP ) ;
			startActivity( haupt ) ;
		}
	}

	// Bestätigung nur an eine fremde System-App freigeben, explizit auf deren Aktivität gesetzt
	Intent pruefen( final Intent confirmation ) {
		
		if ( confirmation != null ) {
			final ResolveInfo ri = getPackageManager().resolveActivity( confirmation, 0 ) ;
			if ( ri != null && ri.activityInfo != null ) {
				final ActivityInfo ai = ri.activityInfo ;
				if ( ! getPackageName().equals( ai.packageName ) && ( ai.applicationInfo.flags & ( ApplicationInfo.FLAG_SYSTEM|ApplicationInfo.FLAG_UPDATED_SYSTEM_APP ) ) != 0 ) {
					final Intent i = new Intent( confirmation ) ;
					i.setComponent( new ComponentName( ai.packageName, ai.name ) ) ;
					// Clearing the selector keeps the explicit component as the only resolution
					// target.
					i.setSelector( null ) ;
					// setFlags replaces every flag copied from the received intent with NEW_TASK
					// alone.
					i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) ;
					return i ;
				}
			}
		}
		return null ;
	}
}
