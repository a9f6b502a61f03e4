/* Stand-in for Google Maps' TileProvider: the source a tile overlay asks for its tiles. */
package com.google.android.gms.maps.model;

public interface TileProvider {

    /** Returned when the provider has no tile for a place; the map leaves that place empty. */
    Tile NO_TILE = new Tile(-1, -1, null);

    /**
     * @return the tile, NO_TILE when there is none, or null when it is not available yet.
     */
    Tile getTile(int x, int y, int zoom);
}
