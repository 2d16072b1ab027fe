package sollerix.lib.download;

import java.util.ArrayList;

import sollerix.lib.gps.projection.TileProjection;

public class TileGrid {

    private int zoom;
    private ArrayList<TileRef> tiles;
    private int currentIndex = -1;
    private double left;
    private double top;
    private double right;
    private double bottom;
    private int minX, minY, maxX, maxY;

    /**
     * Construct empty grid.
     *
     * @param zoom  Zoom level of the tiles in grid.
     */
    public TileGrid(int zoom) {
        this.zoom = zoom;
        this.tiles = new ArrayList<>();
    }

    /**
     * Construct grid for given area and zoom level.
     *
     * @param left   Left edge coordinate of area.
     * @param right  Right edge coordinate of area.
     * @param top    Top edge coordinate of area.
     * @param bottom Bottom edge coordinate of area.
     * @param zoom   Zoom level of the tiles in grid.
     */
    public TileGrid(int zoom, double left, double right, double top, double bottom) {

        this.zoom = zoom;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;

        this.minX = (int) TileProjection.longitudeToTileX(zoom, left);
        this.minY = (int) TileProjection.latitudeToTileY(zoom, top);
        this.maxX = (int) TileProjection.longitudeToTileX(zoom, right);
        this.maxY = (int) TileProjection.latitudeToTileY(zoom, bottom);

        this.normalizeBounds();

        // Fill grid.
        this.tiles = new ArrayList<>();
        for (int x = minX; x < maxX + 1; x++) {
            for (int y = minY; y < maxY + 1; y++) {
                this.tiles.add(new TileRef(this.zoom, x, y));
            }
        }
    }

    private void normalizeBounds() {

        // Normalize bounds
        int centralX = this.minX;
        int centralY = this.maxX;

        if (this.minX > this.maxX) {
            centralX = this.maxX;
            centralY = this.minX;
        }

        this.minX = centralX;
        this.maxX = centralY;

        centralX = this.minY;
        centralY = this.maxY;

        if (this.minY > this.maxY) {
            centralX = this.maxY;
            centralY = this.minY;
        }

        this.minY = centralX;
        this.maxY = centralY;
    }

    public TileRef next() {
        this.currentIndex++;
        if (this.currentIndex >= this.tiles.size()) {
            return null;
        }
        return this.tiles.get(this.currentIndex);
    }

    /**
     * Adds tile to grid.
     * @param x Tile x coordinates
     * @param y Tile y coordinates
     */
    public void addTile(int x, int y) {
        for (TileRef ref : this.tiles) {
            if (ref.getX() == x && ref.getY() == y) {
                return;
            }
        }
        this.tiles.add(new TileRef(this.zoom, x, y));
    }

    /**
     * Gets size of tile array.
     * @return Number of tiles.
     */
    public int size() {
        return this.tiles.size();
    }

    /**
     * Gets tile grid zoom level.
     * @return Zoom level.
     */
    public int getZoom() {
        return this.zoom;
    }

}
