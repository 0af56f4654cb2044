/*
 * Overlay item drawn at one GeoPoint with a drawable; it also carries a list of geographic points
 * and a list of screen points, both empty after construction.
 */
package com.brinetec.i_m_going_home.lite;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class OverlayRectItem extends OverlayItem {
	ArrayList<GeoPoint> geoPoint = new ArrayList<GeoPoint>();
	ArrayList<ScreenPoint> screenPoint = new ArrayList<ScreenPoint>();
	
	public OverlayRectItem(GeoPoint geoPoint, Drawable drawable) {
		super(geoPoint, drawable);		
	}
}
