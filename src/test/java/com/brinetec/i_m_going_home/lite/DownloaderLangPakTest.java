package com.brinetec.i_m_going_home.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Voice packs: opened from the home screen's drawer, a button downloads its zip into
 * raus_wav/langpak.zip on external storage and unpacks its WAV files there. The packs' host does
 * not exist here, so https://langpacks.example/... is routed to a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloaderLangPakTest {

    private static final String PACK_HOST = "langpacks.example";
    /** Port of the test's server; a system property, so a handler set from another sandbox sees it. */
    private static final String PORT_PROPERTY = "langpacks.test.port";
    /**
     * Both start with RIFF, like WAV data, and differ in length and content, so a swapped or
     * truncated file fails.
     */
    private static final byte[] LEFT = {'R', 'I', 'F', 'F', 1, 2, 3};
    private static final byte[] RIGHT = {'R', 'I', 'F', 'F', 4, 5, 6, 7};

    private HttpServer server;
    private PausedExecutorService background = new PausedExecutorService();
    /**
     * Written on the server's thread and read on the test thread.
     */
    private volatile String served;
    /** The pack served, built once: a zip's entries carry the time they were written. */
    private byte[] pack;

    @Before
    public void setUp() throws Exception {
        routePackHostToLoopback();
        pack = zip();
        // Port 0 lets the system pick a free port. The actual port is published below, after
        // start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            served = exchange.getRequestURI().toString();
            byte[] body = exchange.getRequestURI().getPath().equals("/english.zip") ? pack : new byte[0];
            // A length of -1 sends the 404 with no body, and writing the empty array then adds
            // nothing.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty(PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
        // Holds the AsyncTask's background work until finishDownload runs it.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        // Cleared so that a later test never routes to a stopped server's port.
        System.clearProperty(PORT_PROPERTY);
        background.shutdownNow();
    }

    @Test
    public void buttonDownloadsPackAndUnpacksItsClips() throws Exception {
        DownloaderLangPak activity = openFromDrawer();
        File folder = new File(Environment.getExternalStorageDirectory(), "raus_wav");

        activity.findViewById(R.id.startBtn).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());

        finishDownload();
        // The query reaches the server because the routing keeps the URL's whole file part.
        assertEquals("/english.zip?dl=1", served);
        assertArrayEquals(pack, Files.readAllBytes(new File(folder, "langpak.zip").toPath()));
        assertArrayEquals(LEFT, Files.readAllBytes(new File(folder, "left.wav").toPath()));
        assertArrayEquals(RIGHT, Files.readAllBytes(new File(folder, "right.wav").toPath()));
        assertFalse(new File(folder.getParentFile(), "outside.wav").exists());
        assertEquals(100, ((ProgressDialog) progress).getProgress());
        assertFalse(progress.isShowing());
        // A successful download shows no toast.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void failedDownloadWritesNothingAndClosesDialog() throws Exception {
        DownloaderLangPak activity = openFromDrawer();
        File folder = new File(Environment.getExternalStorageDirectory(), "raus_wav");

        // The server has no such pack: it answers 404.
        activity.findViewById(R.id.startBtnRus).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        finishDownload();
        assertEquals("/russian.zip?dl=1", served);
        // folder.list() is null when the folder is missing, which would throw here, so the folder
        // must exist and be empty after a failure.
        assertEquals(Arrays.asList(), Arrays.asList(folder.list()));
        assertFalse(progress.isShowing());
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());

        // The server is gone: the connection is refused.
        server.stop(0);
        server = null;
        activity.findViewById(R.id.startBtnFra).performClick();
        progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        finishDownload();
        assertEquals(Arrays.asList(), Arrays.asList(folder.list()));
        assertFalse(progress.isShowing());
        // One toast for each failed download.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    /** Taps "Voice packs" in the home screen's drawer and starts the screen it asks for. */
    private DownloaderLangPak openFromDrawer() {
        // setup() takes the activity through onResume, as a user would first see it.
        DrawerActivity home = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        home.findViewById(R.id.slide_button).performClick();
        // Lets the drawer finish opening before an item is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        // indexOf gives -1 if drawer_items has no "Voice packs" entry in the test's locale.
        int position = Arrays.asList(home.getResources().getStringArray(R.array.drawer_items)).indexOf("Voice packs");
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        // The launch is only recorded, so the screen is built here from the recorded intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DownloaderLangPak.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(DownloaderLangPak.class, started).setup().get();
    }

    /** Runs the task's background part, then its progress and result posts on the main thread. */
    private void finishDownload() {
        // Exactly one task must be queued, since each click starts one.
        assertEquals(1, background.runAll());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] zip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("left.wav"));
            zip.write(LEFT);
            zip.putNextEntry(new ZipEntry("right.wav"));
            zip.write(RIGHT);
            // An entry naming a place outside the folder is skipped.
            zip.putNextEntry(new ZipEntry("../outside.wav"));
            zip.write(LEFT);
        }
        return bytes.toByteArray();
    }

    /**
     * Once per JVM (the factory can be set only once, and outlives this sandbox): https URLs of the
     * packs' host open http://127.0.0.1:port/same/path; every other URL opens as it would anyway.
     */
    private static void routePackHostToLoopback() throws IOException {
        if (System.getProperty("langpacks.test.routed") != null) return;
        // Created before the factory is installed, so this URL holds the JDK's own https handler.
        final URL plainHttps = new URL("https://localhost/");
        // Returning null for other protocols leaves them to their default handlers.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (!PACK_HOST.equals(u.getHost())) {
                    // Same protocol as the context: the new URL takes the JDK's own https handler.
                    return new URL(plainHttps, u.toExternalForm()).openConnection();
                }
                return new URL("http", "127.0.0.1", Integer.parseInt(System.getProperty(PORT_PROPERTY)),
                        u.getFile()).openConnection();
            }
        });
        // Marks the whole JVM; a static flag would start fresh in each sandbox's copy of this
        // class.
        System.setProperty("langpacks.test.routed", "true");
    }
}
