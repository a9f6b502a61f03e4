/* Stand-in for Google Maps' Projection: maps points on the earth to pixels of the map view and
   back, with the web Mercator projection (256-pixel tiles) around the camera target at the view
   centre. */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    static final int TILE_SIZE = 256;
    private static final double MAX_SIN_LATITUDE = 0.9999;

    private final int mWidth;
    private final int mHeight;
    private final double mWorldSize;
    private final double mCenterX;
    private final double mCenterY;

    /**
     * A snapshot for one camera position and view size; later camera moves do not change it.
     */
    Projection(CameraPosition camera, int width, int height) {
        mWidth = width;
        mHeight = height;
        mWorldSize = worldSize(camera.zoom);
        mCenterX = worldX(camera.target, mWorldSize);
        mCenterY = worldY(camera.target, mWorldSize);
    }

    public Point toScreenLocation(LatLng location) {
        double x = worldX(location, mWorldSize) - mCenterX + mWidth / 2.0;
        double y = worldY(location, mWorldSize) - mCenterY + mHeight / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = point.x - mWidth / 2.0 + mCenterX;
        double y = point.y - mHeight / 2.0 + mCenterY;
        double longitude = x / mWorldSize * 360.0 - 180.0;
        double n = Math.PI - 2.0 * Math.PI * y / mWorldSize;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(latitude, longitude);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, mHeight));
        LatLng nearRight = fromScreenLocation(new Point(mWidth, mHeight));
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(mWidth, 0));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight,
                new LatLngBounds(nearLeft, farRight));
    }

    /** Width (and height) of the whole world in pixels at a zoom level. */
    static double worldSize(float zoom) {
        return TILE_SIZE * Math.pow(2.0, zoom);
    }

    static double worldX(LatLng location, double worldSize) {
        return (location.longitude + 180.0) / 360.0 * worldSize;
    }

    static double worldY(LatLng location, double worldSize) {
        double sin = Math.sin(Math.toRadians(location.latitude));
        sin = Math.max(-MAX_SIN_LATITUDE, Math.min(MAX_SIN_LATITUDE, sin));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }
}
