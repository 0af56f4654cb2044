/*
 * Keeps a grid of map tiles that covers the view, works out which tiles the current center, zoom
 * and rotation need, queues them for a background thread to render, and paints them onto a Canvas.
 * layoutTiles reads the model, sets the grid origin and size, gets tiles from the TileProvider and
 * passes each through processTile, which may request loading and push the tile into a ring-buffer
 * queue that run drains on its own thread. Across zoom changes, takeSnapshot copies the grid so
 * draw can paint it scaled over the new grid; the copy is then faded out over 200 ms or dropped
 * once covered, and while fading the render thread fills new tiles with scaled parts of their
 * snapshot parents. The instance monitor guards layout and drawing, queueLock guards the queue,
 * and setViewSize must run before layout or draw do any work.
 */
package ru.yandex.yandexmapkit.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.yandex.TileLayer;
import ru.yandex.RenderStats;
import ru.yandex.TileProvider;
import ru.yandex.TileRenderComparator;
import ru.yandex.TiledSurfaceCallback;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapModel;
import ru.yandex.yandexmapkit.R;
import ru.yandex.yandexmapkit.utils.Point;
import ru.yandex.yandexmapkit.utils.ScreenPoint;
import ru.yandex.yandexmapkit.utils.Utils;

public final class TiledSurface implements Runnable {
    /**
     * Static placeholder painted for any cell with no usable bitmap; it is shared by all instances
     * and rebuilt by reloadPlaceholders, which recycles the previous one.
     */
    public static Bitmap emptyBitmap;
    /**
     * Static placeholder for tiles with no map; it is set on the provider's noMapTile, draw shows
     * it even for invisible tiles, and processTile skips listener handling for tiles that hold it.
     */
    public static Bitmap noMapBitmap;
    public static final byte[] markerBytes = {15, 15, 15};
    /**
     * Set when a zoom ends with dissolveState 2; while true, run fills kind-0 tiles that lack flag
     * 4 from their snapshot parents, and processTile keeps queueing those tiles.
     */
    private boolean dissolveFading;
    private double centerY;
    private TileLayer[] tileRenderers;
    private final TileProvider tileProvider;
    private boolean zooming;
    private double snapshotY;
    private double snapshotX;
    private int snapshotRows;
    private int snapshotCols;
    private float snapshotBaseSize;
    private float snapshotLeft;
    private float snapshotTop;
    private float snapshotTileSize;
    /**
     * 0 means no snapshot overlay; layoutTiles sets 2 when the zoom delta at the end of a zoom
     * exceeds 0.1 and 1 otherwise, and resets it to 0 when the overlay is done.
     */
    private int dissolveState;
    private long dissolveStartTime;
    /**
     * Copy of the grid made by takeSnapshot, in row-major order of snapshotCols by snapshotRows;
     * entries are set to null as they get covered, faded out or replaced.
     */
    private Tile[] snapshotTiles;
    /**
     * Ring-buffer write index: enqueueTile stores at queueHead, and run consumes at queueTail;
     * both wrap to 0 at tileQueue.length and change only under queueLock.
     */
    private int queueHead;
    private Tile[] tileQueue;
    private int queueTail;
    private boolean sized;
    private Thread renderThread;
    private boolean stopped;
    private int viewHeight;
    private int viewWidth;
    private int viewDiagonal;
    private int gridRows;
    /**
     * visibleTiles is the grid that draw paints; layoutTiles fills nextTiles and then swaps the
     * two arrays, so neither is reallocated on each frame.
     */
    private Tile[] visibleTiles;
    private Tile[] nextTiles;
    private int mapX;
    private int mapY;
    private int zoom;
    private boolean zoomPending;
    private boolean dissolving;
    /**
     * Fractional zoom used for pixel scaling, while zoom is the integer level whose tiles are
     * fetched.
     */
    private float zoomCurrent;

    private final Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint snapshotPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Object renderLock = new Object();
    private final Object queueLock = new Object();
    /**
     * Kept sorted by listenerComparator, so processTile visits listeners in that order.
     */
    private final List renderListeners = new ArrayList();
    private final TileRenderComparator listenerComparator = new TileRenderComparator();
    public final MapModel mapModel;
    private MapController mapController;
    private int renderedCount;
    private int expectedCount;
    private RenderStats renderStats;

    private int layerId;
    private Rect tileRect;
    private RectF tileRectF;
    private int tilesAcross;
    private int tilesDown;
    private float tileScreenSize;
    private int gridCols;
    /**
     * Reused by run for every snapshot-part scale; only the render thread touches it.
     */
    private final Matrix scaleMatrix;
    /**
     * Stays at -1 until takeSnapshot first records the zoom of a snapshot.
     */
    private float snapshotZoom = -1.0f;
    /**
     * Screen position of the top-left grid cell; in the unrotated case it lies within one tile to
     * the left of or on the view's left edge.
     */
    private float gridLeft;
    private float gridTop;
    private double centerX;

    public TiledSurface(MapController mapController, MapModel mapModel, TileProvider tileProvider) {
        new Paint();
        new TiledSurfaceCallback(this);
        this.snapshotPaint.setAntiAlias(false);
        // Starting queue capacity of 50; setViewSize replaces it with a larger array when the grid
        // needs one.
        this.tileQueue = new Tile[50];
        this.tileRenderers = new TileLayer[this.tileQueue.length];
        this.mapController = mapController;
        this.zoomPending = false;
        this.dissolveFading = false;
        this.dissolveState = 0;
        // One-element arrays stand in until setViewSize allocates grid-sized ones.
        this.visibleTiles = new Tile[1];
        this.nextTiles = new Tile[1];
        this.snapshotTiles = null;
        this.queueHead = 0;
        this.queueTail = 0;
        this.expectedCount = 0;
        this.renderedCount = 0;
        // Source pixel size of one tile bitmap: base size times scale factor, so a base of 256
        // with factor 2 gives a 512 by 512 source rect.
        int size = (int) (Tile.getSizeTile() * Tile.getFactorScaleTile());
        this.tileRect = new Rect(0, 0, size, size);
        this.tileRectF = new RectF();
        this.tileProvider = tileProvider;
        this.mapModel = mapModel;
        // Runs after tileProvider is assigned, because reloadPlaceholders puts the new no-map
        // bitmap on tileProvider.noMapTile.
        reloadPlaceholders();
        this.scaleMatrix = new Matrix();
        // Takes the layer id from the first map layer, reading the shared list under its own lock;
        // with no layers the id is 1.
        synchronized (this.mapController.mapLayers) {
            this.layerId = this.mapController.mapLayers.size() > 0
                    ? ((MapLayer) this.mapController.mapLayers.get(0)).layerId : 1;
        }
        // Until setViewSize sets this flag, draw and layoutTiles return at once.
        this.sized = false;
        this.renderStats = new RenderStats();
    }

