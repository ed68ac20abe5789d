// Stand-in for Play services location: the fused location API, handed on to Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

/** GPS answers high-accuracy requests, the network provider the others. */
public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationApi FusedLocationApi = new FusedLocationApi();

    private LocationServices() {
    }

    public static final class FusedLocationApi {

        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = manager(client);
            Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return gps != null ? gps : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        public void requestLocationUpdates(GoogleApiClient client, final LocationRequest request,
                final LocationListener listener, Looper looper) {
            final LocationManager manager = manager(client);
            String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            // Asks the platform for fixes with no minimum time between them. A fused request
            // instead spaces updates by its interval, an hour by default, and that interval has no
            // counterpart in this stub.
            manager.requestLocationUpdates(provider, 0L, request.getSmallestDisplacement(),
                    new android.location.LocationListener() {
                        private int updates;

                        @Override
                        public void onLocationChanged(Location location) {
                            if (++updates >= request.getNumUpdates()) {
                                manager.removeUpdates(this);
                            }
                            listener.onLocationChanged(location);
                        }
                    }, looper);
        }

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }
}
