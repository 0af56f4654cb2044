// Stand-in for the Yandex MapKit Overlay (map library not served here): a layer of items on the map.
package ru.yandex.yandexmapkit.overlay;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;

public class Overlay {
    private final List<OverlayItem> items = new ArrayList<OverlayItem>();
    private IRender render;

    public Overlay(MapController mapController) {
    }

    public void addOverlayItem(OverlayItem item) {
        items.add(item);
    }

    public List<OverlayItem> getOverlayItems() {
        return items;
    }

    /** Called by MapView on a long press at view coordinates x, y; true means handled. */
    public boolean onLongPress(float x, float y) {
        return false;
    }

    public int compareTo(Object another) {
        return 0;
    }

    public void setIRender(IRender render) {
        this.render = render;
    }

    public IRender getIRender() {
        return render;
    }

    /** The items MapView draws, called on every draw. */
    public List<OverlayItem> prepareDraw() {
        return items;
    }
}
