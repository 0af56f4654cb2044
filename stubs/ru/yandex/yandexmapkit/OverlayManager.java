// Stand-in for the Yandex MapKit OverlayManager (map library not served here): the map's overlays
// and its location source.
package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.overlay.Overlay;

public class OverlayManager {
    final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController mapController;
    private final MyLocation myLocation;

    OverlayManager(MapController mapController) {
        this.mapController = mapController;
        myLocation = new MyLocation(mapController.getContext());
    }

    public void addOverlay(Overlay overlay) {
        overlays.add(overlay);
        mapController.mapView.invalidate();
    }

    public MyLocation getMyLocation() {
        return myLocation;
    }
}
