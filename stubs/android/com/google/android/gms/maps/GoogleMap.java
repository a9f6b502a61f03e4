/* Stand-in for Google Maps' GoogleMap: keeps markers, tile overlays, the camera and the listeners;
   draws nothing. On each frame after a camera move or a new overlay it asks every tile overlay for
   the tiles that cover the view, as a real map would before drawing them. */
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;

    private static final float MIN_ZOOM = 0f;
    private static final float MAX_ZOOM = 21f;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final SupportMapFragment mFragment;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final List<TileOverlay> mTileOverlays = new ArrayList<TileOverlay>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mFramePending;

    // The whole world until the app moves the camera.
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private OnCameraChangeListener mOnCameraChangeListener;

    private final Runnable mDrawFrame = new Runnable() {
        @Override
        public void run() {
            mFramePending = false;
            loadVisibleTiles();
        }
    };

    /**
     * @param fragment the fragment whose view shows this map; its size is the view size.
     */
    GoogleMap(SupportMapFragment fragment) {
        mFragment = fragment;
    }

    /** Nothing is drawn, so the map type changes nothing. */
    public void setMapType(int type) {
    }

    /** No location layer is drawn. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.applyTo(mCamera));
    }

    /**
     * No frames are drawn, so the animation reaches its end at once.
     */
    public void animateCamera(CameraUpdate update) {
        setCamera(update.applyTo(mCamera));
    }

    /**
     * Animations end at once (see animateCamera), so there is never one to stop.
     */
    public void stopAnimation() {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    /**
     * The markers now on the map, in the order they were added.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(mMarkers);
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, mTileOverlays);
        mTileOverlays.add(overlay);
        requestFrame();
        return overlay;
    }

    /**
     * Removes every marker and tile overlay.
     */
    public void clear() {
        mMarkers.clear();
        mTileOverlays.clear();
    }

    public Projection getProjection() {
        int[] size = getViewSize();
        return new Projection(mCamera, size[0], size[1]);
    }

    private void setCamera(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        mCamera = new CameraPosition(position.target, zoom);
        requestFrame();
        if (mOnCameraChangeListener != null) {
            mOnCameraChangeListener.onCameraChange(mCamera);
        }
    }

    /**
     * Several changes in one pass of the main thread make one frame, drawn after them.
     */
    private void requestFrame() {
        if (!mFramePending) {
            mFramePending = true;
            mHandler.post(mDrawFrame);
        }
    }

    /**
     * Asks each tile overlay for the tiles (at the camera's whole zoom level) that cover the view.
     * Overlays keep the tiles they got, so each tile is asked for once.
     */
    private void loadVisibleTiles() {
        if (mTileOverlays.isEmpty()) {
            return;
        }
        int[] size = getViewSize();
        int tileZoom = (int) Math.floor(mCamera.zoom);
        int tileCount = 1 << tileZoom;
        // Pixels at the camera zoom per pixel at the tile zoom.
        double scale = Math.pow(2.0, mCamera.zoom - tileZoom);
        double worldSize = Projection.worldSize(mCamera.zoom);
        double centerX = Projection.worldX(mCamera.target, worldSize) / scale;
        double centerY = Projection.worldY(mCamera.target, worldSize) / scale;
        double halfWidth = size[0] / 2.0 / scale;
        double halfHeight = size[1] / 2.0 / scale;

        int minX = (int) Math.floor((centerX - halfWidth) / Projection.TILE_SIZE);
        int maxX = (int) Math.ceil((centerX + halfWidth) / Projection.TILE_SIZE) - 1;
        if (maxX - minX + 1 > tileCount) {
            minX = 0;
            maxX = tileCount - 1;
        }
        int minY = Math.max(0, (int) Math.floor((centerY - halfHeight) / Projection.TILE_SIZE));
        int maxY = Math.min(tileCount - 1,
                (int) Math.ceil((centerY + halfHeight) / Projection.TILE_SIZE) - 1);

        for (TileOverlay overlay : new ArrayList<TileOverlay>(mTileOverlays)) {
            for (int x = minX; x <= maxX; x++) {
                // The world repeats east and west.
                int tileX = ((x % tileCount) + tileCount) % tileCount;
                for (int y = minY; y <= maxY; y++) {
                    overlay.getTile(tileX, y, tileZoom);
                }
            }
        }
    }

    /**
     * The map view's size, or the screen's while the view is not laid out.
     */
    private int[] getViewSize() {
        View view = mFragment.getView();
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            return new int[] {view.getWidth(), view.getHeight()};
        }
        DisplayMetrics metrics = (view != null ? view.getResources() : Resources.getSystem())
                .getDisplayMetrics();
        return new int[] {metrics.widthPixels, metrics.heightPixels};
    }
}
