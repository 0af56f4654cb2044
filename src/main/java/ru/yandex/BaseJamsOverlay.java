/*
 * Map overlay that only passes its map controller to the base Overlay and adds nothing else.
 */
package ru.yandex;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;

public class BaseJamsOverlay extends Overlay {

	/**
	 * Конструктор BaseJamsOverlay.
	 * @param aMapController
	 */
	public BaseJamsOverlay(MapController aMapController) {
		super(aMapController);
	}

}
