/*
 * Purchase contract for the full version. Laden.neu loads PlayKauf by reflection and returns null
 * when that fails, so callers must handle having no store.
 */
package de.velvitia.media;

import android.app.Activity;

interface Kauf {
	
	final String PRODUKT = "vollversion" ;
	
	interface Rueck {
		
		void stand( boolean gekauft ) ;
		
		void meldung( String meldung ) ;
		
	}
	
	String preis() ;
	
	void start( Activity activity, Lizenz lz, Rueck rueck ) ;
	
	void kaufen() ;
	
	void wiederherstellen() ;
	
	final class Laden {
		
		static Kauf neu() {
			Kauf k = null ;
			try {
				k = (Kauf) Class.forName( "de.velvitia.media.PlayKauf" ).newInstance() ;
			} catch ( Throwable t ) {
			}
			return k ;
		}
	}
}
