/*
 * Drives the home screen's drawer panels with HomeScreenTest's helpers. launch() opens the
 * launcher activity, openPanel() taps a drawer entry, fix() feeds a GPS location, and await()
 * idles the main looper until a text appears. The GPS test first grants the location permission
 * the screen asks for at start. The points test seeds two rows, reads the list with names(), and
 * uses choose() to tap a point and pick an action by index. It then checks the effects in the
 * database, the target preferences, started services and sent intents.
 */
package com.brinetec.i_m_going_home.lite;

import static com.brinetec.i_m_going_home.lite.HomeScreenTest.await;
import static com.brinetec.i_m_going_home.lite.HomeScreenTest.fix;
import static com.brinetec.i_m_going_home.lite.HomeScreenTest.launch;
import static com.brinetec.i_m_going_home.lite.HomeScreenTest.openPanel;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The GPS panel, the points panel and its choices, the edit panel. */
@RunWith(RobolectricTestRunner.class)
public class PanelsTest {

    @Test
    public void gpsPanelShowsTheFix() throws Exception {
        // First start without location: the home screen asks, the user allows it.
        ActivityController<DrawerActivity> controller = launch();
        DrawerActivity activity = controller.get();
        // The shadow activity records the permission request made during launch. Its first entry
        // must be fine location.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        // The permission is granted in the shadow application before the callback, so any check
        // the activity makes afterwards also sees it granted.
        shadowOf(activity.getApplication()).grantPermissions(asked);
        activity.onRequestPermissionsResult(1, asked, new int[asked.length]); // all PERMISSION_GRANTED

        // Drawer entry 1 is the GPS panel. Entry 0 is the target panel in HomeScreenTest, and
        // entry 2 is the points panel below.
        View panel = openPanel(activity, 1);
        await(panel, R.id.text_connectoin_gps, "Searching for GPS signal");
        // The panel still refreshes after the app went away and came back.
        controller.pause().stop();
        controller.restart().resume();
        // Speed 0 and accuracy 5 m; the accuracy appears as "Accuracy: 5 m".
        fix(55.76, 37.62, 0f, 5f);
        await(panel, R.id.text_connectoin_gps, "GPS fix");
        await(panel, R.id.text_lat_dom, "Latitude: 55.76");
        await(panel, R.id.text_lon_dom, "Longitude: 37.62");
        await(panel, R.id.text_accurancy, "Accuracy: 5 m");
        // No target is stored, so there is no distance to show.
        assertEquals(activity.getString(R.string.Distance_not_calculated), activity.rasstoyanie);
        // Without a store app the install button tells the user so.
        shadowOf(activity.getApplication()).checkActivities(true);
        panel.findViewById(R.id.button_install_gps_test).performClick();
        assertEquals(activity.getString(R.string.no_app_store), ShadowToast.getTextOfLatestToast());
    }

    static String[] names(View panel) {
        ListAdapter adapter = ((ListView) panel.findViewById(android.R.id.list)).getAdapter();
        // A list with no adapter counts as empty instead of failing with a null pointer.
        String[] names = new String[adapter == null ? 0 : adapter.getCount()];
        for (int i = 0; i < names.length; i++) names[i] = (String) adapter.getItem(i);
        return names;
    }

    /** Taps a point in the list and picks an action from its dialog. */
    static void choose(View panel, int point, int action) {
        ListView list = (ListView) panel.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(point);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView actions = ((AlertDialog) dialog).getListView();
        // Checking the first entry's text confirms this is a point's action dialog before an
        // action is picked by its index.
        assertEquals("Go to this point", actions.getAdapter().getItem(0));
        shadowOf(actions).performItemClick(action);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog must close once an action runs.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pointsPanelListsSortsAndActsOnPoints() {
        NotesDbAdapter db = new NotesDbAdapter(RuntimeEnvironment.getApplication()).open();
        // Zeta's row id is kept so the row can be read back after the edit.
        long zeta = db.createNote("Zeta", "37.62", "55.75");
        db.createNote("alpha", "30.31", "59.94");
        DrawerActivity activity = launch().get();

        View panel = openPanel(activity, 2);
        // Before sorting, the list follows insertion order.
        assertArrayEquals(new String[] {"Zeta", "alpha"}, names(panel));
        panel.findViewById(R.id.checkBoxAlphabet).performClick();
        // "alpha" comes before "Zeta" even though 'a' (97) follows 'Z' (90) in plain code-point
        // order, so the alphabetical sort ignores case.
        assertArrayEquals(new String[] {"alpha", "Zeta"}, names(panel));
        panel.findViewById(R.id.CloseFragmentButton2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.slide_button).getVisibility());
        panel = openPanel(activity, 2);
        // The sort checkbox keeps its state when the panel is closed and opened again.
        assertTrue(((CheckBox) panel.findViewById(R.id.checkBoxAlphabet)).isChecked());
        assertArrayEquals(new String[] {"alpha", "Zeta"}, names(panel));

        // Go to: the point becomes the stored target and the guidance service starts.
        choose(panel, 0, 0);
        SharedPreferences target = activity.getSharedPreferences("com.brinetec.settings", Context.MODE_PRIVATE);
        assertEquals("alpha", target.getString("namedomIN", null));
        // A delta of 0 works because both sides are the float nearest to 59.94: the stored value
        // and the expected literal.
        assertEquals(59.94f, target.getFloat("latitudeIN", 0), 0);
        assertEquals(30.31f, target.getFloat("longitudeIN", 0), 0);
        assertEquals(ServisGoHome.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // Share: a chooser around a plain-text message with the point's coordinates.
        choose(panel, 1, 3);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Zeta", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The message text is also the assertion message, so a failure shows all of it. The link
        // puts latitude before longitude, the reverse of the database order.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("q=55.75,37.62"));

        // Edit: the edit panel shows the point; its save changes the stored row.
        choose(panel, 1, 1);
        View edit = activity.findViewById(R.id.container);
        // Edit, action 1, replaces the container's fragment with EditPointFragment; the old panel
        // view is no longer used.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EditPointFragment);
        EditText name = (EditText) edit.findViewById(R.id.edit_name);
        EditText lat = (EditText) edit.findViewById(R.id.edit_lat);
        assertEquals("Zeta", name.getText().toString());
        assertEquals("55.75", lat.getText().toString());
        assertEquals("37.62", ((EditText) edit.findViewById(R.id.edit_lon)).getText().toString());
        name.setText("Zed");
        lat.setText("55.8");
        edit.findViewById(R.id.button_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.slide_button).getVisibility());
        Cursor row = db.fetchNote(zeta);
        assertEquals("Zed", row.getString(1));
        // Longitude was not edited, so it keeps its stored string.
        assertEquals("37.62", row.getString(2));
        assertEquals("55.8", row.getString(3));
        row.close();

        // Delete: the point leaves the list; after the last one the list is empty.
        panel = openPanel(activity, 2);
        // Alphabetical order is still on, so the first delete removes "alpha" and leaves the
        // renamed "Zed". The second delete removes "Zed".
        choose(panel, 0, 2);
        assertArrayEquals(new String[] {"Zed"}, names(panel));
        choose(panel, 0, 2);
        assertArrayEquals(new String[0], names(panel));
        // The rows are gone from the database as well, not only from the list.
        assertEquals(0, db.fetchAllNotes().getCount());
        db.close();
    }
}
