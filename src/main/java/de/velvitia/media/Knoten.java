/*
 * The folder of the network part. Sicherung packs its files under netz/ and writes them back to
 * filesDir/netz, so the folder is filesDir/netz.
 */
package de.velvitia.media;

import android.content.Context;

import java.io.File;

final class Knoten {
	
	static File netzOrdner( final Context ctx ) {
		
		return new File( ctx.getFilesDir(), "netz" ) ;
	}
}
