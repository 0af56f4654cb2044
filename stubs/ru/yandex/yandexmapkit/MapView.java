// Stand-in for the Yandex MapKit MapView (map library not served here): a plain background per
// layer, the overlays' markers and renders, a marker's balloon on tap, onLongPress on long press.
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapView extends FrameLayout {
    /** Background of each layer, by its index in getListMapLayer(). */
    private static final int[] LAYER_COLOURS = {0xFFF2EFE9, 0xFF33402F, 0xFFE1E8F0};

    private final MapController mapController;
    private final GestureDetector gestureDetector;
    private BalloonItem shownBalloon;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mapController = new MapController(this);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                showBalloonAt(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                for (Overlay overlay : mapController.getOverlayManager().overlays) {
                    if (overlay.onLongPress(e.getX(), e.getY())) {
                        break;
                    }
                }
            }
        });
    }

    /** The stand-in has no screen buttons. */
    public void showBuiltInScreenButtons(boolean show) {
    }

    public MapController getMapController() {
        return mapController;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(LAYER_COLOURS[mapController.layers.indexOf(mapController.currentLayer)]);
        for (Overlay overlay : mapController.getOverlayManager().overlays) {
            IRender render = overlay.getIRender();
            for (OverlayItem item : overlay.prepareDraw()) {
                if (render != null) {
                    render.draw(canvas, item);
                } else {
                    Drawable drawable = item.getDrawable();
                    drawable.setBounds(markerBounds(item));
                    drawable.draw(canvas);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mapController.getOverlayManager().getMyLocation().start();
    }

    @Override
    protected void onDetachedFromWindow() {
        mapController.getOverlayManager().getMyLocation().stop();
        super.onDetachedFromWindow();
    }

    /** The drawable's intrinsic size, centred on the item's screen point. */
    private Rect markerBounds(OverlayItem item) {
        ScreenPoint p = mapController.getScreenPoint(item.getGeoPoint());
        Drawable drawable = item.getDrawable();
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        int left = Math.round(p.getX()) - w / 2;
        int top = Math.round(p.getY()) - h / 2;
        return new Rect(left, top, left + w, top + h);
    }

    /**
     * Shows the balloon of the topmost marker at x, y as a child view, below the marker in the
     * upper half of the map and above it in the lower half; hides the shown one.
     */
    private void showBalloonAt(float x, float y) {
        OverlayItem hit = null;
        for (Overlay overlay : mapController.getOverlayManager().overlays) {
            if (overlay.getIRender() != null) {
                continue;
            }
            for (OverlayItem item : overlay.getOverlayItems()) {
                if (item.getBalloonItem() != null && markerBounds(item).contains((int) x, (int) y)) {
                    hit = item;
                }
            }
        }
        if (shownBalloon != null) {
            removeView(shownBalloon.model);
            shownBalloon = null;
        }
        if (hit == null) {
            return;
        }
        Rect marker = markerBounds(hit);
        LayoutParams params;
        if (marker.centerY() < getHeight() / 2) {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            params.topMargin = marker.bottom;
        } else {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            params.bottomMargin = getHeight() - marker.top;
        }
        shownBalloon = hit.getBalloonItem();
        // Clickable, so taps on the balloon stay on it instead of reaching the map.
        shownBalloon.model.setClickable(true);
        addView(shownBalloon.model, params);
    }
}
