// Stand-in for Google Maps' CameraUpdate (not served here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    public final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
