/* Stand-in for Google Maps' Marker: keeps position, title and visibility; draws nothing, so an info
   window shows nothing either. */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private final Collection<Marker> mMapMarkers;
    private LatLng mPosition;
    private String mTitle;
    private boolean mVisible = true;

    /**
     * @param mapMarkers the markers of the map this one is added to; remove() takes it out.
     */
    public Marker(MarkerOptions options, Collection<Marker> mapMarkers) {
        mMapMarkers = mapMarkers;
        mPosition = options.getPosition();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public void showInfoWindow() {
    }

    public void remove() {
        mMapMarkers.remove(this);
    }

    @Override
    public String toString() {
        return "Marker{position=" + mPosition + ", title=" + mTitle + ", visible=" + mVisible + "}";
    }
}
