/*
 * Stores Serializable objects as private app files with Java serialization, either on a new
 * background thread or on the caller's thread. It also converts objects to and from byte arrays
 * and computes the distance in meters between two latitude/longitude points. The asynchronous read
 * returns its result through an Android Handler with the DID_SUCCEED or DID_ERROR code. Every
 * other method reports failure only by logging or by returning null.
 */
package com.nortafen.m2m.geofence.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.nortafen.m2m.internal.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

public class InternalStorageUtility {
	/**
	 * Message what codes sent by read: DID_ERROR carries the caught exception as obj, DID_SUCCEED
	 * carries the deserialized object.
	 */
	public static final int DID_ERROR = 0;
    public static final int DID_SUCCEED = 1;
    public static final String TAG = "TAG";

	/**
	 * Returns at once after starting a new thread for each call. MODE_PRIVATE replaces any
	 * existing file of that name, and failures are only logged, so callers get no signal of
	 * completion or error.
	 */
	public static void write(final Context context, final Serializable object, final String filename) {
		Thread t = new Thread() {
			public void run() {
				try (FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					ObjectOutputStream out = new ObjectOutputStream(fos);
					out.writeObject(object);
					out.close();
					Log.v(TAG, "Success writing '" + filename + "' to local storage directory");				
				} catch (Exception ex) {
					Log.e(TAG, "Error writing " + object.getClass() + " to " + StringUtil.asLiteral(filename), ex);
				}				
			}
		};
		t.start();
	}
		
	/**
	 * The handler receives exactly one message per call, with either the object read or the
	 * exception as obj. The message is processed on the handler's own thread, not on this worker
	 * thread.
	 */
	public static void read(final Context context, final String filename, final Handler handler) {
        Thread t = new Thread() {
            public void run() {
                Message message;

                try (FileInputStream fis = context.openFileInput(filename)) {
                    ObjectInputStream in = new ObjectInputStream(fis);
                    Object obj = in.readObject();
                    in.close();
                    message = Message.obtain(handler, DID_SUCCEED, obj);
                } catch (FileNotFoundException e) {
                    // A missing file is reported like any other failure, as DID_ERROR carrying the
                    // FileNotFoundException.
                    message = Message.obtain(handler, DID_ERROR, e);
                } catch (Exception e) {
                    message = Message.obtain(handler, DID_ERROR, e);
                }

                handler.sendMessage(message);
            }
        };
        t.start();
    }

	
	/**
	 * Returns null instead of throwing when serialization fails, for example when the object graph
	 * holds a non-serializable field.
	 */
	public static byte[] serializeObject (Serializable o){
		byte[] buffer = null;		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	try {
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(o);
			oos.close();
			buffer = baos.toByteArray();			
		} catch (IOException e) {
			Log.e(TAG, "DatabaseManager.serializeObject", e);
		}
    	return buffer;
    }

	/**
	 * Returns null on any read failure, so callers can't tell a failure from bytes that encode a
	 * null object.
	 */
	public static Object deserializeObject(byte[] arrBytes){
		Object o = null;
    	try {    		    		
    		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(arrBytes));
    		o = ois.readObject();
    		ois.close();
    	} catch (ClassNotFoundException e) {
    		Log.e(TAG, "DatabaseManager.deserializeObject", e);
		} catch (StreamCorruptedException e) {
			Log.e(TAG, "DatabaseManager.deserializeObject", e);
		} catch (InvalidClassException e) {
			// incompatible class version: silently treated as no object
			o = null;
		} catch (IOException e) {
			Log.e(TAG, "DatabaseManager.deserializeObject", e);
		}
    	return o;
    }

	// synchronous version of write
	public static void writeSynchronous(final Context context, final Serializable object, final String filename) {
		// Runs the file I/O on the calling thread; unlike write, the error log keeps only the
		// exception message, without the stack trace.
		try {
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			ObjectOutputStream out = new ObjectOutputStream(fos);
			out.writeObject(object);
			out.close();
			Log.v(TAG, "Success writing '" + filename + "' to local storage directory");				
		} catch (Exception ex) {
			Log.e(TAG, "Error writing " + object.getClass() + " to " + StringUtil.asLiteral(filename) + ": " + ex.getMessage());
		}				
	}

	// synchronous version of read
	public static Object readSynchronous(Context context, String filename) {
        // Any failure, including a missing file or an unknown class, yields null, which can't be
        // told apart from a stored null.
        Object obj;
		try {
            FileInputStream fis = context.openFileInput(filename);
            ObjectInputStream in = new ObjectInputStream(fis);
            obj = in.readObject();
            in.close();
        } catch (Exception e) {
            obj = null;
        }
		return obj;
    }
	            
    /**
     * Great-circle distance by the spherical law of cosines. The central angle in degrees becomes
     * nautical miles (60 per degree), then statute miles (x1.1515), then meters (x1609.344).
     * Example: two points one degree of latitude apart on one meridian give an angle of 1 degree,
     * 69.09 miles, about 111,190 m.
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
    	double theta = lon1 - lon2;
    	double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
    	// Rounding can put the sum just outside [-1, 1] for one and the same point (or antipodes),
    	// where acos would give NaN.
    	dist = Math.acos(Math.max(-1.0, Math.min(1.0, dist)));
    	dist = rad2deg(dist);
    	dist = dist * 60 * 1.1515;

		// meters
		dist = dist * 1.609344 * 1000;
    	return (dist);
    }

    private static double deg2rad(double deg) {
    	return (deg * Math.PI / 180.0);
    }

    private static double rad2deg(double rad) {
    	return (rad * 180.0 / Math.PI);
    }	
}
