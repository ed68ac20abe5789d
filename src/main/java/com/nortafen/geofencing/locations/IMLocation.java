package com.nortafen.geofencing.locations;

import android.location.Location;

import java.io.Serializable;
import java.util.Date;

/**
 * A place the geofencing works with: a user's fix, or a store geofence (its record serialised in data) with the user's
 * position and the reaction to it. Two IMLocations are equal when they are the same place (uid).
 */
public class IMLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	public double latitude;
	public double longitude;
	public double userLatitude;
	public double userLongitude;
	public Double accuracy;
	public double altitude;
	public Double distance;
	public IMLocationNotifier.Reaction reaction = IMLocationNotifier.Reaction.NONE;
	private byte[] data;
	private Date date;
	private String uid;

	public IMLocation(double latitude, double longitude, byte[] data) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.data = data;
		this.uid = latitude + "," + longitude;
	}

	public IMLocation(Location fix) {
		this(fix.getLatitude(), fix.getLongitude(), null);
		userLatitude = fix.getLatitude();
		userLongitude = fix.getLongitude();
		accuracy = (double) fix.getAccuracy();
		altitude = fix.getAltitude();
		date = new Date(fix.getTime());
	}

	public IMLocation(IMLocation other) {
		this(other.latitude, other.longitude, other.data);
		userLatitude = other.userLatitude;
		userLongitude = other.userLongitude;
		accuracy = other.accuracy;
		altitude = other.altitude;
		distance = other.distance;
		reaction = other.reaction;
		date = other.date;
		uid = other.uid;
	}

	/** Where the user was (a reaction's latitude and longitude fields hold the store's place). */
	public double getLatitude() { return userLatitude; }
	public double getLongitude() { return userLongitude; }
	public double getUserLatitude() { return userLatitude; }
	public void setUserLatitude(double userLatitude) { this.userLatitude = userLatitude; }
	public double getUserLongitude() { return userLongitude; }
	public void setUserLongitude(double userLongitude) { this.userLongitude = userLongitude; }
	public Double getAccuracy() { return accuracy; }
	public void setAccuracy(Double accuracy) { this.accuracy = accuracy; }
	public double getAltitude() { return altitude; }
	public void setAltitude(double altitude) { this.altitude = altitude; }
	public void setReaction(IMLocationNotifier.Reaction reaction) { this.reaction = reaction; }
	public Date getDate() { return date; }
	public void setDate(Date date) { this.date = date; }
	public byte[] getData() { return data; }

	@Override
	public boolean equals(Object o) {
		return o instanceof IMLocation && uid.equals(((IMLocation) o).uid);
	}

	@Override
	public int hashCode() {
		return uid.hashCode();
	}
}
