// Stand-in for the Yandex MapKit OnMyLocationListener (map library not served here).
package ru.yandex.yandexmapkit.overlay.location;

public interface OnMyLocationListener {
    void onMyLocationChange(MyLocationItem myLocationItem);
}
