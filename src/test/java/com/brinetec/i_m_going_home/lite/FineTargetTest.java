package com.brinetec.i_m_going_home.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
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
    final List<String> played = Collections.synchronizedList(new ArrayList<String>());
    LocationManager lm;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String uri = ReflectionHelpers.getField(source, "dataSource");
            played.add(app.getResources().getResourceEntryName(Integer.parseInt(uri.substring(uri.lastIndexOf('/') + 1))));
            return new ShadowMediaPlayer.MediaInfo(1, 0);
        });
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.getSharedPreferences("com.brinetec.settings", Context.MODE_PRIVATE).edit()
                .putFloat("latitudeIN", 55f).putFloat("longitudeIN", 37f).commit();
    }

    @Test
    public void arrivalPlaysClipAndStopsBothServices() {
        start();
        fix(54.9995);   // 56 m: the first fix only sets the previous point
        fix(54.99991);  // 10 m, inside MetrDoDomu (20 m)
        assertEquals(Arrays.asList("tsel0000"), played);
        assertEquals(new ComponentName(app, ServisGoHome.class), shadowOf(app).getNextStoppedService().getComponent());
        assertEquals(new ComponentName(app, FineTarget.class), shadowOf(app).getNextStoppedService().getComponent());
    }

    @Test
    public void pulsedBeepTellsForwardFromBack() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("beeperselect", "pulsed").commit();
        start();
        fix(54.9995);
        fix(54.99964);  // 40 m, closer than before
        fix(54.999595); // 45 m, farther again
        assertEquals(Arrays.asList("beepforward", "beepback"), played);
        assertNull(shadowOf(app).getNextStoppedService());
    }

    void start() {
        Robolectric.buildService(FineTarget.class, new Intent(app, FineTarget.class)).create().startCommand(0, 1);
    }

    /** Sends a fix on the target's meridian, 4 s after the last (the service asks for 3.5 s). */
    void fix(double lat) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(37);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
