/* Stand-in for Google Maps' UiSettings: the map draws no controls and takes no gestures, so the
   settings change nothing. */
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }
}