    /**
     * Returns the value it stored, so a caller can assign and use it in one expression.
     */
    public static int setRenderedCount(TiledSurface surface, int count) {
        surface.renderedCount = count;
        return count;
    }

    public static Object getRenderLock(TiledSurface surface) {
        return surface.renderLock;
    }

    public static int getRenderedCount(TiledSurface surface) {
        return surface.renderedCount;
    }

    public static int getExpectedCount(TiledSurface surface) {
        return surface.expectedCount;
    }

    public static TileLayer[] getTileRenderers(TiledSurface surface) {
        return surface.tileRenderers;
    }

    /** Increments the rendered counter and returns its previous value. */
    public static int incrementRenderedCount(TiledSurface surface) {
        return surface.renderedCount++;
    }

    public static boolean isStopped(TiledSurface surface) {
        return surface.stopped;
    }

    public static RenderStats getRenderStats(TiledSurface surface) {
        return surface.renderStats;
    }

    /**
     * Reads the slot that run is about to process; it can be null.
     */
    private Tile currentTile() {
        Tile tile;
        synchronized (this.queueLock) {
            tile = this.tileQueue[this.queueTail];
        }
        return tile;
    }

    /**
     * Equal indices alone do not mean empty: when the head has wrapped all the way round to the
     * tail, the tail slot still holds a tile, so the queue counts as pending.
     */
    private boolean hasPendingTiles() {
        boolean pending;
        synchronized (this.queueLock) {
            pending = (this.queueHead == this.queueTail && this.tileQueue[this.queueTail] == null) ? false : true;
        }
        return pending;
    }

    public PointF toRotatedScreen(Point mapPos) {
        PointF point = toScreen(mapPos);
        return this.mapController.getMapRotator().rotate(point.x, point.y);
    }

    /**
     * Pixels per map unit are the tile pixel size divided by 2^(23 - zoomCurrent), measured from
     * the view center at mapX, mapY; with both factors at 1 and zoomCurrent 15, a point 512 units
     * right of center lands 512 / 256 = 2 px right of center.
     */
    public PointF toScreen(Point mapPos) {
        float scale = Tile.getFactorSizeTile() * Tile.getFactorScaleTile() / (float) Math.pow(2.0d, 23.0f - this.zoomCurrent);
        float x = (this.viewWidth >> 1) - (this.mapX - mapPos.x) * scale;
        float y = (this.viewHeight >> 1) - (this.mapY - mapPos.y) * scale;
        return new PointF(x, y);
    }

    /**
     * Inverse of the toScreen scale with no center offset, for turning a drag distance into map
     * units; the pixel deltas are rounded first, and a null p gets a new Point.
     */
    public Point toMapDelta(float dx, float dy, Point p) {
        if (p == null) {
            p = new Point();
        }
        float delta = (float) Math.pow(2.0d, 23.0f - this.zoomCurrent);
        float tileSize = Tile.getFactorSizeTile() * Tile.getFactorScaleTile();
        p.x = (long) ((Math.round(dx) / tileSize) * delta);
        p.y = (long) ((Math.round(dy) / tileSize) * delta);
        return p;
    }

    /**
     * Offsets the rounded screen point from the view center, scales it into map units and adds
     * mapX, mapY; the long cast truncates toward zero.
     */
    public Point toMap(float screenX, float screenY, Point mapPos) {
        if (mapPos == null) {
            mapPos = new Point();
        }
        float delta = (float) Math.pow(2.0d, 23.0f - this.zoomCurrent);
        float tileSize = Tile.getFactorSizeTile() * Tile.getFactorScaleTile();
        mapPos.x = ((long) (((Math.round(screenX) - (this.viewWidth >> 1)) / tileSize) * delta)) + this.mapX;
        mapPos.y = ((long) (((Math.round(screenY) - (this.viewHeight >> 1)) / tileSize) * delta)) + this.mapY;
        return mapPos;
    }

    /**
     * mapPos receives the unrotated result from toMap, while the rotated point comes back as a new
     * Point.
     */
    public Point toRotatedMap(float screenX, float screenY, Point mapPos) {
        Point pos = toMap(screenX, screenY, mapPos);
        PointF p = this.mapController.getMapRotator().rotateBack(pos.x, pos.y);
        return new Point((long) p.x, (long) p.y);
    }

    /**
     * Clears stopped before the thread starts so that run enters its loop; each call creates a new
     * thread.
     */
    public void startRendering() {
        this.stopped = false;
        this.renderThread = new Thread(this);
        this.renderThread.setName("ymm-img-creator");
        this.renderThread.start();
    }

    /**
     * Runs under the same monitor as draw and layoutTiles; when the layer changes, the snapshot is
     * cleared so that draw does not overlay the old layer's tiles.
     */
    public void setLayerId(int id) {
        synchronized (this) {
            if (this.layerId != id && this.snapshotTiles != null && this.snapshotTiles.length > 0) {
                for (int i = this.snapshotTiles.length - 1; i >= 0; i--) {
                    this.snapshotTiles[i] = null;
                }
            }
            this.layerId = id;
        }
    }

