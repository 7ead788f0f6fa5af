// Stand-in for Google Play services' LocationServices (play-services-location): the fused location
// provider needs the Play services app, which this host lacks. Only the called member; the client
// it returns hands on to Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
