/*
 * Draws an overlay item as a polyline joining its screen points in list order, with one blue,
 * 5-pixel-wide, anti-aliased paint built once and reused for every draw.
 */
package com.brinetec.i_m_going_home.lite;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;

import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * Draws an OverlayRectItem as a line through its screen points (OverlayRect fills them before each
 * draw).
 */
public class RectRender implements IRender {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RectRender() {
        mPaint.setColor(Color.BLUE);
        mPaint.setStrokeWidth(5);
    }

    @Override
    public void draw(Canvas canvas, OverlayItem item) {
        ArrayList<ScreenPoint> points = ((OverlayRectItem) item).screenPoint;
        // Starting at 1 joins each point to the one before it: 3 points give 2 segments, and fewer
        // than 2 draw nothing.
        for (int i = 1; i < points.size(); i++) {
            ScreenPoint from = points.get(i - 1), to = points.get(i);
            canvas.drawLine(from.getX(), from.getY(), to.getX(), to.getY(), mPaint);
        }
    }
}
