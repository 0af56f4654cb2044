package com.brinetec.i_m_going_home.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.yandex.yandexmapkit.overlay.OverlayItem;

/** The launcher opens the home screen; its target panel shows the target, speed and distance. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /** Opens the home screen from the launcher intent, as the phone does. */
    static ActivityController<DrawerActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Resolved through the package manager, so the test follows whatever the manifest marks as
        // launcher.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        intent.setComponent(app.getPackageManager().resolveActivity(intent, 0).getComponentInfo().getComponentName());
        // Fails if the manifest's launcher activity is not DrawerActivity.
        assertEquals(DrawerActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, resume and makes the window visible.
        return Robolectric.buildActivity(DrawerActivity.class, intent).setup();
    }

    /** Taps a drawer entry and lets the panel transaction run. */
    static View openPanel(DrawerActivity activity, int entry) {
        shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(entry);
        // The drawer click commits a fragment transaction that only runs once the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        // The container holds whichever panel was opened last.
        return activity.findViewById(R.id.container);
    }

    /** A GPS fix a second after the last one (the app asks for at most one a second). */
    static void fix(double lat, double lon, float speed, float accuracy) {
        // One second passes before each location so the app does not drop it as too soon after the
        // last.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(speed);
        location.setAccuracy(accuracy);
        // The elapsed-realtime stamp marks the location as current.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The panels refresh from a Timer thread posting to the UI thread: idle the looper until the text shows. */
    static void await(View panel, int id, String expected) throws InterruptedException {
        TextView text = (TextView) panel.findViewById(id);
        // Waits at most 250 × 20 ms = 5 s for the Timer thread to post the text.
        for (int i = 0; i < 250 && !text.getText().toString().equals(expected); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Asserting after the loop reports the last text seen when the wait runs out.
        assertEquals(expected, text.getText().toString());
    }

    @Test
    public void targetPanelShowsTargetSpeedAndDistanceAndCloses() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.brinetec.settings", Context.MODE_PRIVATE).edit()
                .putFloat("latitudeIN", 55.75f).putFloat("longitudeIN", 37.62f).putString("namedomIN", "Home").commit();
        // createNote takes title, longitude, latitude in that order: this point is at 55.7 N, 37.6
        // E.
        new NotesDbAdapter(RuntimeEnvironment.getApplication()).open().createNote("Shop", "37.6", "55.7");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<DrawerActivity> controller = launch();
        DrawerActivity activity = controller.get();

        // The map shows the saved point and the target.
        List<OverlayItem> markers = activity.mOverlay.getOverlayItems();
        // The saved point comes first, the target second.
        assertEquals(2, markers.size());
        assertEquals(55.7, markers.get(0).getGeoPoint().getLat(), 1e-9);
        assertEquals(37.6, markers.get(0).getGeoPoint().getLon(), 1e-9);
        // Looser than above because the target is stored as a float: 55.75f differs from 55.75 by
        // about 2e-6.
        assertEquals(55.75, markers.get(1).getGeoPoint().getLat(), 1e-5);
        assertEquals(37.62, markers.get(1).getGeoPoint().getLon(), 1e-5);

        View slide = activity.findViewById(R.id.slide_button);
        slide.performClick();
        // The drawer slides in as the window is drawn: let the animation time pass, then draw a frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View decor = activity.getWindow().getDecorView();
        // Drawing a frame is what lets DrawerLayout finish the slide and report the drawer open.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        String[] entries = activity.getResources().getStringArray(R.array.drawer_items);
        // Seven entries, each the string at the same index in R.array.drawer_items.
        assertEquals(7, drawer.getAdapter().getCount());
        for (int i = 0; i < entries.length; i++) assertEquals(entries[i], drawer.getAdapter().getItem(i));

        View panel = openPanel(activity, 0);
        // The slide button stays hidden while a panel is open and returns when it closes.
        assertEquals(View.GONE, slide.getVisibility());
        assertEquals("Waypoint: Home", ((TextView) panel.findViewById(R.id.text_connectoin_gps)).getText().toString());
        assertEquals("Latitude: 55.75", ((TextView) panel.findViewById(R.id.text_lat_dom)).getText().toString());
        assertEquals("Longitude: 37.62", ((TextView) panel.findViewById(R.id.text_lon_dom)).getText().toString());
        // Before any location the panel shows the placeholder instead of a distance.
        await(panel, R.id.text_rasstoyanie, "Distance to waypoint: Distance not calculated yet");

        // About 1.1 km north of the target, walking at 2.5 m/s.
        fix(55.76, 37.62, 2.5f, 5f);
        // 2.5 m/s × 3.6 = 9 km/h; the m/s figure shows 2 for 2.5.
        await(panel, R.id.text_speed, "Speed: 9 km/h (2 m/s)");
        // 0.01 degree of latitude north of the target comes out as 1113 m.
        await(panel, R.id.text_rasstoyanie, "Distance to waypoint: 1km 113m");

        // The app goes away and comes back: the panel refreshes again (its Timer restarts in onStart).
        controller.pause().stop();
        controller.restart().resume();
        fix(55.75, 37.62, 10f, 5f);
        await(panel, R.id.text_speed, "Speed: 36 km/h (10 m/s)");
        // A location on the target gives zero in both units.
        await(panel, R.id.text_rasstoyanie, "Distance to waypoint: 0km 0m");

        panel.findViewById(R.id.CloseFragmentButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, slide.getVisibility());
        // Closing removes the panel's views from the window.
        assertNull(activity.findViewById(R.id.text_speed));
    }
}
