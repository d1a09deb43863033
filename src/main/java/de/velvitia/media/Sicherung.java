/*
 * Backs up the app's files and preferences as one ZIP appended to a generated PNG and stores it in
 * the shared Pictures/GLX folder, then finds and unpacks it again later. schreiben draws the cover
 * with bild, builds the ZIP with zipBauen and ordnerRein, joins both with verpacken, and writes
 * the result through MediaStore on API 29+ or as a plain file before that. suchen looks up the
 * newest matching image and uses auspacken to cut the ZIP off behind the PNG's end. zurueck then
 * writes the files back and hands einstellungen.json to einstellungen; the editor is only filled
 * here, never committed.
 */
package de.velvitia.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Einstellungen + Daten ohne Dateiauswahl-Dialog sichern/zurückholen.
 *  Das ZIP mit den Daten wird an ein PNG-Bild angehängt (png = bild, zip = daten;
 *  auspacken() schneidet das ZIP wieder heraus).
 *  Ablage: Bilder/GLX/GLX-Media-TV-One-Sicherung.png */
final class Sicherung {
  /**
   * Used both for MediaStore's RELATIVE_PATH and for the direct Pictures path; NAME is also
   * matched by suchen's LIKE pattern, since % may match nothing.
   */
  static final String ORDNER = "GLX";
  static final String NAME   = "GLX-Media-TV-One-Sicherung.png";
  /** Schutzmauer: Dateien über 30 MB bleiben weg. */
  static final long MAX_DATEI = 30L*1024*1024;

