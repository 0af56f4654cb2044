// Stand-in for the Yandex MapKit IRender (map library not served here): draws an overlay's items
// in place of their drawables.
package ru.yandex.yandexmapkit.overlay;

import android.graphics.Canvas;

public interface IRender {
    void draw(Canvas canvas, OverlayItem item);
}
