/*
 * Asks the system to stop both guidance services, then stops itself, holding no state and refusing
 * binding.
 */
package com.brinetec.i_m_going_home.lite;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started from the guidance notification: stops both guidance services, then itself.
 */
public class stop_GPS_go_home_point_service extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopService(new Intent(this, ServisGoHome.class));
        stopService(new Intent(this, FineTarget.class));
        stopSelf();
        // Not sticky: once killed, the system does not restart it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
