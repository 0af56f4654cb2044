/*
 * Tile render entry carrying an extra int state, set to -1 on cleanup and carried into copies by
 * clone through fillClone.
 */
package ru.yandex;

import ru.yandex.yandexmapkit.map.TileRenderEntry;
import ru.yandex.yandexmapkit.map.TileRenderListener;

public class JamsTileRenderEntry extends TileRenderEntry {
	public int state;
	
	/**
	 * Конструктор JamsTileRenderEntry.
	 * @param renderListener
	 */
	public JamsTileRenderEntry(TileRenderListener renderListener) {
		super(renderListener);
	}

	@Override
	public void cleanup() {
		super.cleanup();
		state = -1;
	}

	@Override
	protected Object clone() {
		// The copy gets the same listener; fillClone then copies base fields and state.
		JamsTileRenderEntry copy = new JamsTileRenderEntry(getRenderListener());
		fillClone(copy);
		return copy;
	}

	@Override
	protected void fillClone(TileRenderEntry out) {
		super.fillClone(out);
		((JamsTileRenderEntry)out).state = state;
	}
}
