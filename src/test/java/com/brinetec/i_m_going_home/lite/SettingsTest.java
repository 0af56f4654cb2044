/*
 * Builds the settings activity with a temporary folder stored under "iHomePath" and checks that
 * its list holds every expected key. It then drives that key's folder chooser: the listing order,
 * going into a subfolder, climbing to the file-system root and back down, OK saving the folder
 * shown, Cancel keeping the stored one, and a missing stored folder falling back to external
 * storage. The helpers at the end all read the dialog held in the field, so it is fetched again
 * after each click that opens a new chooser.
 */
package com.brinetec.i_m_going_home.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings screen and its folder chooser. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * A fresh folder for each test, removed afterwards; one subfolder and one plain file are put
     * in it so the chooser has to list both kinds.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The chooser under test, read by shown(), entries() and open().
     */
    private AlertDialog dialog;

    @Test
    public void listsPreferencesAndChoosesFolder() throws Exception {
        new File(tmp.getRoot(), "sub").mkdir();
        new File(tmp.getRoot(), "note.txt").createNewFile();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Stored before the activity is built, so the chooser's first listing is this folder.
        prefs.edit().putString("iHomePath", tmp.getRoot().getPath()).commit();
        SettingsDlg settings = Robolectric.buildActivity(SettingsDlg.class, new Intent(app, SettingsDlg.class)).setup().get();

        // The list holds every preference the app reads.
        ListView list = settings.getListView();
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Keys are collected in adapter order, so a key's index here is the list position
            // clicked below; the cast assumes each adapter item is a Preference.
            keys.add(((Preference) list.getAdapter().getItem(i)).getKey());
        }
        // containsAll lets the screen carry extra preferences; on failure the message shows the
        // keys that were found.
        assertTrue(keys.toString(), keys.containsAll(Arrays.asList("iHomePath", "listKart", "listPref", "MetrDoDomu",
                "podskazkikey", "beeperselect", "lang", "checkboxPref", "instruction_use", "gong_use",
                "distance_voice_use", "sd_card_voice_use")));

        // The folder chooser opens at the stored folder: "..", folders, then files.
        shadowOf(list).performItemClick(keys.indexOf("iHomePath"));
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tmp.getRoot().getPath(), shown());
        assertEquals(Arrays.asList("..", "sub/", "note.txt"), entries());
        open("sub/");
        assertEquals(new File(tmp.getRoot(), "sub").getPath(), shown());
        // The subfolder is empty, so only the way up is listed.
        assertEquals(Arrays.asList(".."), entries());
        // ".." goes up to the root, which has no "..", and a folder just below the root has it again.
        while (!shown().equals("/")) {
            open("..");
        }
        assertFalse(entries().contains(".."));
        File top = tmp.getRoot();
        // Climbs until the parent has no parent of its own, which leaves a folder directly below
        // the root; for /tmp/junit1 that is /tmp.
        while (top.getParentFile().getParentFile() != null) {
            top = top.getParentFile();
        }
        open(top.getName() + "/");
        assertEquals("..", entries().get(0));
        // OK stores the folder shown; Cancel keeps the stored one.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted to the main looper before the stored value is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(top.getPath(), prefs.getString("iHomePath", null));
        shadowOf(list).performItemClick(keys.indexOf("iHomePath"));
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(top.getPath(), shown());
        // Moves the chooser to the root, which Cancel must then discard.
        open("..");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(top.getPath(), prefs.getString("iHomePath", null));
        // A stored folder that is gone opens external storage instead, with its way up.
        prefs.edit().putString("iHomePath", new File(tmp.getRoot(), "gone").getPath()).commit();
        shadowOf(list).performItemClick(keys.indexOf("iHomePath"));
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Environment.getExternalStorageDirectory().getPath(), shown());
        assertEquals("..", entries().get(0));
    }

    /**
     * The chooser's label for the folder it currently shows.
     */
    private String shown() {
        return ((TextView) dialog.findViewById(R.id.current_value)).getText().toString();
    }

    private List<String> entries() {
        // Entries are read back as the adapter's String items, in display order.
        ListView files = dialog.findViewById(R.id.fs_select);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            names.add((String) files.getAdapter().getItem(i));
        }
        return names;
    }

    private void open(String entry) {
        int position = entries().indexOf(entry);
        // A missing entry fails here, naming the entry, instead of clicking position -1.
        assertTrue(entry, position >= 0);
        shadowOf((ListView) dialog.findViewById(R.id.fs_select)).performItemClick(position);
    }
}
