/*
 * Static helpers that read a whole stream into a String and write or read Java-serialized objects
 * to a File or from a byte array. Every method catches its I/O and class errors and logs them.
 * Callers learn of failure only through a null result, or not at all.
 */
package com.nortafen.m2m.internal;

import android.annotation.SuppressLint;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StreamCorruptedException;

@SuppressLint("NewApi")
public final class IoUtil {
    private static final String TAG = IoUtil.class.getCanonicalName();

    private IoUtil() {
    }

    /**
     * Decodes with the platform default charset and closes the stream whether reading succeeds or
     * not. Returns null on an IOException, so an empty stream ("") and a failed read differ.
     */
    public static String readIntoString(InputStream iStream) {
        try {
            final Reader reader = new InputStreamReader(new BufferedInputStream(iStream));
            try {
                final char[] buffer = new char[1024];
                final StringBuilder b = new StringBuilder();
                int charsRead;
                // read until end of stream; a short read does not mean the end
                while ((charsRead = reader.read(buffer)) != -1) {
                    b.append(buffer, 0, charsRead);
                }
                return b.toString();
            } finally {
                if (reader != null) reader.close();
            }
        } catch (IOException ex) {
            Log.e(TAG, "IOException", ex);
            return null;
        }
    }

    public static void serializeObject(File file, Serializable object) {
        FileOutputStream fileOut = null;
        ObjectOutputStream out = null;
        try {
            // createNewFile only creates a missing file; the FileOutputStream then truncates an
            // existing one, so the object replaces any earlier contents.
            file.createNewFile();
            fileOut = new FileOutputStream(file);
            out = new ObjectOutputStream(fileOut);
            out.writeObject(object);
        } catch (IOException e) {
            // Failures are only logged, so the caller can't tell whether the file now holds the
            // object.
            Log.e(TAG, "IOException", e);
        } finally {
            try {
                // Closing out flushes its buffered header and data to fileOut and closes it too,
                // so the second close has no further effect.
                if (out != null) out.close();
                if (fileOut != null) fileOut.close();
            } catch (IOException e) {
                Log.e(TAG, "IOException", e);
            }
        }
    }

    /**
     * Returns null when the file is missing, unreadable or holds a class that can't be found.
     */
    public static Object deserializeObject(File file) {
        FileInputStream fileIn = null;
        ObjectInputStream in = null;
        Object o = null;
        try {
            fileIn = new FileInputStream(file);
            in = new ObjectInputStream(fileIn);
            o = in.readObject();
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "ClassNotFoundException", e);
        } finally {
            try {
                if (in != null) in.close();
                if (fileIn != null) fileIn.close();
            } catch (IOException e) {
                Log.e(TAG, "IOException", e);
                // A failed close discards even an object that was read successfully.
                o = null;
            }
        }
        return o;
    }

    /**
     * Returns null on failure, the same result as bytes that encode null. A null array makes
     * ByteArrayInputStream throw NullPointerException, which is not caught here.
     */
    public static Object deserializeObject(byte[] arrBytes) {
        Object o = null;
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(arrBytes));
            o = ois.readObject();
            ois.close();
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "ClassNotFoundException", e);
        } catch (StreamCorruptedException e) {
            Log.e(TAG, "StreamCorruptedException", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
        }
        return o;
    }
}