    /**
     * Requests loading and queues rendering of a tile where needed.
     * Returns true if the tile lost its bitmap while being processed.
     */
    private boolean processTile(Tile tile, boolean ignoreUpdate) {
        // Tiles with invalid coordinates are left alone, and the method returns false for them.
        if (Utils.isValidTile(tile.tileX, tile.tileY, tile.zoom)) {
            // A load is requested for tiles in state 0, and also for visible kind-0 tiles in state
            // 3, 4 or 5 unless ignoreUpdate is set, which the border preload passes.
            if (tile.state == 0
                    || (tile.state == 5 || tile.state == 3 || tile.state == 4) && tile.kind == 0 && tile.visible && !ignoreUpdate) {
                tileProvider.requestTile(tile);
            }

            // Recorded before listener handling, so that a bitmap lost during processing can be
            // detected at the end.
            boolean hasBitmap = tile.getBitmap() != null;

            // Busy tiles are neither matched against listeners nor queued.
            if (!tile.busy) {
                boolean needsUpdate = false;

                if (tile.getBitmap() != noMapBitmap) {
                    for (int i = 0; i < renderListeners.size(); i++) {
                        TileRenderListener listener = (TileRenderListener) renderListeners.get(i);
                        boolean isVisible = listener.isVisible();

                        // A hidden listener that the tile still carried is removed and the tile
                        // marked dirty; a visible listener that needs this tile is attached, and
                        // the tile is queued for rendering.
                        if (!isVisible && tile.removeListener(listener)) {
                            tile.dirty = true;
                        } else if (isVisible && listener.needsUpdate(tile)) {
                            tile.addListener(listener);
                            tile.dirty = true;
                            needsUpdate = true;
                        }
                    }
                }

                // The tile is queued when a listener needs it, when it is dirty, when it is in
                // state 3 or 5 without a bitmap, or when a fade is running and this kind-0 tile
                // has not yet been filled from the snapshot (flag 4).
                if (needsUpdate || tile.dirty
                        || tile.getBitmap() == null && (tile.state == 3 || tile.state == 5)
                        || dissolveFading && tile.kind == 0 && (tile.flags & 4) != 4) {
                    enqueueTile(tile);
                }
            }

            if (hasBitmap && tile.getBitmap() == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * The whole paint runs under the instance monitor, so layoutTiles cannot swap the arrays or
     * change the grid geometry while cells are being drawn.
     */
    public void draw(Canvas ca) {
        synchronized (this) {
            if (!sized) {
                return;
            }

            // While zooming, the grid is not painted; only a night or day background is filled,
            // and the scaled snapshot below covers it.
            if (zooming) {
                if (mapController.isNightMode()) {
                    ca.drawColor(Color.BLACK);
                } else {
                    ca.drawColor(Color.WHITE);
                }
            } else {
                float top = gridTop;
                float left = gridLeft;
                int cols = gridCols;
                int rows = gridRows;
                Tile[] tiles = visibleTiles;
                RectF destRect = tileRectF;

                int idx = 0;
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < cols; col++) {
                        Tile tile = tiles[idx];
                        destRect.top = top;
                        destRect.left = left;
                        // Extending each cell by half a pixel overlaps its neighbours and hides
                        // seams left by float rounding of positions.
                        destRect.bottom = destRect.top + tileScreenSize + 0.5f;
                        destRect.right = destRect.left + tileScreenSize + 0.5f;

                        Bitmap bmp = null;

                        // A missing, recycled or invisible bitmap is drawn as emptyBitmap, except
                        // that the no-map placeholder is shown even on invisible tiles.
                        if (tile == null ||
                            tile.getBitmap() == null ||
                            tile.getBitmap().isRecycled() ||
                            (!tile.visible && tile.getBitmap() != noMapBitmap)) {
                            bmp = emptyBitmap;
                        } else {
                            bmp = tile.getBitmap();
                        }

                        ca.drawBitmap(bmp, tileRect, destRect, tilePaint);
                        idx++;
                        left += tileScreenSize;
                    }
                    left = gridLeft;
                    top += tileScreenSize;
                }
            }

            // With no snapshot overlay active, painting ends after the grid.
            if (dissolveState == 0) {
                return;
            }

            float top = snapshotTop;
            float left = snapshotLeft;
            Tile[] snapshot = snapshotTiles;
            RectF destRect = tileRectF;

            int idx = 0;
            for (int row = 0; row < snapshotRows; row++) {
                for (int col = 0; col < snapshotCols; col++) {
                    Tile tile = snapshot[idx];
                    // Empty snapshot slots still move the cursor, so later tiles keep their
                    // row-major positions.
                    if (tile == null || tile.getBitmap() == null) {
                        idx++;
                        left += snapshotTileSize;
                    } else {
                        destRect.top = top;
                        destRect.left = left;
                        destRect.bottom = destRect.top + snapshotTileSize + 0.5f;
                        destRect.right = destRect.left + snapshotTileSize + 0.5f;

                        // Each drawn snapshot tile is kept visible and reported to the provider
                        // through markUsed while it remains on screen.
                        tile.visible = true;
                        tileProvider.markUsed(tile);
                        ca.drawBitmap(tile.getBitmap(), tileRect, destRect, snapshotPaint);
                        idx++;
                        left += snapshotTileSize;
                    }
                }
                left = snapshotLeft;
                top += snapshotTileSize;
            }
        }
    }

    /**
     * Returns true when any visible tile lacks a source bitmap, holds only the empty placeholder,
     * or lost its bitmap in processTile; it returns false early when the view is unsized.
     */
    public boolean layoutTiles() {
        boolean anyTileMissing = false;

        synchronized (this) {
            if (!sized) {
                return false;
            }

            float scaleZoom;
            // All model values are read under the model's lock, so zoom, position and zoom state
            // come from one consistent moment.
            synchronized (mapModel) {
                mapController.getMapRotator().update();
                zoom = mapModel.getZoom();
                mapX = mapModel.getX();
                mapY = mapModel.getY();
                zooming = mapModel.isZooming();
                scaleZoom = mapModel.getDeltaZoom();
                dissolving = mapModel.isDissolving();
                zoomCurrent = mapModel.getZoomCurrent();
            }

            float scaleTileFactor = Tile.getFactorScaleTile();
            int tileSizeBase = Tile.getSizeTile();
            float sizeTileFactor = Tile.getFactorSizeTile();

            // The snapshot follows the live zoom: its tiles scale by 2^scaleZoom, so a delta of 1
            // draws them at twice their recorded size, and its origin is the current center's
            // offset from snapshotX, snapshotY at snapshot zoom, scaled the same way around the
            // view center.
            if (dissolveState != 0 || zooming) {
                float scaleZoomed = (float) Math.pow(2.0d, scaleZoom);
                snapshotTileSize = snapshotBaseSize * scaleZoomed;

                float zoomFactor = (float) Math.pow(2.0d, 23.0f - snapshotZoom);
                float snapshotOffsetX = (float) (((double) mapX * sizeTileFactor * scaleTileFactor - snapshotX) / zoomFactor);
                float snapshotOffsetY = (float) (((double) mapY * sizeTileFactor * scaleTileFactor - snapshotY) / zoomFactor);
                snapshotLeft = (viewWidth >> 1) - snapshotOffsetX * scaleZoomed;
                snapshotTop = (viewHeight >> 1) - scaleZoomed * snapshotOffsetY;
            }

            if (!zooming) {
                // This runs on the first layout after a zoom ends: state 2 starts the timed fade,
                // while state 1 drops the snapshot only when the delta zoom is above -0.1 and
                // otherwise keeps it for the coverage check below.
                if (zoomPending) {
                    zoomPending = false;
                    if (dissolveState == 2) {
                        dissolveFading = true;
                        dissolveStartTime = System.currentTimeMillis();
                    } else {
                        dissolveFading = false;
                        if (mapModel.getDeltaZoom() > -0.1f) {
                            if (snapshotTiles != null) {
                                for (int i = snapshotTiles.length - 1; i >= 0; i--) {
                                    Tile tile = snapshotTiles[i];
                                    if (tile != null) {
                                        tile.visible = false;
                                        snapshotTiles[i] = null;
                                    }
                                }
                            }
                            dissolveState = 0;
                        }
                    }
                } else if (dissolveState != 0) {
                    // The model's dissolve fades the snapshot over 200 ms and then clears it.
                    if (dissolving) {
                        long elapsed = System.currentTimeMillis() - dissolveStartTime;
                        if (elapsed > 200) {
                            mapModel.stopDissolveMap();
                            dissolveState = 0;
                            dissolveFading = false;
                            for (int i = snapshotTiles.length - 1; i >= 0; i--) {
                                Tile tile = snapshotTiles[i];
                                if (tile != null) {
                                    tile.visible = false;
                                    snapshotTiles[i] = null;
                                }
                            }
                        } else {
                            // Alpha falls linearly from 255: after 50 ms, 255 * 50 / 200 = 63,
                            // giving an alpha of 192.
                            int alpha = 255 - ((int) ((255 * elapsed) / 200));
                            snapshotPaint.setAlpha(alpha);
                        }
                    } else if (dissolveState == 1 &&
                             (snapshotLeft > viewWidth ||
                              snapshotLeft < (-snapshotCols) * snapshotTileSize ||
                              snapshotTop < (-snapshotRows) * snapshotTileSize ||
                              snapshotTop > viewHeight)) {
                        for (int i = snapshotTiles.length - 1; i >= 0; i--) {
                            Tile tile = snapshotTiles[i];
                            if (tile != null) {
                                tile.visible = false;
                                snapshotTiles[i] = null;
                            }
                        }
                        dissolveState = 0;
                        dissolveFading = false;
                    }
                }

                // The map center is converted to pixels at the current zoom; tileScreenSize
                // stretches the integer-zoom tiles by 2^(zoomCurrent - zoom), so zoomCurrent 10.5
                // over zoom 10 gives about 1.41 times the base size.
                float zoomedFactor = (float) Math.pow(2.0d, 23.0f - zoomCurrent);
                centerX = ((double) mapX * sizeTileFactor * scaleTileFactor) / zoomedFactor;
                centerY = ((double) mapY * sizeTileFactor * scaleTileFactor) / zoomedFactor;
                float tileBaseSize = tileSizeBase * scaleTileFactor;
                tileScreenSize = (float) (tileBaseSize * Math.pow(2.0d, zoomCurrent - zoom));

                double screenLeft = centerX - (viewWidth >> 1);
                double screenTop = centerY - (viewHeight >> 1);

                // Without rotation, the origin is the negative remainder of the screen edge;
                // Java's % keeps the sign, so a negative edge needs one more tile subtracted:
                // screenLeft 300 with 256-px tiles gives -44, and -100 gives 100 - 256 = -156.
                if (stopped || mapController.getMapRotator().getAngle() == 0.0f) {
                    gridLeft = -((float) (screenLeft % tileScreenSize)) - (screenLeft < 0.0d ? tileScreenSize : 0.0f);
                    gridTop = -((float) (screenTop % tileScreenSize)) - (screenTop < 0.0d ? tileScreenSize : 0.0f);
                    // One extra column and row cover the partial cells at both edges; a width of
                    // 1080 with 256-px tiles gives ceil(4.22) + 1 = 6 columns.
                    gridCols = ((int) Math.ceil(viewWidth / tileScreenSize)) + 1;
                    gridRows = ((int) Math.ceil(viewHeight / tileScreenSize)) + 1;
                } else {
                    // Bounding box of the rotated viewport decides which tiles are needed.
                    float screenRight = (float) (viewWidth + screenLeft);
                    float screenBottom = (float) (viewHeight + screenTop);
                    ScreenPoint pivot = mapController.getMapRotator().getCenter();
                    float pivotX = (float) screenLeft + pivot.getX();
                    float pivotY = (float) screenTop + pivot.getY();

                    PointF tl = mapController.getMapRotator().rotate((float) screenLeft, (float) screenTop, pivotX, pivotY);
                    PointF tr = mapController.getMapRotator().rotate(screenRight, (float) screenTop, pivotX, pivotY);
                    PointF bl = mapController.getMapRotator().rotate((float) screenLeft, screenBottom, pivotX, pivotY);
                    PointF br = mapController.getMapRotator().rotate(screenRight, screenBottom, pivotX, pivotY);

                    // The rotated corners' extremes, rounded to whole pixels, form the box whose
                    // tiles are needed.
                    screenLeft = Math.round(Math.min(Math.min(tl.x, tr.x), Math.min(bl.x, br.x)));
                    float rightF = Math.round(Math.max(Math.max(tl.x, tr.x), Math.max(bl.x, br.x)));
                    screenTop = Math.round(Math.min(Math.min(tl.y, tr.y), Math.min(bl.y, br.y)));
                    float bottomF = Math.round(Math.max(Math.max(tl.y, tr.y), Math.max(bl.y, br.y)));

                    gridLeft = (float) (((viewWidth >> 1) - (centerX - screenLeft)) - (screenLeft % tileScreenSize));
                    gridTop = (float) (((viewHeight >> 1) - (centerY - screenTop)) - (screenTop % tileScreenSize));

                    float rightEdge = (float) (((viewWidth >> 1) + (rightF - centerX)) + (rightF % tileScreenSize));
                    float bottomEdge = (float) (((viewHeight >> 1) + (bottomF - centerY)) + (bottomF % tileScreenSize));

                    gridCols = (int) Math.ceil((rightEdge - gridLeft) / tileBaseSize);
                    gridRows = (int) Math.ceil((bottomEdge - gridTop) / tileBaseSize);
                }

                // Integer division truncates toward zero, so negative edges subtract one to get
                // the floor; -100 with 256-px tiles starts at column -1.
                int startCol = ((int) (screenLeft / tileScreenSize)) - (screenLeft < 0.0d ? 1 : 0);
                int startRow = ((int) (screenTop / tileScreenSize)) - (screenTop < 0.0d ? 1 : 0);
                int endCol = startCol + gridCols;
                int endRow = startRow + gridRows;

                if (tileProvider == null) {
                    return false;
                }

                int idx = 0;
                for (int row = startRow; row < endRow; row++) {
                    for (int col = startCol; col < endCol; col++) {
                        // Cells are filled in the same row-major order that draw walks, and each
                        // tile's visible flag comes from isTileVisible.
                        Tile tile = tileProvider.getTile(col, row, zoom, layerId);
                        tile.visible = isTileVisible(col, row);
                        nextTiles[idx] = tile;
                        idx++;
                    }
                }

                // Coverage needs every visible tile to be loaded (flag 1) or filled from the
                // snapshot (flag 4); no visible tile at all also counts as covered.
                boolean allTilesCovered = true;
                mapController.getServiceMapLayer();

                for (int i = 0; i < nextTiles.length; i++) {
                    Tile tile = nextTiles[i];
                    if (tile != null && tile.visible) {
                        allTilesCovered &= (tile.flags & 1) == 1 || (tile.flags & 4) == 4;
                        if (tile.getSourceBitmap() == null || tile.getSourceBitmap() == emptyBitmap) {
                            anyTileMissing = true;
                        }
                        anyTileMissing |= processTile(tile, false);
                    }
                }

                // Batched load requests are sent once per pass, and again after the border
                // preload.
                tileProvider.flushRequests();

                // The snapshot is settled only when the map is neither zooming nor fading: with
                // full coverage, state 1 starts the model fade and state 2 simply ends, since its
                // fill runs in the render thread.
                if (dissolveState != 0 && !dissolving && !zooming) {
                    if (allTilesCovered) {
                        dissolveStartTime = System.currentTimeMillis();
                        dissolveFading = false;
                        if (dissolveState == 1) {
                            mapModel.startDissolveMap();
                        } else {
                            dissolveState = 0;
                        }
                    } else if (dissolveState == 1) {
                        // Drop snapshot tiles fully covered by an already loaded grid cell.
                        float x = gridLeft;
                        float y = gridTop;
                        int cellIdx = 0;

                        for (int row = startRow; row < startRow + gridRows; row++) {
                            for (int col = startCol; col < startCol + gridCols; col++) {
                                if ((nextTiles[cellIdx].flags & 1) == 1) {
                                    float snapLeft = snapshotLeft;
                                    float snapTop = snapshotTop;
                                    float cellBottom = tileScreenSize + y;
                                    float cellRight = x + tileScreenSize;

                                    if (snapshotTiles != null) {
                                        int snapIdx = 0;
                                        for (int sr = 0; sr < snapshotRows; sr++) {
                                            for (int sc = 0; sc < snapshotCols; sc++) {
                                                Tile snapTile = snapshotTiles[snapIdx];
                                                if (snapTile != null && snapTile.getBitmap() != null) {
                                                    // The snapshot tile is shrunk by 2 px on each side
                                                    // before the containment test, so one that only
                                                    // touches a loaded cell's edges by rounding still
                                                    // counts as covered.
                                                    float tileTop = (int) (snapTop + 2.0f);
                                                    int tileBottom = (int) (snapshotTileSize + tileTop - 4.0f);
                                                    float tileLeft = (int) (snapLeft + 2.0f);
                                                    int tileRight = (int) (snapshotTileSize + tileLeft - 4.0f);

                                                    if (tileTop > y && tileLeft > x && tileBottom < cellBottom && tileRight < cellRight) {
                                                        snapTile.visible = false;
                                                        snapshotTiles[snapIdx] = null;
                                                    }
                                                }
                                                snapIdx++;
                                                snapLeft += snapshotTileSize;
                                            }
                                            snapLeft = snapshotLeft;
                                            snapTop += snapshotTileSize;
                                        }
                                    }
                                }
                                cellIdx++;
                                x += tileScreenSize;
                            }
                            x = gridLeft;
                            y += tileScreenSize;
                        }

                        // Once no snapshot tile holds a bitmap, the overlay ends without fading.
                        boolean snapshotEmpty = true;
                        if (snapshotTiles != null) {
                            for (int i = snapshotTiles.length - 1; i >= 0; i--) {
                                Tile tile = snapshotTiles[i];
                                if (tile != null && tile.getBitmap() != null) {
                                    snapshotEmpty = false;
                                    break;
                                }
                            }
                        }
                        if (snapshotEmpty) {
                            dissolveState = 0;
                            dissolveFading = false;
                        }
                    }
                }

                // Tiles leaving the grid are matched by coordinates, zoom and type rather than by
                // reference and marked invisible; the provider's no-map tile is never changed
                // here.
                for (int i = visibleTiles.length - 1; i >= 0; i--) {
                    Tile tile = visibleTiles[i];
                    if (tile != null && tile.getBitmap() != null && tile != tileProvider.noMapTile) {
                        boolean inNext = false;
                        for (int j = nextTiles.length - 1; j >= 0; j--) {
                            Tile nextTile = nextTiles[j];
                            if (nextTile != null && tile.tileX == nextTile.tileX && tile.tileY == nextTile.tileY && tile.zoom == nextTile.zoom && tile.type == nextTile.type) {
                                inNext = true;
                                break;
                            }
                        }
                        if (!inNext) {
                            tile.visible = false;
                        }
                    }
                }

                // Preload the ring of tiles around the visible grid.
                int borderStartX = startCol - 1;
                int borderStartY = startRow - 1;
                int borderEndX = endCol + 1;
                int borderEndY = endRow + 1;

                // Left and right border columns run over every row from startRow - 1 to endRow,
                // corners included.
                for (int y = borderStartY; y < borderEndY; y++) {
                    processTile(tileProvider.getTile(borderStartX, y, zoom, layerId), true);
                    processTile(tileProvider.getTile(endCol, y, zoom, layerId), true);
                }

                // Top and bottom border rows span only the inner columns, because the corners were
                // already done; ignoreUpdate is true so that stale border tiles are not
                // re-requested.
                for (int x = borderStartX + 1; x < borderEndX - 1; x++) {
                    processTile(tileProvider.getTile(x, borderStartY, zoom, layerId), true);
                    processTile(tileProvider.getTile(x, endRow, zoom, layerId), true);
                }

                tileProvider.flushRequests();

                // The old array is reused when the size matches and cleared either way, so after
                // the swap nextTiles starts empty.
                if (visibleTiles.length != nextTiles.length) {
                    visibleTiles = new Tile[nextTiles.length];
                } else {
                    for (int i = visibleTiles.length - 1; i >= 0; i--) {
                        visibleTiles[i] = null;
                    }
                }

                Tile[] temp = visibleTiles;
                visibleTiles = nextTiles;
                nextTiles = temp;
            } else {
                // While zooming, the overlay is readied at full opacity, and zoomPending makes the
                // first non-zooming layout choose between fading and dropping it.
                snapshotPaint.setAlpha(255);
                snapshotPaint.setFilterBitmap(true);
                dissolveState = (scaleZoom > 0.1f) ? 2 : 1;
                zoomPending = true;
            }

            return anyTileMissing;
        }
    }

    /**
     * Negative columns and rows are never visible; otherwise the tile center in screen pixels is
     * rotated and tested through Utils.contains against a box from minus half a tile to the view
     * size plus one tile.
     */
    public boolean isTileVisible(int col, int row) {
        if (col < 0 || row < 0) {
            return false;
        }

        float scaleTileFactor = Tile.getFactorScaleTile();
        float sizeTileFactor = Tile.getFactorSizeTile();
        float tileSize = (float) ((Tile.getSizeTile() * scaleTileFactor) * Math.pow(2.0d, zoomCurrent - zoom));
        int halfTileSize = (int) (tileSize / 2.0f);

        float zoomFactor = (float) Math.pow(2.0d, 23.0f - zoomCurrent);
        // These are the same view-edge offsets that layoutTiles computes, but truncated to whole
        // pixels here.
        long screenLeft = (long) ((long) mapX * sizeTileFactor * scaleTileFactor / zoomFactor) - (viewWidth >> 1);
        long screenTop = (long) ((long) mapY * sizeTileFactor * scaleTileFactor / zoomFactor) - (viewHeight >> 1);

        int tileCenterX = (int) ((long) (col * tileSize) - screenLeft) + halfTileSize;
        int tileCenterY = (int) ((long) (row * tileSize) - screenTop) + halfTileSize;

        PointF rotatedPoint = mapController.getMapRotator().rotate(tileCenterX, tileCenterY);

        int tileSizeInt = (int) tileSize;

        return Utils.contains(
            -halfTileSize,
            -halfTileSize,
            viewWidth + tileSizeInt,
            viewHeight + tileSizeInt,
            (int) rotatedPoint.x,
            (int) rotatedPoint.y
        );
    }

    /**
     * A tile already waiting is not added twice: the scan walks from the tail to the head,
     * wrapping past the end by resetting to -1 before the increment, and returns on a match; a new
     * tile goes into the head slot and wakes the render thread.
     */
    public void enqueueTile(Tile tile) {
        synchronized (queueLock) {
            int currentHead = queueHead;
            Tile[] queue = tileQueue;
            int queueLength = tileQueue.length;
            int tail = queueTail;

            // Skip tiles that are already waiting in the ring buffer.
            while (true) {
                if (tail == currentHead) {
                    break;
                }
                if (tail == queueLength) {
                    tail = -1;
                } else if (tile == queue[tail]) {
                    return;
                }
                tail++;
            }

            queueHead++;
            tileQueue[currentHead] = tile;
            if (queueHead == tileQueue.length) {
                queueHead = 0;
            }
            queueLock.notifyAll();
        }
    }

    /**
     * The list is re-sorted on each add, so insertion order does not matter.
     */
    public void addTileRenderListener(TileRenderListener listener) {
        renderListeners.add(listener);
        Collections.sort(renderListeners, listenerComparator);
    }

    /**
     * The listener is also detached from the provider's layer renderer, not only from this
     * surface.
     */
    public void removeTileRenderListener(TileRenderListener listener) {
        tileProvider.getLayerRenderer().removeListener(listener);
        renderListeners.remove(listener);
    }

    public int getLayerId() {
        return layerId;
    }

    public void repaint() {
        if (mapController != null) {
            mapController.notifyRepaint();
        }
    }

    /**
     * The flag is set before both locks are notified, so the waits in run and on renderLock see it
     * on waking; the thread is returned so the caller can join it.
     */
    public Thread stopThread() {
        stopped = true;
        synchronized (queueLock) {
            queueLock.notifyAll();
        }
        synchronized (renderLock) {
            renderLock.notifyAll();
        }
        return renderThread;
    }

    /**
     * Skipped during a zoom; otherwise layoutTiles runs first so the copy matches the current
     * position, and the previous snapshot's tiles are marked invisible before the array is
     * replaced.
     */
    public void takeSnapshot() {
        if (mapModel.isZooming()) {
            return;
        }
        dissolveFading = false;
        layoutTiles();
        Tile[] tiles = visibleTiles;

        if (snapshotTiles != null) {
            for (int i = 0; i < snapshotTiles.length; i++) {
                Tile tile = snapshotTiles[i];
                if (tile != null) {
                    tile.visible = false;
                }
            }
        }

        snapshotTiles = new Tile[tiles.length];
        System.arraycopy(tiles, 0, snapshotTiles, 0, tiles.length);
        snapshotCols = gridCols;
        snapshotRows = gridRows;
        snapshotZoom = zoomCurrent;
        float zoomFactor = (float) Math.pow(2.0d, 23.0f - snapshotZoom);
        // The grid's top-left corner is stored in map-scaled units at the snapshot zoom, and
        // layoutTiles divides by the same factor to place the overlay later.
        snapshotX = (centerX - (viewWidth >> 1) + gridLeft) * zoomFactor;
        snapshotY = (centerY - (viewHeight >> 1) + gridTop) * zoomFactor;
        snapshotBaseSize = tileScreenSize;
    }

    public float getZoomCurrent() {
        return zoomCurrent;
    }

    /**
     * Both grid arrays are cleared under the monitor together with the provider's cache, so draw
     * never sees a half-cleared grid.
     */
    public void clearTiles() {
        synchronized (this) {
            if (tileProvider != null) {
                tileProvider.clear();
            }
            for (int i = 0; i < visibleTiles.length; i++) {
                visibleTiles[i] = null;
            }
            for (int i = 0; i < nextTiles.length; i++) {
                nextTiles[i] = null;
            }
        }
    }

    @Override
    public void run() {
        boolean anyTileRendered = false;
        long timeLastRepaint = 0;

        while (!stopped) {
            try {
                while (!stopped && hasPendingTiles()) {
                    Tile tile = currentTile();

                    if (tile != null) {
                        boolean needsRender = false;

                        // A tile is rendered when it is a filled kind-1 tile (flag 4), a kind
                        // other than 0 that has not loaded (no flag 1), or when it reports
                        // needsRender.
                        if (((tile.flags & 4) == 4 && tile.kind == 1) ||
                            ((tile.flags & 1) != 1 && tile.kind != 0) ||
                            tile.needsRender()) {

                            String debugInfo = "tile = " + tile.getBitmap() + " i =" + tile.tileX + " j =" + tile.tileY;
                            needsRender = Tile.render(tile) | false;
                            tile.dirty = false;
                        }

                        // While dissolving, fill the tile with a scaled part of its snapshot parent.
                        if (dissolveFading && tile.kind == 0 && (tile.flags & 4) != 4) {
                            Tile[] snapshotLayers = snapshotTiles;
                            // Parent coordinates come from shifting by the zoom gap: tile (13, 6)
                            // two levels below its parent maps to parent (3, 1) and sub-cell (1,
                            // 2), so with 256-px tiles it copies the 64 by 64 region at (64, 128)
                            // scaled four times; a gap of 8 or more is skipped.
                            int deltaZoom = tile.zoom - (int) snapshotZoom;

                            if (deltaZoom < 8) {
                                int parentI = tile.tileX >> deltaZoom;
                                int parentJ = tile.tileY >> deltaZoom;

                                if (snapshotLayers != null) {
                                    for (int k = snapshotLayers.length - 1; k >= 0; k--) {
                                        Tile snapTile = snapshotLayers[k];
                                        if (snapTile != null &&
                                            snapTile.tileX == parentI &&
                                            snapTile.tileY == parentJ) {

                                            // The parent is re-rendered first when this tile
                                            // carries layers and the parent has an overlay, so the
                                            // copied region includes it.
                                            if (tile.layerCount != 0 && snapTile.getOverlay() != null) {
                                                Tile.render(snapTile);
                                            }

                                            Bitmap snapBitmap = snapTile.getBitmap();
                                            if (snapBitmap != null && snapBitmap != emptyBitmap) {
                                                int tileSize = ((int) (Tile.getSizeTile() * Tile.getFactorScaleTile())) >> deltaZoom;
                                                int mask = (1 << deltaZoom) - 1;
                                                int srcX = (tile.tileX & mask) * tileSize;
                                                int srcY = (tile.tileY & mask) * tileSize;

                                                float scale = (float) Math.pow(2.0d, deltaZoom);
                                                scaleMatrix.setScale(scale, scale);

                                                Bitmap scaledBitmap = null;
                                                try {
                                                    scaledBitmap = Bitmap.createBitmap(
                                                        snapBitmap, srcX, srcY, tileSize, tileSize, scaleMatrix, true
                                                    );
                                                } catch (Exception e) {
                                                }

                                                // If the bitmap cannot be created, the tile is left
                                                // as it was and keeps its queued state.
                                                if (scaledBitmap != null) {
                                                    tile.setBitmap(scaledBitmap);
                                                    // Flag 4 with flag 1 cleared marks the tile as
                                                    // filled from the snapshot: layoutTiles counts it as
                                                    // covered, and processTile stops queueing it for
                                                    // fill.
                                                    tile.flags = (byte) ((snapTile.flags | 4) & ~1);
                                                    tile.clearLayers();
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        if (!dissolveFading) {
                            mapModel.isZooming();
                        }

                        anyTileRendered |= tile.renderLayers() | needsRender;

                        // Repaints are throttled to at most one every 250 ms while the queue is
                        // being drained.
                        if (anyTileRendered && System.currentTimeMillis() - timeLastRepaint > 250) {
                            timeLastRepaint = System.currentTimeMillis();
                            if (!mapModel.isZooming() && !mapModel.isDissolving()) {
                                repaint();
                            } else {
                                mapController.notifyRepaint();
                            }
                            anyTileRendered = false;
                        }
                    }

                    // The slot is freed only after processing, so enqueueTile's duplicate scan
                    // still sees the tile while it renders.
                    synchronized (queueLock) {
                        tileQueue[queueTail++] = null;
                        if (queueTail == tileQueue.length) {
                            queueTail = 0;
                        }
                    }
                }
            } catch (Throwable error) {
                // The failed tile's slot is cleared as on success, so it is not retried forever.
                synchronized (queueLock) {
                    tileQueue[queueTail++] = null;
                    if (queueTail == tileQueue.length) {
                        queueTail = 0;
                    }
                }
            }

            // The empty check and the wait both happen under queueLock, so a notify from
            // enqueueTile or stopThread cannot slip in between them; a last repaint is sent first
            // if anything was rendered since the previous one.
            synchronized (queueLock) {
                if (!hasPendingTiles() && !stopped) {
                    if (anyTileRendered) {
                        if (!mapModel.isZooming() && !mapModel.isDissolving()) {
                            repaint();
                        } else {
                            mapController.notifyRepaint();
                        }
                        timeLastRepaint = System.currentTimeMillis();
                        anyTileRendered = false;
                    }

                    try {
                        queueLock.wait();
                    } catch (Exception e) {
                    }
                }
            }
        }

        // After the loop ends, every array drops its tile references.
        if (snapshotTiles != null) {
            for (int k = 0; k < snapshotTiles.length; k++) {
                snapshotTiles[k] = null;
            }
        }

        for (int k = 0; k < visibleTiles.length; k++) {
            visibleTiles[k] = null;
        }

        for (int k = 0; k < nextTiles.length; k++) {
            nextTiles[k] = null;
        }

        for (int k = 0; k < tileQueue.length; k++) {
            tileQueue[k] = null;
        }
    }

    /**
     * Sizes are clamped to at least 1; the grid arrays are sized for the view diagonal so that a
     * rotated view still fits, and a 1080 by 1920 view gives a diagonal of 2203, so 2203 / 128 =
     * 17, plus 2 for the remainder rule, makes 20 rows and a 400-cell array.
     */
    public synchronized void setViewSize(int viewWidth, int viewHeight) {
        this.viewWidth = Math.max(viewWidth, 1);
        this.viewHeight = Math.max(viewHeight, 1);

        viewDiagonal = (int) Math.round(Math.sqrt(this.viewWidth * this.viewWidth + this.viewHeight * this.viewHeight));

        // Counts are in 128-px steps plus one, with one more for a remainder: 1080 gives 8 + 1 + 1
        // = 10.
        tilesAcross = (viewWidth >>> 7) + 1;
        if ((viewWidth & 127) > 0) {
            tilesAcross++;
        }

        tilesDown = (viewHeight >>> 7) + 1;
        if ((viewHeight & 127) > 0) {
            tilesDown++;
        }

        gridRows = (viewDiagonal >>> 7) + 1 + 1;
        if ((viewDiagonal & 127) > 0) {
            gridRows++;
        }

        gridCols = Math.max(tilesAcross, tilesDown);

        if (visibleTiles == null) {
            visibleTiles = new Tile[gridRows * gridRows];
        }

        nextTiles = new Tile[gridRows * gridRows];

        synchronized (queueLock) {
            // The queue holds four times the grid cell count; with 400 cells that is 1600, larger
            // than the starting 50, so the array is replaced and both indices reset under
            // queueLock.
            if ((gridRows * gridRows) << 2 > tileQueue.length) {
                tileQueue = new Tile[(gridRows * gridRows) << 2];
                queueHead = 0;
                queueTail = 0;
            }
        }

        sized = true;
        // layoutTiles runs under the monitor already held here, then the controller is asked to
        // repaint.
        layoutTiles();
        mapController.notifyRepaint();
    }

    /**
     * Both static placeholders are recycled before new ones are decoded and scaled to the tile
     * pixel size, night-converted when night mode is on, and the no-map bitmap is set on the
     * provider's noMapTile.
     */
    public synchronized void reloadPlaceholders() {
        Resources res = mapController.getContext().getResources();
        int tileSize = (int) (Tile.getSizeTile() * Tile.getFactorScaleTile());

        if (emptyBitmap != null) {
            emptyBitmap.recycle();
        }
        if (noMapBitmap != null) {
            noMapBitmap.recycle();
        }

        Bitmap rawEmpty = BitmapFactory.decodeResource(res, R.drawable.ymk_empty_image, Tile.bitmapOptions);
        emptyBitmap = Bitmap.createScaledBitmap(rawEmpty, tileSize, tileSize, true);

        Bitmap rawNoMap = BitmapFactory.decodeResource(res, R.drawable.ymk_no_map_image, Tile.bitmapOptions);
        noMapBitmap = Bitmap.createScaledBitmap(rawNoMap, tileSize, tileSize, true);

        if (mapController.isNightMode()) {
            emptyBitmap = Utils.toNightBitmap(emptyBitmap);
            noMapBitmap = Utils.toNightBitmap(noMapBitmap);
        }

        tileProvider.noMapTile.setBitmap(noMapBitmap);
    }

    /**
     * Call after the tile size or scale factor changes: the placeholders and the source rect that
     * draw uses are rebuilt at the new pixel size.
     */
    public void updateTileRect() {
        reloadPlaceholders();
        int tileSize = (int) (Tile.getSizeTile() * Tile.getFactorScaleTile());
        tileRect = new Rect(0, 0, tileSize, tileSize);
    }
}
