/*
 * Caches map tiles for a surface through one background worker thread. Callers hand tiles in with
 * queueTile (to store) or requestTile (to load); both add to queues guarded by queueLock and start
 * a worker if none runs. Each pass of run takes the queues under that lock, writes stored tiles to
 * the CacheDatabaseHelper, and fills load requests first from that store and otherwise from cache
 * files on disk. It then hands every load request back to the surface and waits on threadLock
 * until a notify arrives. reset and setActive clear queues and flags, and stopWorker ends the
 * worker either gently or by detaching it.
 */
package ru.yandex;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.map.TiledSurface;
import ru.yandex.yandexmapkit.utils.Utils;

/**
 * Tile cache engine. Stores tiles into the {@link CacheDatabaseHelper} and reads tiles from cache files.
 *
 * A background worker thread processes the queued tiles in batches.
 */
public final class TileCacheWriter implements Runnable
{
    /**
     * Storage mode: 1 selects the removable card at /sdcard/external_sd
     */
    public static int storageMode;
    /**
     * Request to erase the whole cache on the next worker pass
     */
    private boolean eraseRequested = false;

    /**
     * Set when the cache format version was changed
     */
    private boolean needsRefresh;
    /**
     * Backing store that tiles are written to and read from
     */
    private CacheDatabaseHelper store;
    /**
     * Context used for storage access
     */
    private Context context;

    /**
     * Current engine thread
     */
    private volatile Thread worker;

    /**
     * Guards starting the worker and the flush and wake flags; the worker waits on it between
     * passes, and every notifier sets a flag first, so a notify sent while the worker is busy is
     * not lost.
     */
    private final Object threadLock = new Object();
    /**
     * Forces the next pass to write every pending tile regardless of the count and time limits in
     * run.
     */
    private boolean flushRequested;
    /**
     * Makes the worker yield and loop again instead of waiting; cleared after each pass.
     */
    private boolean wakeRequested;
    /**
     * Shared queue for unprocessed STORE tiles. Disk writes are done in latter moment and batch manner.
     */
    private final ArrayList pendingTiles = new ArrayList();
    /**
     * Shared queue for unprocessed LOAD tiles. Lazy disk reads are done in latter moment and batch manner.
     */
    private final ArrayList deferredTiles = new ArrayList();

    /**
     * Guards both tile queues
     */
    private final Object queueLock = new Object();

    /**
     * Platform path separator, placed between hex path segments and directory names.
     */
    private final char separator;
    /**
     * While set, stopWorker detaches the worker even when not forced and marks the erase as failed
     * so eraseAll stops.
     */
    private boolean erasing;
    /**
     * base cache dir path
     */
    private String baseDir = "";
    /**
     * Used to pass erasing progress between threads.
     */
    private volatile int eraseProgress = 0;
    /**
     * Set when erasing failed; also aborts collecting files for erasing
     */
    private boolean eraseFailed = false;


    /**
     * Locale id used in cache directory names
     */
    private final String locale;


    /**
     * Indexes into the request array of the tiles that share one cache file; doubled in size when
     * a file holds this many tiles.
     */
    private int[] tileIndexes = new int[600];
    /**
     * Scratch space for the 10-byte file header and the 6-byte index entries read in loadTiles.
     */
    private byte[] buffer = new byte[6000];

    /**
     * Expected file header bytes; setVersion writes the version into this array at offset 4.
     */
    private static final byte[] magicHeader = new byte[]{0x59, 0x4E, 0x44, 0x58, 1, 0};
    /**
     * Computed once at class load from the header bytes and compared with the value read at offset
     * 0 of every cache file.
     */
    private static final int expectedMagic = Utils.a(magicHeader, 0);
    /**
     * Set by run to the length of the zoom 0 prefix minus two, so it points at the zoom digit;
     * path comparison in loadTiles only looks at characters after it.
     */
    private static int prefixLength;

    /**
     * Last value given to setActive; only a change triggers a restart.
     */
    private boolean active = false;
    /**
     * Buffer for building tile file paths
     */
    private final char[] pathBuffer = new char[300];
    /**
     * Cache directory prefix for each zoom level
     */
    private final char[][] zoomPaths = new char[23][];
    /**
     * Number of path levels per zoom, filled by reset; loadTiles derives one hex digit pair per
     * level from it.
     */
    private final int[] zoomDepths;
    /**
     * Maps a value 0..15 to its lowercase hex digit for path segments.
     */
    private static final char[] hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Version applied on reset when it is newer than the current one.
     */
    public static int requestedVersion = -1;

    /**
     * Version used to save in the cache files
     */
    private static int formatVersion = 1;

    /**
     * Receives loaded tiles and is asked to repaint; set through setSurface.
     */
    private TileProvider surface;
    /**
     * When set, the worker does not write the store tiles it took in that pass.
     */
    private volatile boolean paused;

