// Stand-in for the Yandex MapKit MyLocationItem (map library not served here): one location fix.
package ru.yandex.yandexmapkit.overlay.location;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MyLocationItem {
    private final int type;
    private final GeoPoint geoPoint;

    public MyLocationItem(int type, GeoPoint geoPoint) {
        this.type = type;
        this.geoPoint = geoPoint;
    }

    /** Source of the fix; the stand-in has only GPS fixes, type 0. */
    public int getType() {
        return type;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }
}
