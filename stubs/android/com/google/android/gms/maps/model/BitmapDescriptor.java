/* Stand-in for Google Maps' BitmapDescriptor: an image for a marker; the map draws nothing, so it
   holds nothing. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
