/*
 * Holds one geographic point as an id, a name and a latitude/longitude pair, and moves it between
 * components. Field.apply fills one attribute at a time from a string value, so a parser can build
 * a location from named columns. For parcels, writeToParcel emits a leading int and then id, name,
 * latitude and longitude. CREATOR passes the parcel to the Parcel constructor, which skips that
 * int and leaves the rest to readFromParcel. getLatLonLocation turns the point into an Android
 * Location.
 */
package com.nortafen.m2m.internal.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.nortafen.m2m.geofence.utils.StringUtil;
import com.nortafen.m2m.internal.Log;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public final class CP_Location implements Parcelable, Serializable, Comparable<CP_Location>
{
    private static final long serialVersionUID = 8067554670286070295L;

    /** used to log messages for debugging the Parceable class Serialize framework */
    private static final boolean DEBUG_PARCELABLE = true;

    public long id;

    public String name;
    
    public double latitude;
	
	public double longitude;
	
    public static final Set<String> UNKNOWN_FIELDS = new HashSet<String>();
    
	/**
	 * Empty Constructor.
	 */
	public CP_Location() {
	}
	
	@Override
    public String toString() {
		return "CP_Location #" + id + " " + StringUtil.asLiteral(name) + ", lat/long=" + latitude + "," + longitude;
	}
	
	/**
	 * Field enum.
	 */
    public enum Field {
    	
		location_id,
		chain_name,
		lat,
		lon;
		
		/**
		 * The literal text "null" counts as no value, so chain_name then stores null. The numeric
		 * fields fail on it instead: Long.parseLong(null) throws NumberFormatException and
		 * Double.parseDouble(null) throws NullPointerException. Any other malformed number also
		 * throws, and fields applied earlier stay set.
		 */
		public void apply(String value, CP_Location loc) {
        	if("null".equals(value)) value = null;
	        switch(this) {
	        case location_id:
	        	loc.id = Long.parseLong(value);
	        	break;
	        case chain_name:
	        	loc.name = value;
	        	break;
	        case lat:
	        	loc.latitude = Double.parseDouble(value);
	        	break;
	        case lon:
	        	loc.longitude = Double.parseDouble(value);
	        	break;
	        }
		}
    }

    /********************* PARCEL STUFF ***************************************/

    public CP_Location(Parcel in) {
        in.readInt();
        readFromParcel(in);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        if(DEBUG_PARCELABLE) Log.d("SERIALIZE", "\n\tid                   = " + id +
        		                               "\n\tname                 = " + name +
        		                               "\n\tlatitude             = " + latitude +
        		                               "\n\tlongitude            = " + longitude);
        // A leading type ordinal (always 0) that the parcel constructor reads past. The write order
        // of id, name, latitude and longitude must match the read order in readFromParcel exactly.
        dest.writeInt(0);
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    /**
     * Reads in exactly writeToParcel's order and overwrites this object's fields in place. It must
     * start just past the leading int, because reading from the start of the parcel would misread
     * every field.
     */
    public void readFromParcel(Parcel in) {

        // The leading int is consumed by the constructor; do not read it here.
        int type_ordinal = 0;

        id = in.readLong();
        name = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        if(DEBUG_PARCELABLE) Log.d("SERIALIZE", "type_ordinal " +
        		"        = " +            type_ordinal +
        		" (faked for alignment.  No idea why it works)" +
        		"\n\tid                   = " + id +
        		"\n\tname                 = " + name +
        		"\n\tlatitude             = " + latitude +
        		"\n\tlongitude            = " + longitude);
    }

     /**
     * Parcelable creator.
     */
    public static final Parcelable.Creator<CP_Location> CREATOR =
        new Parcelable.Creator<CP_Location>() {
        public CP_Location createFromParcel(Parcel in) {
            return new CP_Location(in);
        }

        public CP_Location[] newArray(int size) {
            return new CP_Location[size];
        }
    };

    public Location getLatLonLocation() {
    	// The provider string is only a label, and only latitude and longitude are set, so time,
    	// accuracy and the other fields keep Location's defaults.
    	Location loc = new Location("fake");
    	loc.setLatitude(latitude);
    	loc.setLongitude(longitude);
    	return loc;
    }

	/**
	 * Every pair compares as equal, so sorting never reorders locations.
	 */
	@Override
    public int compareTo(CP_Location another) {
		return 0;
	}

}
