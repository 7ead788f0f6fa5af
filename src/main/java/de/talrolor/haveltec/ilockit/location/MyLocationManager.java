package de.talrolor.haveltec.ilockit.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import de.talrolor.haveltec.ilockit.helper.Permissions;

/**
 * Manage requesting location updates.
 */

public class MyLocationManager {
    private static final String LOG_TAG = MyLocationManager.class.getName();

    private LocationRequest request;
    public FusedLocationProviderClient fusedLocationProviderClient;

    /**
     * Check permission for location before create fused location provider client.
     * @param context context
     */
    public MyLocationManager(Context context) {
        // Without location permission the client stays null, and callers must check it before
        // calling getLocationUpdates.
        if (Permissions.isLocation(context)) {
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
        }
    }

    /**
     * Set location request conditions and request location updates.
     * @param callback Results are returned through this callback.
     */
    @SuppressLint("MissingPermission")
    public void getLocationUpdates(final LocationCallback callback) {
        Log.d(LOG_TAG, "getLocationUpdates: ");
        request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Updates are requested about every 5 seconds; LocationService waits for the third one.
        request.setInterval(5000);
        try {
            // Results are delivered on the main thread, the same thread as the Handler timeout in
            // LocationService.
            fusedLocationProviderClient.requestLocationUpdates(request, callback, Looper.getMainLooper());
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
}
