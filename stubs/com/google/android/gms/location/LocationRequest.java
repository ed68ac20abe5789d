// Stand-in for Play services location: what a location request asks for.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private float smallestDisplacement;
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private int numUpdates = Integer.MAX_VALUE;

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /**
     * Play services rejects a count of zero or less with IllegalArgumentException, but this stub
     * keeps any value.
     */
    public LocationRequest setNumUpdates(int numUpdates) {
        this.numUpdates = numUpdates;
        return this;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }

    public int getPriority() {
        return priority;
    }

    public int getNumUpdates() {
        return numUpdates;
    }
}
