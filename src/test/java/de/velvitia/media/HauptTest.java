package de.velvitia.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The app's uses, each run through Haupt as the launcher starts it. */
@RunWith( RobolectricTestRunner.class )
public class HauptTest {
	
	static Haupt starten() {
		
		// setup() runs create, start, resume and visible, so onResume has set the status and price
		// before a test looks.
		return Robolectric.buildActivity( Haupt.class ).setup().get() ;
	}
	
	@Test
	public void ersterStartZeigtVierzehnTestTage() {
		
		final Haupt haupt = starten() ;
		// The store found here is PlayKauf, so kauf is not null and both store buttons stay
		// visible.
		assertTrue( haupt.kauf instanceof PlayKauf ) ;
		// No testBeginn is stored yet, so the full 14 days remain.
		assertEquals( haupt.t( "Testzeitraum, noch 14 Tage", "Trial, 14 days left" ), haupt.status.getText().toString() ) ;
		assertTrue( haupt.kaufen.getText().toString().contains( haupt.kauf.preis() ) ) ;
	}
	
	@Test
	public void kaufenBleibtUnbezahlt() {
		
		final Haupt haupt = starten() ;
		haupt.kaufen.performClick() ;
		assertTrue( ShadowToast.getTextOfLatestToast().contains( "no payment can be taken here" ) ) ;
		assertFalse( haupt.lizenz.gekauft() ) ;
		assertEquals( "test", haupt.lizenz.art() ) ;
	}
	
	@Test
	public void wiederherstellenOhneKauf() {
		
		starten().wiederherstellen.performClick() ;
		assertEquals( "\u2013", ShadowToast.getTextOfLatestToast() ) ;
	}
	
