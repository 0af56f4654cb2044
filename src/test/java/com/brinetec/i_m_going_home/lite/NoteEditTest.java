/*
 * Drives the point editor through its buttons and checks the results in the notes database, the
 * shared target preferences and the intents the shadows record. stored() reads every row back as a
 * "title lon lat" string. fillAndPress() types into the three fields, clicks a button, requires
 * the activity to be finishing with RESULT_OK, and then runs pause, stop and destroy. Any write
 * made while leaving is therefore in place before stored() is read. One test enters the editor
 * through the points screen's dialog to check that an existing row is updated and not duplicated.
 */
package com.brinetec.i_m_going_home.lite;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The point editor (NoteEdit): new point, save and go, and editing a point chosen on the points screen. */
@RunWith(RobolectricTestRunner.class)
public class NoteEditTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private List<String> stored() {
        NotesDbAdapter db = new NotesDbAdapter(app).open();
        Cursor c = db.fetchAllNotes();
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) rows.add(c.getString(1) + " " + c.getString(2) + " " + c.getString(3));
        db.close();
        return rows;
    }

    /** Types into the fields, presses the button and lets the activity leave as Android would after finish(). */
    private NoteEdit fillAndPress(ActivityController<NoteEdit> editor, String title, String lon, String lat, int button) {
        NoteEdit edit = editor.get();
        ((EditText) edit.findViewById(R.id.title)).setText(title);
        ((EditText) edit.findViewById(R.id.lonedit)).setText(lon);
        ((EditText) edit.findViewById(R.id.latedit)).setText(lat);
        edit.findViewById(button).performClick();
        // Both checks run right after the click and before the lifecycle calls, so they test the
        // button's own effect.
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // Running the lifecycle here means the assertions after fillAndPress also see anything
        // written while the editor leaves, not only what the button wrote.
        editor.pause().stop().destroy();
        return edit;
    }

    @Test
    public void confirmSavesNewPointAndReturnsHome() {
        ActivityController<NoteEdit> editor = Robolectric.buildActivity(NoteEdit.class, new Intent(app, NoteEdit.class)).setup();
        // A new editor starts with the nulldomm string as its title.
        assertEquals(app.getString(R.string.nulldomm), ((EditText) editor.get().findViewById(R.id.title)).getText().toString());
        NoteEdit edit = fillAndPress(editor, "Well", "37.5", "55.25", R.id.confirm);

        assertEquals(Arrays.asList("Well 37.5 55.25"), stored());
        Intent home = shadowOf(edit).getNextStartedActivity();
        assertEquals(DrawerActivity.class.getName(), home.getComponent().getClassName());
        // The flag is tested with a mask, so other flags on the intent do not affect the check.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void saveGoStoresTargetAndStartsGuidance() {
        ActivityController<NoteEdit> editor = Robolectric.buildActivity(NoteEdit.class, new Intent(app, NoteEdit.class)).setup();
        fillAndPress(editor, "Camp", "30.5", "60.125", R.id.saveGo);

        assertEquals(Arrays.asList("Camp 30.5 60.125"), stored()); // saved once, though saved again on leaving
        SharedPreferences target = app.getSharedPreferences("com.brinetec.settings", Application.MODE_PRIVATE);
        // A delta of zero works because 60.125 and 30.5 are exact binary fractions, so the stored
        // floats must match exactly.
        assertEquals(60.125f, target.getFloat("latitudeIN", 0), 0f);
        assertEquals(30.5f, target.getFloat("longitudeIN", 0), 0f);
        assertEquals("Camp", target.getString("namedomIN", null));
        assertEquals(ServisGoHome.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void pauseKeepsEditorInFrontAndBadCoordinatesSaveNothing() {
        ActivityController<NoteEdit> editor = Robolectric.buildActivity(NoteEdit.class, new Intent(app, NoteEdit.class)).setup();
        NoteEdit edit = editor.get();
        editor.pause().resume(); // an incoming call: the point is kept, the editor stays in front
        assertNull(shadowOf(edit).getNextStartedActivity());
        // A pause alone stores the untouched new point with its default title and 0.0 coordinates.
        assertEquals(Arrays.asList("New waypoint 0.0 0.0"), stored());

        ((EditText) edit.findViewById(R.id.latedit)).setText("");
        ((EditText) edit.findViewById(R.id.lonedit)).setText("east");
        // An empty latitude and a non-numeric longitude: both buttons are pressed, and neither may
        // finish the editor, start the service or change the row.
        edit.findViewById(R.id.saveGo).performClick();
        edit.findViewById(R.id.confirm).performClick();
        // Pausing again with the bad input must still leave the stored row as it was.
        editor.pause();
        assertFalse(edit.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Arrays.asList("New waypoint 0.0 0.0"), stored());
    }

    @Test
    public void editFromPointsScreenUpdatesThatPoint() {
        NotesDbAdapter db = new NotesDbAdapter(app).open();
        db.createNote("First", "37.6", "55.75");
        db.createNote("Second", "37.7", "55.8");
        db.close();
        Notepadv3 points = Robolectric.buildActivity(Notepadv3.class, new Intent(app, Notepadv3.class)).setup().get();
        shadowOf(getMainLooper()).idle();
        ListView list = points.findViewById(R.id.list_point);
        // Position 1 is the second stored point, "Second". The click passes that row's view and id
        // as a real tap would.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Go to, Edit, Delete, Share
        // The editor below is built from this intent, so whatever the points screen put in it
        // decides which point is loaded and then updated.
        Intent edit = shadowOf(points).getNextStartedActivity();

        ActivityController<NoteEdit> editor = Robolectric.buildActivity(NoteEdit.class, edit).setup();
        assertEquals("Second", ((EditText) editor.get().findViewById(R.id.title)).getText().toString());
        assertEquals("37.7", ((EditText) editor.get().findViewById(R.id.lonedit)).getText().toString());
        fillAndPress(editor, "Second renamed", "37.75", "55.85", R.id.confirm);

        // Only the second row changes, and no third row is added.
        assertEquals(Arrays.asList("First 37.6 55.75", "Second renamed 37.75 55.85"), stored());
    }
}
