/* Stand-in for Google Maps' CameraUpdate: a camera move to apply (a new target, and a new zoom
   if one was given). */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private final LatLng mTarget;
    private final Float mZoom;

    CameraUpdate(LatLng target, Float zoom) {
        mTarget = target;
        mZoom = zoom;
    }

    /**
     * The camera position this update leads to from the given one.
     */
    CameraPosition applyTo(CameraPosition current) {
        LatLng target = mTarget != null ? mTarget : current.target;
        float zoom = mZoom != null ? mZoom : current.zoom;
        return new CameraPosition(target, zoom);
    }
}
