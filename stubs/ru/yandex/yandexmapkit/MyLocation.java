// Stand-in for the Yandex MapKit "my location" source (map library not served here): passes each
// GPS fix of the LocationManager to its listeners while the map view is attached.
package ru.yandex.yandexmapkit;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.overlay.location.OnMyLocationListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MyLocation {
    private final Context context;
    private final List<OnMyLocationListener> listeners = new ArrayList<OnMyLocationListener>();
    private boolean requesting;

    private final LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            MyLocationItem item = new MyLocationItem(0,
                    new GeoPoint(location.getLatitude(), location.getLongitude()));
            for (OnMyLocationListener listener : new ArrayList<OnMyLocationListener>(listeners)) {
                listener.onMyLocationChange(item);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    MyLocation(Context context) {
        this.context = context;
    }

    public void addMyLocationListener(OnMyLocationListener listener) {
        listeners.add(listener);
        start();
    }

    /** Requests GPS updates if someone listens and ACCESS_FINE_LOCATION is held. */
    void start() {
        if (requesting || listeners.isEmpty()
                || context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                        Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener, Looper.getMainLooper());
        requesting = true;
    }

    void stop() {
        if (requesting) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(gpsListener);
            requesting = false;
        }
    }
}
