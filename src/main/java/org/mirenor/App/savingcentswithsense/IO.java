/*
 * Static helpers that read, write, copy and delete files in the app's internal files directory,
 * and parse JSON from files or streams. Methods that take a relative name resolve it through path,
 * which prefixes a files-directory path cached on its first call, so later calls no longer consult
 * the Context. stream feeds read, which feeds json; readConfig builds on that chain and
 * storeConfig on write to keep config.json, both synchronized on the class.
 */
package org.mirenor.App.savingcentswithsense;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

class IO extends File implements Config {
    
    /**
     * Absolute files-directory path, always ending in the separator once set; null until path
     * first resolves a relative name.
     */
    private static String filesPath;
    
    private static final String ACTIVITY = IO.class.getName();
    
    public IO (String path) {
        super (path);
    }
    
    /**
     * Hidden entries are skipped entirely. Children are erased with andParent true, so nested
     * directories are emptied and then removed; the target directory itself is removed only when
     * andParent is set.
     */
    static void erase (File target, boolean andParent) throws SecurityException {
        if (target == null) return;
        if ( target.isHidden() ) return;
        if (target.isDirectory()) { File[] list = target.listFiles();
            for (int i = 0; i < list.length; i++) erase (list[i], true);
            if (andParent) target.delete();
        } else if (target.isFile()) target.delete();
    }
    
    static boolean erase (Context ctx, String relativeName) {
        return new File (IO.path(ctx, relativeName)). delete();
        
    }
    
    /**
     * FileOutputStream opened this way replaces any existing content; any IOException yields
     * false, and the stream is closed in every case.
     */
    static boolean write (Context ctx, String relativeName, byte[] data) {
        FileOutputStream fos = null; boolean result;
        final File file = new File (IO.path(ctx, relativeName));
        try { fos = new FileOutputStream (file); fos.write (data); fos.flush(); result = true;
        } catch (IOException ioe) { result = false;
        } finally { if (fos != null) try { fos.close(); } catch (IOException ioe) { ; } }
        return result;
    }
    
    static boolean write (Context ctx, String relativeName, InputStream is) {
        FileOutputStream fos = null; boolean result;
        final File file = new File( IO.path(ctx, relativeName) );
        try {
            fos = new FileOutputStream (file);
            // Copies in 65536-byte chunks until read returns -1; the input stream is left open, so
            // the caller closes it, as copy does.
            final byte[] data = new byte [0x10000]; int size;
            while (-1 != (size = is.read(data))) fos.write (data, 0, size);
            fos.flush(); result = true;
        } catch (IOException ioe) { result = false;
        } finally { if (fos != null) try { fos.close(); } catch (IOException ioe) { ; } }
        return result;
    }
    
    static boolean mkdir (Context ctx, String relativeName) {
        return new File (IO.path(ctx, relativeName)). mkdir();
    }
    
    static boolean copy (Context ctx, String filePath, String destDir) {
        boolean result; final InputStream is = stream (ctx, filePath);
        if (is != null) {
            // The destination keeps the source's last name segment, e.g. filePath "/a/b/c.txt"
            // with destDir "docs" writes "docs/c.txt"; with "docs/" no extra separator is added.
            // With no separator in filePath, sep is -1 and the whole name is kept.
            final int sep = filePath.lastIndexOf (File.separator);
            final String newName = (destDir.endsWith (File.separator) ? "" : File.separator) + filePath.substring (1 + sep);
            try { result = IO.write (ctx, destDir + newName, is);
            } finally { try { is.close(); } catch (IOException ioe) { ; } }
        } else result = false; return result;
    }
    
    static boolean exists (Context ctx, String filePath) {
        final File file = new File( IO.path(ctx, filePath) );
        return file.exists() && file.isFile();
    }
    
    // Returns null when the file is missing or empty.
    static InputStream stream (Context ctx, String relativeName) {
        InputStream is;
        try { is = new FileInputStream (new File (IO.path(ctx, relativeName)));
        } catch (IOException ioe) { is = null;
        } if (is != null) try { if (0 < is.available()) return is;
            is.close();
        } catch (IOException ioe) { ; } return null;
    }
    
    static String read (Context ctx, String relativeName) {
        String text; final InputStream is = IO.stream (ctx, relativeName);
        // Sizes the buffer from available() and fills it with one read, decoding the bytes with
        // the platform default charset.
        if (is != null) try { final byte[] data = new byte [is.available()];
            is.read (data);
            text = new String(data);
        } catch (IOException ioe) { text = null;
        } finally { try { is.close(); } catch (IOException ioe) { ; } }
        else text = null;
        return text;
    }
    
    static String read (InputStream is) { String s;
        final byte[] data = readBytes (is);
        if (data != null) s = new String(data);
        else s = null;
        return s;
    }
    
    static byte[] readBytes (InputStream is) {
        byte[] data = new byte [0x10000]; int rc;
        final ByteArrayOutputStream accu = new ByteArrayOutputStream();
        // Stops on the first read returning 0 or -1; the input stream is not closed here, and an
        // IOException makes the result null.
        try{ while (0 < (rc = is.read (data, 0, data.length))) accu.write (data, 0, rc);
            accu.flush(); data = accu.toByteArray();
        } catch (IOException ioe) { data = null;
        } finally { try { accu.close(); } catch (IOException ioe) { ; } }
        return data;
    }
    
    /**
     * A missing, empty or unparsable file yields a fresh object, and any empty object is seeded
     * with an empty "last-notification-uid" object.
     */
    static synchronized JSONObject readConfig (Context ctx) {
        JSONObject json = (JSONObject) IO.json (
            ctx, "config.json"
        ); if (json == null) json = new JSONObject();
        
        if (json.isEmpty()) json.put (
            "last-notification-uid", new JSONObject()
        );
        
        return json;
    }
    
    /**
     * Encodes with the platform default charset; the boolean from write is discarded.
     */
    static synchronized void storeConfig(Context ctx, JSONObject config) {
        IO.write (
            ctx, "config.json",
            config.toJSONString().getBytes()
        );
    }
    
    static Object json (Context ctx, String relativeName) {
        Object json; final String text = read (ctx, relativeName);
        if (text != null) json = JSONValue.parse(text); else json = null;
        return json;
    }
    
    static Object json (InputStream is) {
        Object json; final String text = read (is);
        if (text != null) json = JSONValue.parse(text); else json = null;
        return json;
    }
    
    static String uri (Context ctx, String relativeName) {
        return IO.path (ctx, relativeName, true);
    }
    
    static String path (Context ctx, String relativeName) {
        return IO.path (ctx, relativeName, false);
    }
    
    static String path (Context ctx, String relativeName, boolean uri) { String path;
        if (relativeName.startsWith (File.separator)) path = uri ?
            "file://" + relativeName
            :
            relativeName; else {
            if (IO.filesPath == null) {
                IO.filesPath = ctx.getFilesDir().getAbsolutePath();
                if (!IO.filesPath.endsWith (File.separator)) IO.filesPath += File.separator;
            } path = uri ?
                "file://" + IO.filesPath + relativeName
                :
                IO.filesPath + relativeName;
        } return path;
    }
    
    static String asset (String relativeName) {
        return "file://" + File.separator + "android_asset" + File.separator + relativeName;
    }
    
    
}
