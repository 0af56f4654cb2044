/*
 * Tests the points-and-compass screen against simulated hardware. phone() grants location and
 * storage permissions and registers an accelerometer and a magnetic sensor before each test.
 * open() seeds rows from title/longitude/latitude triples, builds the activity and idles the
 * looper so the list is filled. Location fixes come through the shadow LocationManager and sensor
 * readings through sense(). Results are read from list rows, arrow drawables, the database, toasts
 * and files under external storage. menu() and longPressDelete() reach actions through the options
 * menu and the long-press dialog, as a user would.
 */
package com.brinetec.i_m_going_home.lite;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The points and compass screen (Notepadv3), opened as the home screen's drawer opens it. */
@RunWith(RobolectricTestRunner.class)
public class PointsCompassTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * phone() adds sensors to this manager before each test, so getDefaultSensor in sense() and
     * the screen's own lookup both find them.
     */
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private ActivityController<Notepadv3> controller;
    private Notepadv3 screen;
    private ListView list;

    @Before
    public void phone() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, WRITE_EXTERNAL_STORAGE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    private void open(String... titleLonLat) {
        NotesDbAdapter db = new NotesDbAdapter(app).open();
        // Arguments are taken three at a time, so their count must be a multiple of three. With no
        // arguments, open() just starts the screen with an empty database.
        for (int i = 0; i < titleLonLat.length; i += 3) db.createNote(titleLonLat[i], titleLonLat[i + 1], titleLonLat[i + 2]);
        db.close();
        controller = Robolectric.buildActivity(Notepadv3.class, new Intent(app, Notepadv3.class)).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.list_point);
        shadowOf(getMainLooper()).idle();
    }

    private String row(int position, int viewId) {
        // getChildAt returns only rows that are laid out, so a child index equals a list position
        // only while all rows fit on screen. The compass test asks for a tall screen for this
        // reason.
        return ((TextView) list.getChildAt(position).findViewById(viewId)).getText().toString();
    }

    private int arrow(int position) {
        ImageView img = list.getChildAt(position).findViewById(R.id.img);
        // Arrows are compared by the drawable resource they were created from, not by their
        // pixels.
        return shadowOf(img.getDrawable()).getCreatedFromResId();
    }

    private List<String> stored() {
        NotesDbAdapter db = new NotesDbAdapter(app).open();
        Cursor c = db.fetchAllNotes();
        List<String> titles = new ArrayList<>();
        while (c.moveToNext()) titles.add(c.getString(1));
        db.close();
        return titles;
    }

    /** Delivers a reading as the SensorManager does: a changed accuracy first, then the event. */
    private void sense(int type, float... values) {
        // This returns the sensor phone() registered for the type.
        Sensor sensor = sensors.getDefaultSensor(type);
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(1).build();
        // hasListener limits the accuracy call to listeners registered for this sensor, so other
        // listeners do not get an accuracy change for it.
        for (SensorEventListener l : shadowOf(sensors).getListeners()) {
            if (shadowOf(sensors).hasListener(l, sensor)) l.onAccuracyChanged(sensor, event.accuracy);
        }
        shadowOf(sensors).sendSensorEventToListeners(event, sensor);
        shadowOf(getMainLooper()).idle();
    }

    private void longPressDelete(int position) {
        list.getChildAt(position).performLongClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The item is matched by its text before the click, so a reordered dialog fails here
        // instead of running a different action.
        assertEquals(screen.getString(R.string.menu_delete), menu.getAdapter().getItem(1).toString());
        menu.clickOnItem(1);
        shadowOf(getMainLooper()).idle();
    }

    private void menu(int title) {
        Menu menu = shadowOf(screen).getOptionsMenu();
        boolean chosen = false;
        for (int i = 0; i < menu.size(); i++) {
            // Items are found by title text. If no title matches, or the action is not handled,
            // chosen stays false and the assertion fails.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                chosen = menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            }
        }
        assertTrue(chosen);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void distanceAfterFixAndArrowsFromCompass() {
        open("East", "37.62", "55.75", "North", "37.6", "55.76", "South-southwest", "37.5935", "55.74");
        // Before any fix, each row shows the Distance_not_calculated text instead of a distance.
        assertEquals(screen.getString(R.string.Distance_not_calculated), row(0, R.id.txt_distance));

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.6);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        shadowOf(getMainLooper()).idle();
        assertEquals("East", row(0, R.id.txt_name));
        // The fix is 0.02° of longitude west of East at latitude 55.75: about 2224 m × cos 55.75°
        // ≈ 1.25 km, shown as whole kilometres and leftover metres. North is 0.01° of latitude
        // away, about 1113 m, giving "1km 113m".
        assertEquals("1km 255m", row(0, R.id.txt_distance));
        assertEquals("1km 113m", row(1, R.id.txt_distance));
        // Until a compass reading arrives, each row shows the plain arrow image.
        assertEquals(R.drawable.anry_tsel_blue, arrow(0));

        // Phone lying flat, its top towards the east: the point east is straight ahead, the one north to the left.
        sense(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
        sense(Sensor.TYPE_MAGNETIC_FIELD, -30f, 0f, -40f);
        assertEquals(R.drawable.d_nn, arrow(0));
        assertEquals(R.drawable.d_ww, arrow(1));
        // Turned to the north-west (300): the point at bearing -160 lies to the left, at 260 once wrapped twice.
        sense(Sensor.TYPE_MAGNETIC_FIELD, 26f, 15f, -40f);
        // Only the third row is checked after the turn.
        assertEquals(R.drawable.d_ww, arrow(2));

        controller.pause().stop().destroy(); // a closed screen no longer takes fixes
        // No location listeners remain once the screen is destroyed.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void sortSwitchesWithoutLocationPermission() {
        // Both location permissions are denied, so sorting must work without a fix.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        open("bridge", "37.6", "55.75", "Alley", "37.7", "55.8");
        screen.findViewById(R.id.rb_alphabet).performClick();
        shadowOf(getMainLooper()).idle();
        // "Alley" was inserted second but comes first once alphabetical order is picked.
        assertEquals("Alley", row(0, R.id.txt_name));
    }

    @Test
    public void longPressDeletesThePressedPointAndLastDeleteEmptiesList() {
        open("First", "37.6", "55.75", "Second", "37.7", "55.8");
        // Long-pressing position 1 must delete the second point, not the first, so the pressed row
        // decides which point is deleted.
        longPressDelete(1);
        assertEquals(Arrays.asList("First"), stored());
        assertEquals(1, list.getChildCount());
        assertEquals("First", row(0, R.id.txt_name));

        longPressDelete(0);
        assertEquals(0, stored().size());
        // After the last delete the list has no rows left.
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void importGpxCopiesBundledSampleAndStoresItsWaypoints() {
        open();
        // The paused executor holds the AsyncTask's background work until runAll, so the copy
        // happens at a known point in the test.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        menu(R.string.text_FROM_gpx);
        background.runAll(); // CopyFileTask copies the sample, then the file choice shows
        shadowOf(getMainLooper()).idle();
        // The bundled sample is copied to raus_gpx under external storage, and the file choice
        // lists only that file.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "raus_gpx/sample_points.gpx").isFile());
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[sample_points.gpx]", Arrays.toString(shadowOf(choice).getItems()));

        shadowOf(choice).clickOnItem(0);
        shadowOf(getMainLooper()).idle();
        // All four waypoints are stored, in the order the import wrote them.
        assertEquals(Arrays.asList("Town square", "Bus stop", "Bridge", "Park gate"), stored());
        // The toast text is compared exactly, including its double space.
        assertEquals("A successful import of 4  points", ShadowToast.getTextOfLatestToast());
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Town square", row(0, R.id.txt_name));
        // The latitude row starts with a space and keeps the imported value's six decimals.
        assertEquals(" Lat: 55.751244", row(0, R.id.txt_lat));
    }

    @Test
    public void backupThenRestoreBringsBackDeletedPoint() {
        open("Home", "37.6", "55.75");
        menu(R.string.bkbd);
        assertEquals("Backup Done Succesfully!", ShadowToast.getTextOfLatestToast());
        // A non-empty backup file must exist before the point is deleted.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "raus_backup/database_raus.backup").length() > 0);
        longPressDelete(0);
        assertEquals(0, stored().size());

        menu(R.string.rstr);
        assertEquals("Import Done Succesfully!", ShadowToast.getTextOfLatestToast());
        // Restoring from that file brings back the row deleted after the backup, and the list
        // shows it again.
        assertEquals(Arrays.asList("Home"), stored());
        assertEquals("Home", row(0, R.id.txt_name));
    }
}
