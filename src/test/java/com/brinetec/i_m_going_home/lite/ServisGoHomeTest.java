package com.brinetec.i_m_going_home.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Guidance service: started as the app starts it, with the target (55, 37) "Home" stored, and fed
 * fixes south of the target. Played clips are seen by their resource names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ServisGoHomeTest.ProviderWidgetManager.class, ServisGoHomeTest.RecordingAudioTrack.class})
public class ServisGoHomeTest {
    // The first fix only sets the previous point; from A to B the walker heads west-north-west
    // with the target 72 degrees to the right at 2350 m; from B to C he heads east with the
    // target 95 degrees to the left; D is 122 m short of the target, straight on from B.
    static final double[] A = {54.97795, 37.00471}, B = {54.97885, 37.0}, C = {54.97885, 37.00314},
            D = {54.9989, 37.00002};

    // Clips are recorded from the clip threads, so the list is synchronized.
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> played = Collections.synchronizedList(new ArrayList<String>());
    LocationManager lm;
    ServisGoHome servis;

    @Before
    public void setUp() {
        // The data source URI ends in the raw resource id, which is turned into its entry name. A
        // duration of 1 ms lets each clip end at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String uri = ReflectionHelpers.getField(source, "dataSource");
            played.add(app.getResources().getResourceEntryName(Integer.parseInt(uri.substring(uri.lastIndexOf('/') + 1))));
            return new ShadowMediaPlayer.MediaInfo(1, 0);
        });
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // commit() writes synchronously, so the target is stored before any service starts.
        app.getSharedPreferences("com.brinetec.settings", Context.MODE_PRIVATE).edit()
                .putFloat("latitudeIN", 55f).putFloat("longitudeIN", 37f).putString("namedomIN", "Home").commit();
    }

    @Test
    public void guidesToTargetAndHandsOverNearIt() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // The widget exists before the service starts, so the service's first update reaches it.
        int widget = shadowOf(widgets).createWidget(widdget_raus.class, R.layout.widget_initial_layout);
        // The system keeps only the last RemoteViews sent and rebuilds the widget from it.
        shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);
        ServiceController<ServisGoHome> service = start();
        Intent tap = shadowOf(shadowOf(service.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(new ComponentName(app, stop_GPS_go_home_point_service.class), tap.getComponent());
        View view = shadowOf(widgets).getViewFor(widget);
        assertEquals("Home", text(view, R.id.textTargetWidget));

        fix(A);
        // Only B's fix is timed, because A only sets the previous point. Guidance for a fix must
        // leave the main thread within 2 s.
        long held = fix(B);
        assertTrue("a fix held the main thread " + held + " ms", held < 2000);
        awaitClips(3);
        assertEquals(Arrays.asList("n80g0000", "k2", "m3"), played);
        view = shadowOf(widgets).getViewFor(widget);
        assertEquals("Home", text(view, R.id.textTargetWidget));
        assertEquals("2350 m.", text(view, R.id.textDomWidget));

        played.clear();
        fix(D);
        awaitClips(3);
        assertEquals(Arrays.asList("good0000", "sil", "m1"), played);
        // Coming within 122 m of the target starts FineTarget.
        assertEquals(new ComponentName(app, FineTarget.class), shadowOf(app).getNextStartedService().getComponent());

        // After the service goes, the widget keeps the target name and resets the distance.
        service.destroy();
        view = shadowOf(widgets).getViewFor(widget);
        assertEquals("Home", text(view, R.id.textTargetWidget));
        assertEquals("not calculated", text(view, R.id.textDomWidget));
    }

    @Test
    public void turnSideChoosesHintInEachMode() throws Exception {
        // Turn hints only: without the distance clips a fix has no 4.7 s of pauses.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("distance_voice_use", true).commit();
        List<String> hints = new ArrayList<>();
        // Each mode gets a fresh service. start() clears the clips, so each mode adds two hints,
        // one after B and one after C.
        for (String mode : new String[] {"gradus", "clock", "animal"}) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("podskazkikey", mode).commit();
            ServiceController<ServisGoHome> service = start();
            fix(A);
            fix(B);
            // The count is cumulative: B's hint must be recorded before C's fix, and awaitClips(2)
            // then waits for C's.
            awaitClips(1);
            fix(C);
            awaitClips(2);
            hints.addAll(played);
            service.destroy();
        }
        assertEquals(Arrays.asList("n80g0000", "l100g0000", "chas2", "chas9", "dog2", "cat3"), hints);
    }

    @Test
    public void wavFromCardIsPlayedInsteadOfClip() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("distance_voice_use", true).putBoolean("sd_card_voice_use", true).commit();
        RecordingAudioTrack.written.clear();
        File folder = new File(Environment.getExternalStorageDirectory(), "raus_wav");
        folder.mkdirs();
        // Each sample goes in low byte first. -32768 checks that the high bit survives the read.
        byte[] wav = new byte[46 + 8]; // the app skips a 46-byte header and reads little-endian samples
        short[] samples = {1000, -1000, 2000, -32768};
        for (int i = 0; i < samples.length; i++) {
            wav[46 + 2 * i] = (byte) samples[i];
            wav[47 + 2 * i] = (byte) (samples[i] >> 8);
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder, "n80g0000.wav"))) {
            out.write(wav);
        }
        start();
        fix(A);
        fix(B);
        // Waits up to 5 s (500 * 10 ms) for the track to be written.
        for (int i = 0; i < 500 && RecordingAudioTrack.written.isEmpty(); i++) Thread.sleep(10);
        // Nothing went through the MediaPlayer, so the card file replaced the clip.
        assertEquals(Collections.emptyList(), played);
        assertEquals(1, RecordingAudioTrack.written.size());
        assertTrue(Arrays.equals(samples, RecordingAudioTrack.written.get(0)));
    }

    @Test
    public void destroyLeavesNothingRunning() throws Exception {
        // Clips last 1000 ms here and are not recorded.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Errors from timer or clip threads after destroy are collected here. The previous handler
        // is put back afterwards.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> errors.add(e));
        ServiceController<ServisGoHome> service = Robolectric.buildService(ServisGoHome.class,
                new Intent(app, ServisGoHome.class)).create().startCommand(0, 1);
        AudioManager audio = (AudioManager) service.get().getSystemService(Context.AUDIO_SERVICE);
        // The volume must still be 5 at the end: nothing may change it after destroy.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // The silent clip lasts 1 s, so the instruction after it is still waiting on its timer
        // when the service goes; after that no wake lock, call listener or timer may act.
        for (int i = 0; i < 500 && service.get().timerPlayList == null; i++) Thread.sleep(10);
        service.destroy();
        // A call starting after destroy would reach a call listener that is still registered.
        shadowOf((TelephonyManager) service.get().getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // 1.5 s outlasts the 1 s clip, so a surviving timer would have fired by now.
        Thread.sleep(1500);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(Collections.emptyList(), errors);
    }

    /** Does what the system does with an update for a provider: applies it to each bound widget. */
    @Implements(AppWidgetManager.class)
    public static class ProviderWidgetManager extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /** Records the samples a WAV clip writes to its AudioTrack. */
    @Implements(AudioTrack.class)
    public static class RecordingAudioTrack extends ShadowAudioTrack {
        static final List<short[]> written = Collections.synchronizedList(new ArrayList<short[]>());

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // The range is copied so that later writes into the same array do not alter what was
            // recorded. Returning size reports every sample as written.
            written.add(Arrays.copyOfRange(data, offset, offset + size));
            return size;
        }
    }

    /** Starts the service as the app does and waits until its start-up instruction is played. */
    ServiceController<ServisGoHome> start() throws InterruptedException {
        ServiceController<ServisGoHome> service = Robolectric.buildService(ServisGoHome.class,
                new Intent(app, ServisGoHome.class)).create().startCommand(0, 1);
        servis = service.get();
        // Polls up to 5 s for the start-up clip, then clears the list so tests see only the clips
        // of their fixes.
        for (int i = 0; i < 500 && !played.contains("starting0000"); i++) Thread.sleep(10);
        played.clear();
        return service;
    }

    /**
     * Lets the 10 s quiet window after the last announcement pass, then sends a GPS fix. Returns
     * the ms the fix held this (the main) thread, once the service's GPS thread is done with it.
     */
    long fix(double[] point) {
        // Advancing 11 s clears the 10 s quiet window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(point[0]);
        location.setLongitude(point[1]);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        long start = System.nanoTime();
        shadowOf(lm).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        // Converts nanoseconds to whole ms.
        long held = (System.nanoTime() - start) / 1000000;
        // Idled after the timing, so work on the GPS thread is not counted in held.
        shadowOf(servis.gpsThread.getLooper()).idle();
        return held;
    }

    /** Waits for the clip threads of the last fix. */
    void awaitClips(int count) throws InterruptedException {
        // Polls up to 5 s and returns without failing. A shortfall shows in the assertion that
        // follows.
        for (int i = 0; i < 500 && played.size() < count; i++) Thread.sleep(10);
    }

    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }
}
