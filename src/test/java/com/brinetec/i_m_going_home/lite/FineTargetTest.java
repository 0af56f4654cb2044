/*
 * Runs the FineTarget service under Robolectric as a started service and feeds it simulated GPS
 * fixes through fix(). The tests observe the clips it plays, mapped back to resource names by a
 * media-info provider. They also check which services it stops, the audio tracks and wake lock it
 * uses, and the settings activity and overlay dialog it opens when GPS is off.
 */
package com.brinetec.i_m_going_home.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Fine approach: started as ServisGoHome starts it, with the target (55, 37) stored, and fed fixes
 * a few metres south of it (1 m of latitude is 1/111125 degree on the app's sphere).
 */
@RunWith(RobolectricTestRunner.class)
public class FineTargetTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Resource entry names of the clips played, in order of play.
     */
    final List<String> played = Collections.synchronizedList(new ArrayList<String>());
    LocationManager lm;

    @Before
    public void setUp() {
        // Each clip's data source ends in a resource id, which is mapped back to its entry name
        // (such as tsel0000). The info returned gives a 1 ms clip with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String uri = ReflectionHelpers.getField(source, "dataSource");
            played.add(app.getResources().getResourceEntryName(Integer.parseInt(uri.substring(uri.lastIndexOf('/') + 1))));
            return new ShadowMediaPlayer.MediaInfo(1, 0);
        });
        // Fine location and an enabled GPS provider let the service request updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The target is committed before start() so the service finds it when created.
        app.getSharedPreferences("com.brinetec.settings", Context.MODE_PRIVATE).edit()
                .putFloat("latitudeIN", 55f).putFloat("longitudeIN", 37f).commit();
    }

    @Test
    public void arrivalPlaysClipAndStopsBothServices() {
        start();
        fix(54.9995);   // 56 m: the first fix only sets the previous point
        fix(54.99991);  // 10 m, inside MetrDoDomu (20 m)
        assertEquals(Arrays.asList("tsel0000"), played);
        // The stops are checked only after a second of main-looper time: ServisGoHome comes first,
        // then FineTarget.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(new ComponentName(app, ServisGoHome.class), shadowOf(app).getNextStoppedService().getComponent());
        assertEquals(new ComponentName(app, FineTarget.class), shadowOf(app).getNextStoppedService().getComponent());
    }

    @Test
    public void pulsedBeepTellsForwardFromBack() {
        // Pulsed mode picks a clip by whether the distance fell or rose since the previous fix.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("beeperselect", "pulsed").commit();
        start();
        fix(54.9995);
        fix(54.99964);  // 40 m, closer than before
        fix(54.999595); // 45 m, farther again
        assertEquals(Arrays.asList("beepforward", "beepback"), played);
        // No service is stopped, since no fix came within 20 m.
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void toneTracksAndWakeLockAreReleased() throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("beeperselect", "tone").commit();
        List<AudioTrack> tracks = new ArrayList<>();
        // Records every AudioTrack that is handed audio data.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> tracks.add(track));
        ServiceController<FineTarget> service = start();
        // The wake lock is held from the first start command.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        fix(54.9995);
        for (double lat : new double[] {54.99964, 54.999595}) {
            int before = tracks.size();
            fix(lat);   // 40 m, then 45 m: a tone each, built on a worker thread
            // Polls for up to 200 × 10 ms, idling the main looper each time, until a new track
            // appears.
            for (int i = 0; i < 200 && tracks.size() == before; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        assertEquals(2, tracks.size());
        // The first tone's track is already released by the time the second is built; the second
        // is released only when the service is destroyed.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(0).getState());
        service.destroy();
        assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(1).getState());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void gpsOffOpensLocationSettingsFromTheService() {
        ServiceController<FineTarget> service = start();
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // A second start command (id 2) arrives while GPS is off.
        service.startCommand(0, 2);
        // The user turned GPS off, then the service starts again with it off and no overlay allowed.
        for (int i = 0; i < 2; i++) {
            Intent settings = shadowOf(app).getNextStartedActivity();
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
            assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
        // Without overlay permission, no dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());
        ShadowSettings.setCanDrawOverlays(true);
        // With overlay permission, the third start shows the dialog in an application-overlay
        // window.
        service.startCommand(0, 3);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ShadowDialog.getLatestDialog().getWindow().getAttributes().type);
    }

    ServiceController<FineTarget> start() {
        // Creates the service, then delivers start command id 1 with no flags.
        return Robolectric.buildService(FineTarget.class, new Intent(app, FineTarget.class)).create().startCommand(0, 1);
    }

    /** Sends a fix on the target's meridian, 4 s after the last (the service asks for 3.5 s). */
    void fix(double lat) {
        // Four seconds exceed the service's 3.5 s interval, so each fix counts as a new one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(37);
        location.setTime(System.currentTimeMillis());
        // Time and elapsed realtime are taken from the clocks so the fix looks current.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(location);
        // Runs the callbacks the simulated fix posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
