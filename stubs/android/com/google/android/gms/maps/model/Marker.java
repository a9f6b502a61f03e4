/* Stand-in for Google Maps' Marker: keeps position, title, visibility and whether its info window
   is open. At most one info window on a map is open at a time. */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private final Collection<Marker> mMapMarkers;
    private final BitmapDescriptor mIcon;
    private LatLng mPosition;
    private String mTitle;
    private boolean mVisible = true;
    private boolean mInfoWindowShown;

    /**
     * @param mapMarkers the markers of the map this one is added to; remove() takes it out.
     */
    public Marker(MarkerOptions options, Collection<Marker> mapMarkers) {
        mMapMarkers = mapMarkers;
        mPosition = options.getPosition();
        mIcon = options.getIcon();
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

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public boolean isVisible() {
        return mVisible;
    }

    /**
     * Hiding a marker also closes its info window.
     */
    public void setVisible(boolean visible) {
        mVisible = visible;
        if (!visible) {
            mInfoWindowShown = false;
        }
    }

    /**
     * Opens this marker's info window (if the marker is visible) and closes any other one.
     */
    public void showInfoWindow() {
        if (!mVisible) {
            return;
        }
        for (Marker other : mMapMarkers) {
            other.mInfoWindowShown = false;
        }
        mInfoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    public void remove() {
        mInfoWindowShown = false;
        mMapMarkers.remove(this);
    }

    @Override
    public String toString() {
        return "Marker{position=" + mPosition + ", title=" + mTitle + ", visible=" + mVisible
                + ", infoWindowShown=" + mInfoWindowShown + "}";
    }
}
