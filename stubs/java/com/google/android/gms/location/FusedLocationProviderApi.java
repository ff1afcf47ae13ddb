// Stand-in for Google Play services' fused location provider (not served here, and the real one
// runs in the device's Play services app). It hands the request on to the platform
// LocationManager's network provider, so its fixes reach the app's LocationListener.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

public final class FusedLocationProviderApi {
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        // Only the fastest interval and smallest displacement reach the platform. The request's
        // interval and priority are ignored, and the network provider is used for every priority.
        manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.getFastestInterval(),
                request.getSmallestDisplacement(), platformListener);
        client.addLocationListener(platformListener);
    }
}
