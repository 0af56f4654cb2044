/*
 * Map overlay whose long press converts the pressed screen position to a geographic point through
 * the map controller and reports the event as handled.
 */
package com.brinetec.i_m_going_home;

import android.content.Context;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class OverlayPress extends Overlay {
	public static final String SHARED_PREFERENCES_NAME = "com.brinetec.settings";
	Context mContext;

	MapController mMapController;

	
	public OverlayPress(MapController mapController) {

		super(mapController);
		mMapController = mapController;

	}

	@Override
	public boolean onLongPress(float x, float y) {

		mMapController.getGeoPoint(new ScreenPoint(x, y));

		return true;
	}

}
