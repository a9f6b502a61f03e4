/* Stand-in for Google Maps' TileOverlay: asks its provider for each tile once and keeps the
   answers, as a map's tile cache would. */
package com.google.android.gms.maps.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class TileOverlay {

    private final Collection<TileOverlay> mMapOverlays;
    private final TileProvider mTileProvider;
    private final float mZIndex;
    private final Map<String, Tile> mTiles = new HashMap<String, Tile>();

    /**
     * @param mapOverlays the overlays of the map this one is added to; remove() takes it out.
     */
    public TileOverlay(TileOverlayOptions options, Collection<TileOverlay> mapOverlays) {
        mMapOverlays = mapOverlays;
        mTileProvider = options.getTileProvider();
        mZIndex = options.getZIndex();
    }

    /**
     * The tile at x/y/zoom: from the cache, or from the provider the first time it is needed.
     * A null answer ("not ready yet") is not kept, so the tile is asked for again later.
     */
    public synchronized Tile getTile(int x, int y, int zoom) {
        String key = zoom + "/" + x + "/" + y;
        Tile tile = mTiles.get(key);
        if (tile == null && mTileProvider != null) {
            tile = mTileProvider.getTile(x, y, zoom);
            if (tile != null) {
                mTiles.put(key, tile);
            }
        }
        return tile;
    }

    public float getZIndex() {
        return mZIndex;
    }

    public void remove() {
        mMapOverlays.remove(this);
    }
}