    /**
     * Whether tiles are accepted for storing; cleared after a storage error
     */
    public volatile boolean enabled;

    /**
     * Set when the worker is detached or fails to start; requestTile then hands tiles back at
     * once, loadTiles does no work, and reset clears it.
     */
    public volatile boolean stopped;
    /**
     * Asks the worker to end after its current store step; loads are no longer taken from the
     * queue while it is set.
     */
    public volatile boolean finishing;

    public TileCacheWriter(Context context, String localeIn) {
        this.locale = localeIn == null ? "ru-RU" : localeIn;

        store = new CacheDatabaseHelper(context);
        worker = null;

        separator = File.separatorChar;
        // The context is assigned before initBaseDir so that, with no mounted external storage,
        // the app-private directory can be used.
        this.context = context;
        initBaseDir();

        // Uses the static storageMode as it is at construction time.
        setStorage(TileCacheWriter.storageMode);

        // Must be allocated before setContext, because setContext calls reset, which fills this
        // array.
        zoomDepths = new int[24];

        setContext(context);
    }

    /**
     * Recursively deletes whole directories tree
     *
     * @param path Path to directory or file
     */
    private void deleteRecursive(String path) {
        File parent = new File(path);
        if (parent.exists()) {
            // listFiles gives null for a plain file, so a file path is deleted directly; a
            // directory is emptied first because File.delete fails on a non-empty directory.
            File[] files = parent.listFiles();
            if (files != null && files.length != 0) {
                for (File child : files) {
                    deleteRecursive(child.getAbsolutePath());
                }
                parent.delete();
            } else {
                parent.delete();
            }
        }
    }

    /**
     * Recursively collects information about (and only) cache files in sub-tree
     *
     * @param path     Path to directory
     * @param resultIn List of files names to be filled
     * @param queryDetails query file length and modify time; when false, a failed erase stops collecting
     */
    private void collectFiles(String path, ArrayList resultIn, boolean queryDetails) {
        File file = new File(path);
        if (file.exists()) {
            File[] files = file.listFiles();
            // Only entries whose name has at most three characters and does not start with a dot
            // are taken, e.g. '1a' or '0f3' but not 'data' or '.a'; directories are walked and
            // each file is recorded with its parent path.
            for (File child : files) {
                // During an erase a failure stops the walk early; when details are queried the
                // walk goes on.
                if (!queryDetails && eraseFailed) {
                    return;
                }
                String name;
                if ((name = child.getName()).length() <= 3 && name.charAt(0) != '.') {
                    if (child.isDirectory()) {
                        collectFiles(child.getAbsolutePath(), resultIn, queryDetails);
                    } else {
                        if (queryDetails) {
                            child.length();
                        }
                        if (queryDetails) {
                            child.lastModified();
                        }

                        resultIn.add(new CacheFileEntry(path, name));
                    }
                }
            }
        }
    }

    /**
     * Makes sure the path ends and starts with File.separator and appends "yandexmaps".
     * Thus e.g. "sdcard" becomes "/sdcard/yandexmaps/".
     *
     * @param storage Path to external or internal storage root with trailing File.separator optionally present
     */
    private static String buildCacheRoot(String storage) {
        // Example: 'mnt' gets a trailing separator, then a leading one, giving '/mnt/', before the
        // fixed directory name and a final separator are appended. An empty string becomes a
        // single separator.
        if (storage.length() <= 0 || storage.charAt(storage.length() - 1) != File.separatorChar) {
            storage += File.separatorChar;
        }

        if (storage.length() <= 0 || storage.charAt(0) != File.separatorChar) {
            storage = File.separatorChar + storage;
        }

        storage += "yandexmaps" + File.separatorChar;
        return storage;
    }