  /** ZIP bauen: Dateien aus daten unter "daten/", aus netz unter "netz/",
      Einstellungen als einstellungen.json. */
  static byte[] zipBauen(File daten, File netz, Map<String,?> e) throws Exception {
    // The whole ZIP is built in memory: files first, einstellungen.json as the last entry.
    ByteArrayOutputStream ba=new ByteArrayOutputStream();
    ZipOutputStream z=new ZipOutputStream(ba);
    if (daten!=null && daten.isDirectory()) ordnerRein(z, daten, "daten/");
    if (netz!=null && netz.isDirectory()) ordnerRein(z, netz, "netz/");
    StringBuilder js=new StringBuilder("{");
    // Each preference becomes key:["type","value as text"]; for example, Integer 5 under "vol"
    // gives "vol":["i","5"]. einstellungen reverses this by the type tag.
    if (e!=null) for (Map.Entry<String,?> me:e.entrySet()){
      Object v=me.getValue(); String t=null;
      if      (v instanceof Boolean) t="b";
      else if (v instanceof Integer) t="i";
      else if (v instanceof Long)    t="l";
      else if (v instanceof Float)   t="f";
      else if (v instanceof String)  t="s";
      if (t==null) continue; // andere Typen bleiben draußen
      // js starts as "{" (length 1), so the comma is only added before the second and later pairs.
      if (js.length()>1) js.append(',');
      js.append(JSONObject.quote(me.getKey())).append(":[\"").append(t).append("\",")
        .append(JSONObject.quote(String.valueOf(v))).append(']');
    } js.append('}');
    z.putNextEntry(new ZipEntry("einstellungen.json"));
    z.write(js.toString().getBytes("UTF-8")); z.closeEntry();
    // Closing writes the ZIP's central directory, so toByteArray must come after this.
    z.close();
    return ba.toByteArray();
  }
  static void ordnerRein(ZipOutputStream z, File d, String pre) throws Exception {
    // listFiles gives null for a non-directory or on I/O error; that folder is then skipped.
    File[] kids=d.listFiles(); if (kids==null) return;
    for (File k:kids){
      String n=k.getName();
      if (k.isDirectory()){
        // cache and tmp folders are skipped at any depth; recursion extends the prefix, so
        // daten/a/b.txt keeps its path.
        if (n.equals("cache") || n.equals("tmp")) continue;
        ordnerRein(z, k, pre+n+"/");
      }
      else {
        if (n.endsWith(".log")) continue;
        // The size limit is checked per file: 30 MB = 31457280 bytes.
        if (k.length()>MAX_DATEI) continue; // zu große Dateien bleiben weg (Schutzmauer oben)
        z.putNextEntry(new ZipEntry(pre+n));
        InputStream in=new FileInputStream(k); try { kopieren(in, z); } finally { in.close(); }
        z.closeEntry();
      }
    }
  }
  /** PNG + ZIP zusammenhängen (das Ergebnis bleibt ein gültiges Bild). */
  static byte[] verpacken(byte[] png, byte[] zip){
    // The PNG comes first so viewers show the picture; the ZIP sits right behind it, where
    // auspacken looks.
    byte[] x=new byte[png.length+zip.length];
    System.arraycopy(png,0,x,0,png.length);
    System.arraycopy(zip,0,x,png.length,zip.length);
    return x;
  }
  /** Hinter dem PNG-Ende (IEND-Chunk) liegt das Datenpaket => schneidet es heraus. */
  static byte[] auspacken(byte[] d){
    // Only the first two signature bytes are compared; the chunk walk then starts after the full
    // 8-byte signature.
    if (d==null || d.length<20 || (d[0]&0xFF)!=0x89 || d[1]!='P') return null;
    int off=8;
    while (off+12<=d.length){
      // Each chunk has a 4-byte big-endian length, a 4-byte type, the data and a 4-byte CRC, so
      // the next chunk is at off+12+len. For example, IEND with length 0 advances off by 12.
      int len=((d[off]&0xFF)<<24)|((d[off+1]&0xFF)<<16)|((d[off+2]&0xFF)<<8)|(d[off+3]&0xFF);
      boolean iend=(d[off+4]=='I' && d[off+5]=='E' && d[off+6]=='N' && d[off+7]=='D');
      // A length with the top bit set reads as negative and is treated as "no backup".
      if (len<0) return null;
      off+=12+len; if (iend) break;
    }
    // After IEND, off points at the first byte behind the PNG; that byte must start with "PK", the
    // ZIP header. If no IEND was found, off is past the end and this check returns null.
    if (off+4>d.length || d[off]!='P' || d[off+1]!='K') return null;
    byte[] b=new byte[d.length-off]; System.arraycopy(d,off,b,0,b.length); return b;
  }
  static void kopieren(InputStream in, OutputStream out) throws Exception {
    // Copies in 64 KiB blocks until read returns -1. The streams are not closed here.
    byte[] b=new byte[65536]; int n;
    while ((n=in.read(b))>0) out.write(b,0,n);
  }
  /** ZIP zurückspielen: nur Einträge unter daten/ und netz/ landen in filesDir,
      einstellungen.json geht in den Editor. Rückgabe: Zahl der geschriebenen Dateien. */
  static int zurueck(byte[] zip, File filesDir, SharedPreferences.Editor ed) throws Exception {
    ZipInputStream z=new ZipInputStream(new ByteArrayInputStream(zip));
    ZipEntry en; int n=0;
    // The trailing separator keeps a sibling such as files2 from passing the prefix test below.
    String root=filesDir.getCanonicalPath()+File.separator;
    while ((en=z.getNextEntry())!=null){
      String nm=en.getName();
      if (en.isDirectory()) continue;
      // The settings entry is read fully into memory; with a null editor it is read and dropped.
      if (nm.equals("einstellungen.json")){
        ByteArrayOutputStream b=new ByteArrayOutputStream();
        kopieren(z,b); if (ed!=null) einstellungen(new String(b.toByteArray(),"UTF-8"), ed);
        continue;
      }
      // Only entries under daten/ and netz/ are restored; everything else is skipped.
      if (!(nm.startsWith("daten/") || nm.startsWith("netz/"))) continue;
      File f=new File(filesDir,nm);
      // The canonical path resolves "..", so an entry like daten/../../x that ends outside
      // filesDir is skipped.
      if (!f.getCanonicalPath().startsWith(root)) continue;               // nichts außerhalb schreiben
      // Missing parent folders are created and existing files are overwritten; n counts only the
      // files written.
      f.getParentFile().mkdirs();
      OutputStream out=new FileOutputStream(f); try { kopieren(z,out); } finally { out.close(); }
      n++;
    }
    z.close(); return n;
  }
  static void einstellungen(String js, SharedPreferences.Editor e) throws Exception {
    JSONObject o=new JSONObject(js);
    Iterator<String> it=o.keys();
    while (it.hasNext()){
      // A value that is not an array throws and stops the rest of the restore. An unknown type tag
      // falls back to putString.
      String k=it.next(); JSONArray a=o.getJSONArray(k);
      String t=a.getString(0), s=a.getString(1);
      if      (t.equals("b")) e.putBoolean(k, Boolean.parseBoolean(s));
      else if (t.equals("i")) e.putInt(k, Integer.parseInt(s));
      else if (t.equals("l")) e.putLong(k, Long.parseLong(s));
      else if (t.equals("f")) e.putFloat(k, Float.parseFloat(s));
      else                    e.putString(k, s);
    }
  }
  /** Sichtbares Titelbild der Sicherung als PNG. */
  static byte[] bild(Context ctx){
    // Draws an 800×300 bitmap: dark background and three text lines at y = 110, 170 and 230. The
    // last line carries the creation time in German date format.
    int W=800,H=300;
    Bitmap b=Bitmap.createBitmap(W,H,Bitmap.Config.ARGB_8888);
    Canvas c=new Canvas(b);
    c.drawColor(0xFF0B1622);
    Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setColor(0xFF18C8FF); p.setTextSize(44); p.setFakeBoldText(true);
    c.drawText("GLX Media TV One", 40, 110, p);
    p.setColor(0xFFDFE8F0); p.setTextSize(30); p.setFakeBoldText(false);
    c.drawText("Sicherung der Einstellungen / settings backup", 40, 170, p);
    p.setTextSize(24); p.setColor(0xFF8AA0B4);
    c.drawText(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(new Date())
              +" \u00B7 sicherung.example", 40, 230, p);
    ByteArrayOutputStream o=new ByteArrayOutputStream();
    // PNG is lossless, so the quality value 100 has no effect here.
    b.compress(Bitmap.CompressFormat.PNG,100,o);
    return o.toByteArray();
  }