	@Test
	public void sicherungHoltDatenNetzUndEinstellungZurueck() throws Exception {
		
		final Haupt haupt = starten() ;
		final File daten = new File( haupt.getFilesDir(), "daten/a.txt" ), netz = new File( Knoten.netzOrdner( haupt ), "b/c.txt" ) ;
		daten.getParentFile().mkdirs() ;
		netz.getParentFile().mkdirs() ;
		Files.write( daten.toPath(), "A".getBytes() ) ;
		Files.write( netz.toPath(), "C".getBytes() ) ;
		haupt.einstellungen.edit().putInt( "zahl", 7 ).commit() ;
		haupt.sichern.performClick() ;
		assertEquals( haupt.t( "Gesichert.", "Backed up." ), ShadowToast.getTextOfLatestToast() ) ;
		
		final SharedPreferences lizenz = haupt.getSharedPreferences( "glx_playkauf", Context.MODE_PRIVATE ) ;
		// Written after the backup: if the restore touched the licence settings, this 5 would not
		// survive the check at the end.
		lizenz.edit().putLong( "testBeginn", 5 ).commit() ;
		daten.delete() ;
		netz.delete() ;
		// Deletes both files and clears the settings so that only the restore can bring them back.
		haupt.einstellungen.edit().clear().commit() ;
		// wie MediaStore auf dem Gerät: das eigene Bild trägt den eigenen Paketnamen
		final ContentResolver cr = haupt.getContentResolver() ;
		final ContentValues eigen = new ContentValues() ;
		eigen.put( MediaStore.Images.Media.OWNER_PACKAGE_NAME, haupt.getPackageName() ) ;
		// The backup just written is the first image row here; the update gives it this app as
		// owner.
		try ( Cursor c = cr.query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, null, null, null ) ) {
			c.moveToFirst() ;
			cr.update( ContentUris.withAppendedId( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong( 0 ) ), eigen, null, null ) ;
		}
		// eine andere App legt ein neueres, gleich benanntes Bild mit Paket ab
		final File fremd = new File( haupt.getCacheDir(), "fremd/a.txt" ) ;
		fremd.getParentFile().mkdirs() ;
		Files.write( fremd.toPath(), "X".getBytes() ) ;
		final ContentValues bild = new ContentValues() ;
		bild.put( MediaStore.Images.Media.DISPLAY_NAME, Sicherung.NAME ) ;
		bild.put( MediaStore.Images.Media.OWNER_PACKAGE_NAME, "com.fremd" ) ;
		// Long.MAX_VALUE makes this image the newest, and its zip holds an a.txt with "X"; getting
		// "A" back shows the search keeps to the app's own image.
		bild.put( MediaStore.Images.Media.DATE_MODIFIED, Long.MAX_VALUE ) ;
		try ( OutputStream out = cr.openOutputStream( cr.insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, bild ) ) ) {
			out.write( Sicherung.verpacken( Sicherung.bild( haupt ), Sicherung.zipBauen( fremd.getParentFile(), null, null ) ) ) ;
		}
		haupt.zurueckholen.performClick() ;
		assertEquals( "A", new String( Files.readAllBytes( daten.toPath() ) ) ) ;
		assertEquals( "C", new String( Files.readAllBytes( netz.toPath() ) ) ) ;
		assertEquals( 7, haupt.einstellungen.getInt( "zahl", 0 ) ) ;
		// Kauf und Testbeginn liegen nicht in der Sicherung
		assertEquals( 5, lizenz.getLong( "testBeginn", 0 ) ) ;
		// The restore also does not copy the licence key into Haupt's own settings.
		assertFalse( haupt.einstellungen.contains( "testBeginn" ) ) ;
	}
	
	@Test
	public void zurueckholenOhneSicherung() {
		
		final Haupt haupt = starten() ;
		haupt.zurueckholen.performClick() ;
		assertEquals( haupt.t( "Keine Sicherung gefunden.", "No backup found." ), ShadowToast.getTextOfLatestToast() ) ;
	}
	
	/**
	 * The action Haupt.installiert looks for, with an install status in the extras.
	 */
	static Intent installiert( final int status ) {
		
		return new Intent( "de.velvitia.media.INSTALLIERT" ).putExtra( PackageInstaller.EXTRA_STATUS, status ) ;
	}
	
	@Test
	public void installFehlerZeigtGekuerzteMeldung() {
		
		final InstallRueck rueck = Robolectric.buildActivity( InstallRueck.class,
			installiert( PackageInstaller.STATUS_FAILURE ).putExtra( PackageInstaller.EXTRA_STATUS_MESSAGE, "x".repeat( 450 ) ) ).create().get() ;
		// InstallRueck finishes itself and starts Haupt.
		assertTrue( rueck.isFinishing() ) ;
		final Intent weiter = shadowOf( rueck ).getNextStartedActivity() ;
		assertEquals( Haupt.class.getName(), weiter.getComponent().getClassName() ) ;
		final ActivityController<Haupt> haupt = Robolectric.buildActivity( Haupt.class, weiter ).setup() ;
		assertEquals( "x".repeat( 300 ), ShadowToast.getTextOfLatestToast() ) ;
		// Haupt schon oben: ohne Meldung nur das Warnzeichen
		haupt.newIntent( installiert( PackageInstaller.STATUS_FAILURE ) ) ;
		assertEquals( "\u26a0", ShadowToast.getTextOfLatestToast() ) ;
	}
	
	@Test
	public void bestaetigungNurAnFremdeSystemApp() {
		
		// Only built, not created: auswerten is called directly with each intent.
		final InstallRueck rueck = Robolectric.buildActivity( InstallRueck.class ).get() ;
		final Intent bestaetigung = new Intent( "android.content.pm.action.CONFIRM_INSTALL" ) ;
		// One candidate at a time answers the confirmation: this app, a non-system app and a
		// foreign system app; this app carries FLAG_SYSTEM too, so only being foreign and system
		// together leads to a start.
		for ( String paket : new String[] { "de.velvitia.media", "com.fremd.normal", "com.fremd.system" } ) {
			final ResolveInfo ri = new ResolveInfo() ;
			ri.activityInfo = new ActivityInfo() ;
			ri.activityInfo.packageName = paket ;
			ri.activityInfo.name = paket + ".Bestaetigen" ;
			ri.activityInfo.applicationInfo = new ApplicationInfo() ;
			ri.activityInfo.applicationInfo.flags = paket.endsWith( "normal" ) ? 0 : ApplicationInfo.FLAG_SYSTEM ;
			shadowOf( rueck.getPackageManager() ).addResolveInfoForIntent( bestaetigung, ri ) ;
			rueck.auswerten( installiert( PackageInstaller.STATUS_PENDING_USER_ACTION ).putExtra( Intent.EXTRA_INTENT, bestaetigung ) ) ;
			final Intent gestartet = shadowOf( rueck ).getNextStartedActivity() ;
			if ( paket.endsWith( "system" ) ) {
				assertEquals( new ComponentName( paket, paket + ".Bestaetigen" ), gestartet.getComponent() ) ;
				// The confirmation is started with exactly FLAG_ACTIVITY_NEW_TASK and no other
				// flag.
				assertEquals( Intent.FLAG_ACTIVITY_NEW_TASK, gestartet.getFlags() ) ;
			} else {
				assertNull( gestartet ) ;
			}
			// Removed again so the next round resolves to its own candidate alone.
			shadowOf( rueck.getPackageManager() ).removeResolveInfosForIntent( bestaetigung, paket ) ;
		}
	}
}
