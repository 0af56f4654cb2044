/*
 * Checks the map screen by its drawn pixels and by the records it leaves behind. Saved points and
 * a stored target are seeded in the notes database and the "com.brinetec.settings" preferences
 * before start() builds the activity. pixel() turns a latitude/longitude into a screen point with
 * the activity's map controller, redraws the whole map and reads one pixel. tap() and the long
 * press send raw touch events at points projected the same way. The shadow application records
 * started and stopped services and activities, and the assertions read those records.
 */
package com.brinetec.i_m_going_home.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/** The map screen: markers, balloons with start/stop, long press to a new target, line on the first fix. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
    /**
     * Expected ARGB colours of the markers and the line. pixel() compares them exactly, so a
     * change to the marker images or the line colour must be copied here.
     */
    private static final int RED = 0xFFDC2828, GREEN = 0xFF28AA3C, BLUE = 0xFF0000FF;

    private final Application app = RuntimeEnvironment.getApplication();
    private MapMyLocationChangeActivity activity;
    private MapView map;

    @Test
    public void markersBalloonsLongPressAndLine() {
        // createNote takes title, then longitude, then latitude, so "Home" sits at latitude 55.70,
        // longitude 37.60, as the pixel checks below expect.
        NotesDbAdapter db = new NotesDbAdapter(app).open();
        db.createNote("Home", "37.60", "55.70");
        db.createNote("Shop", "37.70", "55.80");
        db.close();
        SharedPreferences target = app.getSharedPreferences("com.brinetec.settings", Context.MODE_PRIVATE);
        // The target, 55.70/37.70, matches neither saved point, so the green pixel there can come
        // only from the target marker.
        target.edit().putFloat("latitudeIN", 55.70f).putFloat("longitudeIN", 37.70f).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();

        // A red marker on each saved point, the green one on the target.
        assertEquals(RED, pixel(55.70, 37.60));
        assertEquals(RED, pixel(55.80, 37.70));
        assertEquals(GREEN, pixel(55.70, 37.70));

        // Tapping a marker shows its balloon; START stores that point as the target and starts guidance.
        tap(55.80, 37.70);
        assertEquals("{ Shop }", ((TextView) map.findViewById(R.id.balloon_textView)).getText().toString());
        map.findViewById(R.id.balloon_images_view1).performClick();
        // getNextStartedService takes the recorded start off the queue, so the assertNull further
        // down sees only starts made after this one.
        assertEquals(ServisGoHome.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(55.80f, target.getFloat("latitudeIN", 0), 1e-4);
        assertEquals(37.70f, target.getFloat("longitudeIN", 0), 1e-4);
        assertEquals("Shop", target.getString("namedomIN", null));
        // STOP on another marker's balloon only stops it.
        tap(55.70, 37.60);
        assertEquals("{ Home }", ((TextView) map.findViewById(R.id.balloon_textView)).getText().toString());
        // Without taking that earlier stop off the queue, the check below would return it and
        // would not prove that STOP itself stopped the service.
        shadowOf(app).getNextStoppedService(); // START stops the service before it starts it
        map.findViewById(R.id.balloon_images_view2).performClick();
        assertEquals(ServisGoHome.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        // STOP leaves the stored target as START set it.
        assertEquals("Shop", target.getString("namedomIN", null));

        // A long press stores the pressed place as the target and opens the point editor.
        ScreenPoint p = activity.mMapController.getScreenPoint(new GeoPoint(55.75, 37.65));
        // The long press is ACTION_DOWN, then the main looper is advanced past the long-press
        // timeout plus 100 ms so the pending long-press callback fires, then ACTION_UP arrives at
        // the same spot.
        long down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p.getX(), p.getY(), 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.getX(), p.getY(), 0));
        assertEquals(NoteEdit.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A tolerance of 0.002 degrees allows for the conversion of the pressed screen point back
        // to map coordinates.
        assertEquals(55.75f, target.getFloat("latitudeIN", 0), 0.002);
        assertEquals(37.65f, target.getFloat("longitudeIN", 0), 0.002);

        // The first fix draws a blue line from the target to it and lists the fix under the map.
        int rows = ((LinearLayout) activity.findViewById(R.id.view)).getChildCount();
        // 55.775/37.625 is midway between the long-press target (55.75, 37.65) and the coming fix
        // (55.80, 37.60), so it lies on the line. Checking it first shows the blue comes from the
        // fix.
        assertNotEquals(BLUE, pixel(55.775, 37.625));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.80);
        fix.setLongitude(37.60);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // One fix adds exactly one row to the list under the map.
        assertEquals(rows + 1, ((LinearLayout) activity.findViewById(R.id.view)).getChildCount());
        assertEquals(BLUE, pixel(55.775, 37.625));
    }

    @Test
    public void layerFollowsSetting() {
        // Each layer name is paired by index with the colour expected at the map's top-left pixel.
        String[] layers = {"scheme", "satellite", "people"};
        int[] backgrounds = {0xFFF2EFE9, 0xFF33402F, 0xFFE1E8F0};
        for (int i = 0; i < layers.length; i++) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("listKart", layers[i]).commit();
            // start() builds a new activity on each pass and replaces the activity and map fields,
            // so the preference just written is read when that activity is created.
            start();
            assertEquals(layers[i], backgrounds[i], draw().getPixel(0, 0));
        }
    }

    /**
     * Down and up come 50 ms apart at one point, well under the long-press timeout, so this is a
     * tap. The idle afterwards lets the tap handlers and the balloon run.
     */
    private void tap(double lat, double lon) {
        ScreenPoint p = activity.mMapController.getScreenPoint(new GeoPoint(lat, lon));
        long down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p.getX(), p.getY(), 0));
        map.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, p.getX(), p.getY(), 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start() {
        activity = Robolectric.buildActivity(MapMyLocationChangeActivity.class,
                new Intent(app, MapMyLocationChangeActivity.class)).setup().get();
        map = activity.findViewById(R.id.map);
    }

    private Bitmap draw() {
        Bitmap picture = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(picture));
        return picture;
    }

    /**
     * The projected point is rounded to the nearest pixel. Bitmap.getPixel throws if the point
     * falls outside the map's bitmap.
     */
    private int pixel(double lat, double lon) {
        ScreenPoint p = activity.mMapController.getScreenPoint(new GeoPoint(lat, lon));
        return draw().getPixel(Math.round(p.getX()), Math.round(p.getY()));
    }
}