  /** Sichert ins Galerie-Verzeichnis Bilder/GLX — ganz ohne Dialog.
      Rückgabe: null wenn alles ok, sonst die Meldung. */
  static String schreiben(Context ctx, SharedPreferences einstellungen){
    try {
      byte[] png=bild(ctx);
      // PNG, ZIP and the combined copy are all held in memory at once.
      byte[] zip=zipBauen(new File(ctx.getFilesDir(),"daten"),
                          Knoten.netzOrdner(ctx), einstellungen.getAll());
      byte[] all=verpacken(png,zip);
      ContentResolver cr=ctx.getContentResolver();
      // API 29+ goes through MediaStore with RELATIVE_PATH; older versions write the file directly
      // and then register it with the media scanner.
      if (Build.VERSION.SDK_INT>=29){
        // Vorgänger erst löschen
        try { cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
              MediaStore.Images.Media.DISPLAY_NAME+"=? AND "
              +MediaStore.Images.Media.OWNER_PACKAGE_NAME+"=?",
              new String[]{NAME, ctx.getPackageName()}); } catch (Exception x){ }
        ContentValues v=new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, NAME);
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        v.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/"+ORDNER);
        Uri u=cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        // A null Uri from insert is reported as the message "MediaStore".
        if (u==null) return "MediaStore";
        OutputStream out=cr.openOutputStream(u);
        try { out.write(all); } finally { out.close(); }
      } else {
        File d=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),ORDNER);
        d.mkdirs();
        File f=new File(d,NAME);
        OutputStream out=new FileOutputStream(f);
        try { out.write(all); } finally { out.close(); }
        // The scan makes the new file visible to MediaStore queries, which suchen uses first.
        MediaScannerConnection.scanFile(ctx, new String[]{f.getAbsolutePath()}, new String[]{"image/png"}, null);
      }
      // null means success; any Throwable becomes its message text, which may be the string
      // "null".
      return null;
    } catch (Throwable e){ return String.valueOf(e.getMessage()); }
  }
  /** Holt das letzte Sicherungs-PNG aus der Galerie und packt das Paket wieder aus. */
  static byte[] suchen(Context ctx){
    ContentResolver cr=ctx.getContentResolver();
    Cursor c=null;
    // Below API 29 the OWNER_PACKAGE_NAME filter is left out, so only the name pattern applies.
    boolean eigen=Build.VERSION.SDK_INT>=29; // nur eigene Bilder: andere Apps können gleich benannte ablegen
    try { c=cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            new String[]{MediaStore.Images.Media._ID},
            MediaStore.Images.Media.DISPLAY_NAME+" LIKE ?"
            +(eigen ? " AND "+MediaStore.Images.Media.OWNER_PACKAGE_NAME+"=?" : ""),
            eigen ? new String[]{"GLX-Media-TV-One-Sicherung%.png", ctx.getPackageName()}
                  : new String[]{"GLX-Media-TV-One-Sicherung%.png"},
            MediaStore.Images.Media.DATE_MODIFIED+" DESC");
      // Rows arrive newest first by DATE_MODIFIED; each image is read in full until one has a ZIP
      // tail.
      while (c!=null && c.moveToNext()){
        Uri u=ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
        InputStream in=cr.openInputStream(u);
        if (in==null) continue;
        ByteArrayOutputStream b=new ByteArrayOutputStream();
        try { kopieren(in,b); } finally { in.close(); }
        byte[] zip=auspacken(b.toByteArray());
        if (zip!=null) return zip; // neueste Sicherung mit Paket gewinnt
      }
    } catch (Throwable e){
    } finally { if (c!=null) c.close(); }
    // Ausweichweg: direkt am Dateipfad lesen
    try {
      // Reached when the query threw or gave nothing usable; only the exact NAME is read, and
      // auspacken may still return null.
      File f=new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),ORDNER),NAME);
      if (f.isFile()){
        ByteArrayOutputStream b=new ByteArrayOutputStream();
        InputStream in=new FileInputStream(f);
        try { kopieren(in,b); } finally { in.close(); }
        return auspacken(b.toByteArray());
      }
    } catch (Throwable e){ }
    // null means no backup was found on either path.
    return null;
  }
}