    /**
     * Clears the tile's cache path and hands the tile back to the surface.
     *
     * @param tile Processed tile
     */
    private void releaseTile(Tile tile) {
        // The field is read once into a local so a concurrent setSurface cannot change it between
        // the null check and the call; without a surface the tile, q included, is left untouched.
        TileProvider surface = this.surface;
        if (surface != null) {
            // Exceptions from the surface are swallowed so the callers' release loops go on with
            // the remaining tiles.
            tile.q = null;
            try {
                surface.onTileLoaded(tile, true);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Reads a batch of tiles from the cache files.
     *
     * @param tileRequests tiles to read
     */
    private Tile[] loadTiles(Tile[] tileRequests) throws IOException {

        // Three phases: build each tile's file path and index offset, sort the requests by path
        // and offset, then open each distinct file once and read the data of all its tiles. The
        // same array is returned, also on early exits.
        if (tileRequests != null && tileRequests.length != 0 && !stopped) {
            for (int t = 0; t < tileRequests.length; t++) {
                Tile tile = tileRequests[t];

                // Prefixes come from zoomPaths, which run builds, so this method relies on run's
                // setup having happened.
                char[] prefix = zoomPaths[tile.zoom];
                System.arraycopy(prefix, 0, pathBuffer, 0, prefix.length);
                int length = prefix.length;
                int depth = zoomDepths[tile.zoom];
                // step is 16 to the power depth-1, because the shift count (depth-1)*4 is
                // evaluated before the shift.
                int step = 1 << (depth - 1) * 4;

                int ti = 0;
                int tj = 0;
                int qi = 0;
                int qj = 0;

                // Each level divides the remaining offset by step to pick a digit pair, then
                // narrows step by 16. Only levels before depth-3 become directories; the last pair
                // becomes the file name. At depth 4, level 0 gives a directory such as 'xy/' and
                // level 1 the file name pair.
                for (int level = 0; level < depth - 2; level++) {
                    ti = (tile.i - qi) / step;
                    tj = (tile.j - qj) / step;
                    qi += step * ti;
                    qj += step * tj;
                    step >>= 4;

                    if (level < depth - 3) {
                        pathBuffer[length++] = hexDigits[ti];
                        pathBuffer[length++] = hexDigits[tj];
                    }

                    if (level < depth - 3) {
                        pathBuffer[length++] = separator;
                    }
                }
                // The last pair starts the file name; at depth 1 or 2 no level runs and it is
                // '00'.
                pathBuffer[length++] = hexDigits[ti];
                pathBuffer[length++] = hexDigits[tj];
                // What is left addresses the tile inside that file. Example at depth 3 (zoom 8 to
                // 11, step 256): i=300 and j=5 give the pair '10' and remainders 44 and 5.
                int ri = tile.i - qi;
                int rj = tile.j - qj;
                // spread the bits of both remainders so they can be interleaved
                ri = (ri | ri << 8) & 16711935;
                ri = (ri | ri << 4) & 252645135;
                ri = (ri | ri << 2) & 858993459;
                rj = (rj | rj << 8) & 16711935;
                rj = (rj | rj << 4) & 252645135;
                rj = (rj | rj << 2) & 858993459;
                // The tile type modulo 16 is the file name's last character, so each type has its
                // own file; for type 2 the example file is named '102'.
                pathBuffer[length] = hexDigits[tile.type & 15];
                tile.q = String.valueOf(pathBuffer, 0, length + 1);
                // Bits of ri fill the even positions and bits of rj the odd ones, and the result
                // times 6 is the offset of the tile's 6-byte index entry. Example: 44 and 5
                // interleave to 1138, giving 6828.
                tile.o = ((ri | ri << 1) & 1431655765 | ((rj | rj << 1) & 1431655765) << 1) * 6;
            }

            // Insertion sort: requests with the same path end up next to each other ordered by
            // offset, others are ordered by path, so each file is opened once and its index is
            // read forward.
            for (int t = 0; t < tileRequests.length; t++) {
                for (int j = t; j > 0; j--) {
                    int prev = j - 1;
                    String prevPath = tileRequests[prev].q;
                    String curPath = tileRequests[j].q;
                    // paths are compared from the end down to the shared prefix
                    boolean sameFile = false;
                    if (prevPath.length() == curPath.length()) {
                        sameFile = true;
                        // Characters at or before prefixLength are not compared.
                        for (int c = prevPath.length() - 1; c > prefixLength; c--) {
                            if (prevPath.charAt(c) != curPath.charAt(c)) {
                                sameFile = false;
                                break;
                            }
                        }
                    }
                    if (sameFile
                            ? tileRequests[prev].o <= tileRequests[j].o
                            : tileRequests[prev].q.compareTo(tileRequests[j].q) <= 0) {
                        break;
                    }

                    Tile swap = tileRequests[j];
                    tileRequests[j] = tileRequests[prev];
                    tileRequests[prev] = swap;
                }
            }

            // A file is opened only when the path differs from the previous request, which relies
            // on the sort above; a missing file leaves its tiles unread.
            String lastPath = null;
            for (int i = 0; i < tileRequests.length; i++) {
                String path = tileRequests[i].q;
                if (!path.equals(lastPath)) {
                    File cacheFile = new File(tileRequests[i].q);
                    if (cacheFile.exists()) {
                        RandomAccessFile f = new RandomAccessFile(cacheFile, "r");
                        try {
                            long fileLength = f.length();
                            // Values read at offsets 0, 4 and 6 of the 10-byte header are compared
                            // with expectedMagic, used as version, and used as the base offset of
                            // the index.
                            f.readFully(buffer, 0, 10);
                            int fileMagic = Utils.a(buffer, 0);
                            int version = Utils.b(buffer, 4);
                            if (fileMagic == expectedMagic) {
                                // A file with a version other than 1 that is older than
                                // formatVersion lowers the static formatVersion and raises
                                // needsRefresh.
                                if (version != 1 && version < formatVersion) {
                                    setVersion(version, true);
                                }

                                int offset = Utils.a(buffer, 6);
                                int count = 0;

                                // Scans every request for this path whose e() is still null, so
                                // tiles that already have data are skipped.
                                for (int j = 0; j < tileRequests.length; ++j) {
                                    if (tileRequests[j].q.compareTo(path) == 0 && tileRequests[j].e() == null) {
                                        tileIndexes[count] = j;
                                        count++;
                                        // The array is grown before the next write, so count never
                                        // reaches its end.
                                        if (count >= tileIndexes.length) {
                                            int[] grown = new int[tileIndexes.length << 1];
                                            System.arraycopy(tileIndexes, 0, grown, 0, tileIndexes.length);
                                            tileIndexes = grown;
                                        }

                                        // With a negative base offset no index is read; the tile
                                        // gets n and p of zero and is skipped when data is read.
                                        if (offset < 0) {
                                            tileRequests[j].n = 0;
                                            tileRequests[j].p = 0;
                                            continue;
                                        }

                                        f.seek((long) tileRequests[j].o + offset);

                                        // A short read of an index entry closes the file and
                                        // returns at once; later tiles and files are not read.
                                        try {
                                            f.readFully(buffer, 0, 6);
                                        } catch (Exception e) {
                                            try {
                                                f.close();
                                            } catch (Exception ignored) {
                                            }
                                            return tileRequests;
                                        }

                                        int dataOffset = Utils.a(buffer, 0);
                                        int size = Utils.b(buffer, 4);
                                        // Entries at or before offset 0, with a negative size or
                                        // ending past the file are zeroed and later skipped; the
                                        // sum is taken as long so a large size cannot overflow.
                                        // Example: in a 5000-byte file, offset 4900 with size 200
                                        // fails since 5100 > 5000.
                                        if (dataOffset <= 0 || size < 0 || (long) dataOffset + size > fileLength) {
                                            dataOffset = 0;
                                            size = 0;
                                        }
                                        tileRequests[j].n = dataOffset;
                                        tileRequests[j].p = size;
                                    }
                                }

                                // order the tiles of this file by their data offset
                                for (int a = 0; a < count; ++a) {
                                    for (int j = a; j > 0; --j) {
                                        if (tileRequests[tileIndexes[j - 1]].n <= tileRequests[tileIndexes[j]].n) {
                                            break;
                                        }

                                        int index = tileIndexes[j];
                                        tileIndexes[j] = tileIndexes[j - 1];
                                        tileIndexes[j - 1] = index;
                                    }
                                }

                                for (int k = 0; k < count; ++k) {
                                    Tile tile;
                                    try {
                                        tile = tileRequests[tileIndexes[k]];
                                    } catch (Exception e) {
                                        String outMessage = "j = " + k + " tilesInCurrentFile.len = " + tileIndexes.length + " tileRequests.len " + tileRequests.length;

                                        try {
                                            outMessage = " tilesInCurrentFile[j] = " + tileIndexes[k];
                                        } catch (Exception ignored) {
                                        }
                                        continue;
                                    }

                                    // Only tiles with a positive data offset are read.
                                    if (tile.n > 0) {
                                        f.seek(tile.n);
                                        byte[] blob;

                                        // On out of memory the allocation is retried once after
                                        // two collection requests and a short pause; a second
                                        // failure goes to the Throwable handler below, which
                                        // closes the file.
                                        try {
                                            blob = new byte[tile.p + 38];
                                        } catch (OutOfMemoryError e) {
                                            System.gc();
                                            System.gc();

                                            try {
                                                Thread.sleep(250L);
                                            } catch (Exception ignored) {
                                            }

                                            blob = new byte[tile.p + 38];
                                        }

                                        // The blob gets a 38-byte header before the data: Tile.a
                                        // at offset 0, 1 at 4 and 6, sixteen zero bytes at 8,
                                        // formatVersion at 24, 0 at 26, 1 at 30 and the data size
                                        // at 34.
                                        int total = tile.p;
                                        Utils.a(Tile.a, blob, 0);
                                        Utils.b(1, blob, 4);
                                        Utils.b(1, blob, 6);
                                        System.arraycopy(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 0, blob, 8, 16);
                                        Utils.b(formatVersion, blob, 24);
                                        Utils.a(0, blob, 26);
                                        Utils.a(1, blob, 30);
                                        Utils.a(total, blob, 34);

                                        int lastRead;
                                        // Reads until the whole data size is in the blob; hitting
                                        // end of file first closes the file and returns, so this
                                        // tile gets no blob.
                                        for (int bytesRead = f.read(blob, 38, blob.length - 38); bytesRead + 38 < blob.length; bytesRead += lastRead) {
                                            lastRead = f.read(blob, bytesRead + 38, blob.length - bytesRead - 38);
                                            if (lastRead == -1) {
                                                try {
                                                    f.close();
                                                } catch (Exception ignored) {
                                                }

                                                return tileRequests;
                                            }
                                        }

                                        tile.a(blob);
                                    }
                                }
                            }
                        } catch (Throwable th) {
                            try {
                                f.close();
                            } catch (Exception ignored) {
                            }

                            throw th;
                        }

                        // The normal path also closes the file, ignoring close errors.
                        try {
                            f.close();
                        } catch (Exception ignored) {
                        }
                    }
                    lastPath = path;
                }
            }
        }
        return tileRequests;
    }

    /**
     * Starts the background thread in which cache I/O is performed, if it is not running.
     */
    private void startWorker() {
        // The null check is inside the lock, so only one caller starts a worker.
        synchronized (threadLock) {
            // The new thread runs this object's run method at minimum priority; the field is
            // cleared again only by run or stopWorker.
            if (worker == null) {
                worker = new Thread(this);
                worker.setPriority(Thread.MIN_PRIORITY);
                worker.start();
            }
        }
    }

    /**
     * Clears the cache files in the context directory and in the external storage location
     */
    private void eraseAll() {
        // The request is cleared first so one erase runs per request; after an earlier failure
        // every later call returns at once.
        eraseRequested = false;
        eraseProgress = 0;
        if (eraseFailed) return;

        ArrayList<CacheFileEntry> files;
        String storage;
        String path;
        int total;

        try {
            files = new ArrayList<CacheFileEntry>();
            storage = null;
            // Only the cache and locale-specific data/cache trees under the chosen external root
            // and under the app-private directory are gathered; progress is 0 while collecting and
            // 10 afterwards.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                if (storageMode == 1) {
                    storage = "/sdcard/external_sd";
                } else {
                    storage = Environment.getExternalStorageDirectory().getAbsolutePath();
                }

                storage = buildCacheRoot(storage);
                collectFiles(storage + "cache" + separator, files, false);
                collectFiles(storage + getCacheSubpath() + separator, files, false);
            }

            if (context != null) {
                String internal = buildCacheRoot(context.getDir("yandexmaps", Context.MODE_PRIVATE).getAbsolutePath());
                collectFiles(internal + "cache" + separator, files, false);
                collectFiles(internal + getCacheSubpath() + separator, files, false);
            }

            eraseProgress = 10;
            total = files.size();

            for (int i = 0; i < total; ++i) {
                CacheFileEntry entry = files.get(i);
                if (!eraseFailed) {
                    try {
                        File file = new File(entry.path + separator + entry.name);
                        if (!file.delete()) {
                            path = "eraseAllSynchro() failed to delete '" + entry.path + "'+'" + entry.name + "'";
                            eraseProgress = 100;
                            eraseFailed = true;
                        }
                    } catch (Exception e) {
                        path = "eraseAllSynchro() failed to delete '" + entry.path + "'+'" + entry.name + "' coz " + e;
                        eraseProgress = 100;
                        eraseFailed = true;
                    }

                    // Progress rises from 10 toward 100 with the share of deleted files. Example:
                    // with 50 files, after file 25 it is 25*90/50+10 = 55.
                    eraseProgress = i * 90 / total + 10;
                    continue;
                }
                // Reached only after a failure; the directory trees are then kept.
                return;
            }

            // After all files are gone, the emptied directory trees under the external root are
            // removed.
            path = new File(storage + "cache").getAbsolutePath();
            deleteRecursive(path);
            path = new File(storage + "data" + separator + "cache").getAbsolutePath();
            deleteRecursive(path);
            eraseProgress = 100;
            erasing = false;
        } catch (Throwable e) {
            eraseProgress = 100;
            eraseFailed = true;
        }
    }

    /**
     * Hands all queued LOAD tiles back to the surface.
     */
    private void releaseDeferred() {
        // queueLock keeps requestTile from changing the queue while it is being walked.
        synchronized (queueLock) {
            if (deferredTiles != null) {
                if (!deferredTiles.isEmpty()) {
                    // Tiles are handed back but stay queued; reset clears the queue afterwards.
                    for (int i = 0; i < deferredTiles.size(); i++) {
                        Tile tile = (Tile) deferredTiles.get(i);
                        releaseTile(tile);
                    }
                }
            }
        }
    }

    /**
     * @return Sub-path under cache location, to navigate to required cache files
     */
    private String getCacheSubpath() {
        // Example: locale ru-RU gives data/cache/ru-RU/200 when Tile.j() is true, else
        // data/cache/ru-RU/100.
        return "data/cache/" + locale + "/" + (Tile.j() ? "200" : "100");
    }

    /**
     * @return Absolute cache location path
     */
    public String getCacheDir() {
        // baseDir is resolved lazily while it is still empty.
        if (baseDir == null || baseDir.equals("")) {
            initBaseDir();
        }
        return baseDir + getCacheSubpath();
    }

    /**
     * Asks the worker to finish, or detaches it right away.
     *
     * @param force detach the worker instead of letting it finish
     * @return worker thread or null if worker is finished already
     */
    public Thread stopWorker(boolean force) {
        Thread thread;
        synchronized (threadLock) {
            // The thread is captured before the field may be cleared, so a caller can join it even
            // after a forced stop.
            thread = worker;

            eraseRequested = false;
            // A gentle stop lets the worker finish its current store step; a forced stop or a
            // running erase detaches it, and run's loop ends because the field no longer names
            // that thread.
            if (!force && !erasing) {
                finishing = true;
            } else {
                worker = null;
                stopped = true;
            }

            // Setting eraseFailed makes the file walk and the delete loop in eraseAll stop.
            if (erasing) {
                erasing = false;
                eraseFailed = true;
            }

            // Wakes a worker waiting in run so it sees the new flags.
            threadLock.notifyAll();
        }

        return thread;
    }

    /**
     * Selects the cache storage.
     *
     * @param mode Target storage mode: 1 - external-removable
     */
    public void setStorage(int mode) {
        String cacheDir;
        // Only modes 0 and 1 lead to checkStorage; mode 1 first creates the data directory on the
        // removable card if it is absent. Other modes do nothing.
        switch (mode) {
            case 0:
                cacheDir = "/tmp/cache/" + locale + "/" + (Tile.j() ? "200" : "100");
                break;
            case 1:
                File file = new File("/sdcard/external_sd/yandexmaps/data/");
                if (!file.exists()) {
                    file.mkdirs();
                }

                cacheDir = "/removable/cache/" + locale + "/" + (Tile.j() ? "200" : "100");
                break;
            default:
                cacheDir = null;
        }

        if (cacheDir != null) {
            checkStorage();
        }
    }

    /**
     * Explicitly sets cache files version applied on save.
     *
     * @param version
     * @param lazySetup marks that the version was changed
     */
    public void setVersion(int version, boolean lazySetup) {
        // formatVersion is static, so the change applies to every instance and to the blob headers
        // built in loadTiles.
        formatVersion = version;
        Utils.b(version, magicHeader, 4);
        // needsRefresh can only be raised here; reset clears it.
        needsRefresh |= lazySetup;
    }

    public void setContext(Context context) {
        // reset clears both queues, so tiles queued before this call are dropped or handed back.
        this.context = context;
        reset();
    }

    public void setSurface(TileProvider surface) {
        this.surface = surface;
    }

    /* Single STORE tile entry descriptor */
    public void storeTile(Tile tile) {
        String message = tile + " " + tile.i() + " " + tile.p;
        // Writes synchronously on the calling thread; the worker calls this for each tile taken
        // from the store queue.
        store.writeEntry(tile.i(), tile.e());
    }

    /**
     * Adds an unprocessed tile to a cache store operation.
     *
     * @param tile Tile to be stored
     */
    public void queueTile(Tile tile, TileProvider srv) {

        // Tiles are accepted only when no API key is needed or the controller has one; srv is only
        // touched when a key is required.
        if (!ApiKeyPolicy.isRequired() || srv.getMapController().getApiKey() != null) {
            if (tile.e() != null) {
                // The data must have between 8 and 65535 bytes.
                if (tile.e().length >= 8) {
                    if (tile.e().length < 65536) {
                        int ti = tile.i;
                        int tj = tile.j;
                        int tzoom = tile.zoom;
                        // Coordinates must be non-negative and below 2<<zoom, e.g. under 16 at
                        // zoom 3, and zoom below 24.
                        boolean validCoords = ti >= 0 && tj >= 0 && tzoom >= 0 && tzoom < 24 && ti < (2 << tzoom) && tj < (2 << tzoom);
                        if (validCoords && enabled) {
                            Bitmap test = null;
                            try {
                                // A failing g() counts as null; the tile is still queued if its
                                // flag e is set.
                                test = tile.g();
                            } catch (Throwable ignore) {
                            }
                            if (test != null || tile.e) {
                                synchronized (queueLock) {
                                    pendingTiles.add(tile);
                                }
                                // This only starts a worker when none runs; a waiting worker is
                                // not notified, so the stores wait for the next wakeWorker,
                                // requestFlush or pass.
                                startWorker();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the data of an array of tiles synchronously from the store.
     *
     * @param tiles
     */
    public void loadTileData(Tile[] tiles) {
        // Runs on the caller's thread; each tile's a() is called with whatever readEntry returns
        // for its i() key.
        for (int i = 0; i < tiles.length; ++i) {
            Tile tile = tiles[i];
            tile.a(store.readEntry(tile.i()));
        }
    }

    public char getSeparator() {
        return separator;
    }


    /**
     * Adds tile to LOAD queue
     *
     * @param tile Tile to load
     * @param srv  Surface the tile belongs to
     */
    public void requestTile(Tile tile, TileProvider srv) {

        // When stopped, or a key is needed and missing, the tile is handed back at once without
        // loading.
        if (!stopped && (!ApiKeyPolicy.isRequired() || srv.getMapController().getApiKey() != null)) {

            synchronized (queueLock) {
                for (int i = 0; i < deferredTiles.size(); i++) {
                    Tile tempTile = (Tile) deferredTiles.get(i);
                    // A tile matching a queued one in i, j, zoom and type is dropped: it is
                    // neither queued nor handed back.
                    if (tempTile.i == tile.i && tempTile.j == tile.j && tempTile.zoom == tile.zoom && tempTile.type == tile.type) {
                        return;
                    }
                }

                deferredTiles.add(tile);
            }
            // Like queueTile, this does not notify a worker that is already waiting.
            startWorker();
        } else {
            releaseTile(tile);
            return;
        }
    }

    /*
     * On a change of the flag stops the worker and resets storage and queues.
     */
    public void setActive(boolean newActive) {
        if (active != newActive) {
            active = newActive;
            // The forced stop detaches the old thread; reset then clears stopped, so the next
            // queued tile starts a new worker while the old one leaves its loop.
            stopWorker(true);
            setStorage(storageMode);
            reset();
        }
    }

    /**
     * Prepares queues and states before turning on caching thread.
     */
    public void reset() {
        // Clearing stopped lets requestTile accept tiles again and the next queue call start a
        // worker.
        enabled = true;
        stopped = false;
        flushRequested = false;
        wakeRequested = false;

        synchronized (queueLock) {
            pendingTiles.clear();
            // Queued loads are handed back before they are dropped, so no surface waits for them.
            releaseDeferred();
            deferredTiles.clear();
        }

        // Depth for zoom i counts the powers of 256 below 4^(i+1): zooms 0-3 give 1, 4-7 give 2,
        // up to 6 at zooms 20-23. Example at zoom 4: the bound is 1024, powers 1 and 256 lie below
        // it, so depth is 2.
        for (int i = 0; i < 24; ++i) {
            long bound = 4L << (i << 1);
            int depth = 0;

            for (long l = 1; l < bound; l <<= 8) {
                ++depth;
            }

            zoomDepths[i] = depth;
        }

        finishing = false;
        needsRefresh = false;
        // A pending requestedVersion applies only when it is newer than the static formatVersion.
        int requested = requestedVersion;
        if (requested > formatVersion) {
            setVersion(requested, true);
        }

    }

    /**
     * Resolves BaseDir path to internal or external shared storage (sdcard)
     */
    public void initBaseDir() {
        // Chooses the external root (the fixed card path in mode 1) when external storage is
        // mounted, else the app-private directory, else './'. baseDir is set only while empty, so
        // later calls and storage changes do not move it.
        synchronized (this) {
            File storage = null;
            String path = null;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                if (storageMode == 1) {
                    path = "/sdcard/external_sd";
                } else {
                    storage = Environment.getExternalStorageDirectory();
                    path = storage.getAbsolutePath();
                }
            } else if (context != null) {
                storage = context.getDir("yandexmaps", Context.MODE_PRIVATE);
                path = storage.getAbsolutePath();
            }

            if (path == null) {
                path = "./";
            }

            path = buildCacheRoot(path);

            if (baseDir.equals("")) {
                baseDir = path;
            }

        }
    }

    /**
     * Signals worker to commit all its queues if any.
     */
    public void requestFlush() {
        synchronized (threadLock) {
            // Both flags are set so a worker mid-pass loops again instead of waiting, and that
            // pass writes every pending tile.
            flushRequested = true;
            wakeRequested = true;
            threadLock.notifyAll();
        }
    }

    public void wakeWorker() {
        synchronized (threadLock) {
            // The flag covers a worker that is not waiting yet, which otherwise would miss this
            // notify.
            wakeRequested = true;
            threadLock.notifyAll();
        }
    }

    public void checkStorage() {
        hasStoragePermission();
    }

    /**
     * The result is not used by checkStorage.
     */
    public boolean hasStoragePermission() {
        // Needs a non-null context.
        return context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Main routine of caching background thread.
     * Waits while idle, otherwise stores and loads the queued tiles.
     */
    @Override
    public void run() {

        long lastDisk;
        try {
            // Setup runs on the worker thread: it resolves baseDir and builds one path prefix per
            // zoom 0 to 22, e.g. base plus 'cache/7/'.
            initBaseDir();

            for (int i = 0; i < zoomPaths.length; ++i) {
                zoomPaths[i] = (baseDir + "cache" + separator + i + separator).toCharArray();
            }

            TileCacheWriter.prefixLength = zoomPaths[0].length - 2;
            flushRequested = false;
            enabled = true;
        } catch (Throwable e) {
            // If setup fails the worker gives up: queued stores are dropped, the context is
            // released, stopped blocks new loads and queued loads are handed back.
            if (pendingTiles != null) {
                pendingTiles.clear();
            }

            worker = null;
            context = null;
            stopped = true;
            releaseDeferred();
            return;
        }
        // lastDisk holds the time of the last store write and drives the 15-second rule below.
        lastDisk = System.currentTimeMillis();

        // A worker that has been replaced by a newer one leaves the loop.
        while (worker == Thread.currentThread() && !stopped) {
            Tile[] storeTiles;
            Tile[] loadRequests;
            int i1;
            synchronized (queueLock) {
                // Stores are written when loads wait and at least 10 stores are pending, when no
                // loads wait, stores are pending and more than 15 s passed since the last write,
                // or on a flush request. Example: 3 pending stores with no loads wait 15 s unless
                // flushed.
                i1 = deferredTiles.isEmpty() ? (pendingTiles.size() <= 0 || System.currentTimeMillis() - lastDisk <= 15000L ? 0 : 1) : (pendingTiles.size() < 10 ? 0 : 1);
                if (i1 == 0 && !flushRequested) {
                    storeTiles = null;
                } else {
                    flushRequested = false;
                    storeTiles = new Tile[pendingTiles.size()];
                    pendingTiles.toArray(storeTiles);
                    pendingTiles.clear();
                }

                int size;
                // Once finishing is set, loads stay queued and are handed back by releaseDeferred
                // when the loop ends.
                if (!finishing && (size = deferredTiles.size()) > 0) {
                    loadRequests = new Tile[size];
                    deferredTiles.toArray(loadRequests);
                    deferredTiles.clear();
                } else {
                    loadRequests = null;
                }
            }

            // I/O happens outside queueLock so callers can keep queueing; a failure clears
            // enabled, which makes queueTile refuse further tiles.
            if (!paused && storeTiles != null && storeTiles.length > 0) {
                i1 = 0;
                try {
                    for (; i1 < storeTiles.length; i1++) {
                        storeTile(storeTiles[i1]);
                    }
                } catch (Exception | Error e) {
                    enabled = false;
                }
                lastDisk = System.currentTimeMillis();
            }

            // A gentle stop ends after this pass's store step.
            if (finishing) {
                break;
            }

            // Each request is first filled from the store; those with data get u=false and a()
            // with that data; TileLayer instances without data are skipped; the rest get u=true
            // and are read from cache files if their coordinates are non-negative, else they
            // receive TiledSurface.c.
            if (loadRequests != null) {
                try {
                    loadTileData(loadRequests);
                    ArrayList<Tile> loadDiskTiles = new ArrayList<Tile>(loadRequests.length);

                    for (int k = 0; k < loadRequests.length; ++k) {
                        if (loadRequests[k].e() != null && loadRequests[k].e().length != 0) {
                            loadRequests[k].u = false;
                            loadRequests[k].a(loadRequests[k].e());
                        } else if (loadRequests[k] instanceof TileLayer) {
                            continue;
                        } else {
                            loadRequests[k].u = true;
                            if (loadRequests[k].i >= 0 && loadRequests[k].j >= 0) {
                                loadDiskTiles.add(loadRequests[k]);
                            } else {
                                loadRequests[k].a(TiledSurface.c);
                            }
                        }
                    }

                    if (loadDiskTiles.size() > 0) {
                        loadTiles(loadDiskTiles.toArray(new Tile[0]));
                    }
                } catch (Exception e) {
                    // An Exception clears enabled; an Error is ignored and the tiles are still
                    // handed back.
                    enabled = false;
                } catch (Error e) {

                }

                // Every request, filled or not, is handed back in reverse order, then a repaint is
                // requested; surface must have been set through setSurface, as this call does not
                // check it.
                i1 = loadRequests.length - 1;

                while (i1 >= 0) {
                    releaseTile(loadRequests[i1]);
                    --i1;
                }

                surface.getMapController().notifyRepaint();
            }

            // An erase runs on this thread between passes, and storage is reselected afterwards.
            if (eraseRequested && !finishing) {
                eraseAll();
                setStorage(storageMode);
            }

            if (!stopped && !finishing) {
                synchronized (threadLock) {
                    // A pending wake or erase skips the wait; otherwise the thread sleeps until a
                    // notify on threadLock.
                    if (wakeRequested || eraseRequested) {
                        Thread.yield();
                    } else {
                        try {
                            threadLock.wait();
                        } catch (InterruptedException ignored) {
                        }
                    }

                    // Cleared after the wait, so a wake arriving during the next pass keeps the
                    // thread from sleeping.
                    wakeRequested = false;
                }
            }
        }

        // Stores still queued are dropped on exit without being written.
        if (pendingTiles != null) {
            pendingTiles.clear();
        }

        // Only the current worker clears the field, so a replaced one does not halt its successor.
        if (worker == Thread.currentThread()) {
            worker = null;
            stopped = true;
        }
        // Queued loads are handed back so no surface keeps waiting; they stay in the queue until
        // reset.
        finishing = false;
        releaseDeferred();
    }

}
