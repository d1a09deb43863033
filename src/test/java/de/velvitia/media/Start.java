/*
 * The start: runs Haupt in Robolectric, its host here, as the launcher does, and prints what the
 * screen shows. Not a test (surefire's patterns leave it out): mvn -q test -Dtest=Start
 */
package de.velvitia.media;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class Start {
	
	@Test
	public void start() {
		
		final Haupt haupt = Robolectric.buildActivity( Haupt.class ).create().start().resume().visible().get() ;
		shadowOf( Looper.getMainLooper() ).idle() ;
		zeigen( haupt.getWindow().getDecorView() ) ;
	}
	
	static void zeigen( final View v ) {
		
		if ( v.getVisibility() != View.VISIBLE ) {
			return ;
		}
		if ( v instanceof TextView ) {
			System.out.println( ( v.getClass().getSimpleName() + ": " ) + ( (TextView) v ).getText() ) ;
		} else if ( v instanceof ViewGroup ) {
			for ( int i = 0 ; i < ( (ViewGroup) v ).getChildCount() ; i++ ) {
				zeigen( ( (ViewGroup) v ).getChildAt( i ) ) ;
			}
		}
	}
}
