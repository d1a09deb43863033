/*
 * Checks the trial days that Lizenz derives from the testBeginn stored in its prefs: fourteen
 * days, part days rounded up, a start in the future giving the full fourteen, and zero with
 * "abgelaufen" after the end.
 */
package de.velvitia.media;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The trial rules of Lizenz (a purchase winning over the trial: PlayKaufTest). */
@RunWith( RobolectricTestRunner.class )
public class LizenzTest {
	
	// Lizenz mit einem Testbeginn, der um vorher Millisekunden vor jetzt liegt
	static Lizenz lizenz( final long vorher ) {
		
		// The first Lizenz writes the start; the second is built fresh and must keep that value
		// rather than write a new one.
		new Lizenz( RuntimeEnvironment.getApplication() ).prefs.edit().putLong( "testBeginn", System.currentTimeMillis() - vorher ).commit() ;
		return new Lizenz( RuntimeEnvironment.getApplication() ) ;
	}
	
	@Test
	public void testbeginnWirdNurEinmalGeschrieben() {
		
		final Lizenz lz = lizenz( 3 * Lizenz.TAG ) ;
		assertEquals( 11, lz.testRest() ) ;
		assertEquals( "test", lz.art() ) ;
	}
	
	@Test
	public void restTageWerdenAufgerundet() {
		
		assertEquals( 14, lizenz( Lizenz.TAG / 2 ).testRest() ) ;
		// 13.5 days gone leaves half a day, which rounds up to 1.
		assertEquals( 1, lizenz( 13 * Lizenz.TAG + Lizenz.TAG / 2 ).testRest() ) ;
	}
	
	@Test
	public void beginnInDerZukunftGibtVierzehn() {
		
		assertEquals( 14, lizenz( -5 * Lizenz.TAG ).testRest() ) ;
	}
	
	@Test
	public void nachDemEndeAbgelaufen() {
		
		final Lizenz lz = lizenz( 15 * Lizenz.TAG ) ;
		assertEquals( 0, lz.testRest() ) ;
		assertEquals( "abgelaufen", lz.art() ) ;
	}
}
