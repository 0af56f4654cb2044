// Stand-in for the Yandex MapKit MapController (map library not served here): layers, overlays and
// a plain equirectangular projection framing every marker.
package ru.yandex.yandexmapkit;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapController {
    final MapView mapView;
    final List<MapLayer> layers = new ArrayList<MapLayer>();
    MapLayer currentLayer;
    private final OverlayManager overlayManager;
    private double centreLat, centreLon, scale, halfWidth, halfHeight;

    MapController(MapView mapView) {
        this.mapView = mapView;
        for (int i = 0; i < 3; i++) {
            layers.add(new MapLayer());
        }
        currentLayer = layers.get(0);
        overlayManager = new OverlayManager(this);
    }

    public OverlayManager getOverlayManager() {
        return overlayManager;
    }

    public List<MapLayer> getListMapLayer() {
        return layers;
    }

    public void setCurrentMapLayer(MapLayer layer) {
        currentLayer = layer;
        mapView.invalidate();
    }

    public Context getContext() {
        return mapView.getContext();
    }

    /**
     * Unlike MapKit, where screen points follow the centre and zoom the map is set to, this stub
     * has no centre or zoom of its own and reframes to the markers before each conversion.
     */
    public ScreenPoint getScreenPoint(GeoPoint point) {
        frame();
        return new ScreenPoint((float) (halfWidth + (point.getLon() - centreLon) * scale),
                (float) (halfHeight - (point.getLat() - centreLat) * scale));
    }

    public GeoPoint getGeoPoint(ScreenPoint point) {
        frame();
        return new GeoPoint(centreLat - (point.getY() - halfHeight) / scale,
                centreLon + (point.getX() - halfWidth) / scale);
    }

    /**
     * Fits into the view the box around the markers (the items of overlays without a render; the
     * whole world when there are none), padded by a fifth and at least 0.01 degree wide.
     */
    private void frame() {
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        boolean any = false;
        for (Overlay overlay : overlayManager.overlays) {
            if (overlay.getIRender() != null) {
                continue;
            }
            for (OverlayItem item : overlay.getOverlayItems()) {
                GeoPoint p = item.getGeoPoint();
                minLat = Math.min(minLat, p.getLat());
                maxLat = Math.max(maxLat, p.getLat());
                minLon = Math.min(minLon, p.getLon());
                maxLon = Math.max(maxLon, p.getLon());
                any = true;
            }
        }
        if (!any) {
            minLat = -90;
            maxLat = 90;
            minLon = -180;
            maxLon = 180;
        }
        halfWidth = Math.max(mapView.getWidth(), 1) / 2.0;
        halfHeight = Math.max(mapView.getHeight(), 1) / 2.0;
        scale = Math.min(2 * halfWidth / (Math.max(maxLon - minLon, 0.01) * 1.2),
                2 * halfHeight / (Math.max(maxLat - minLat, 0.01) * 1.2));
        centreLat = (minLat + maxLat) / 2;
        centreLon = (minLon + maxLon) / 2;
    }
}
