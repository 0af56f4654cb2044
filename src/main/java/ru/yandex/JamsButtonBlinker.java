/*
 * Runnable that flips the level of the button's sixth drawable between 0 and 1 every 750 ms,
 * rescheduling itself only while button.e is false and button.b equals 5.
 */
package ru.yandex;

import android.graphics.drawable.LevelListDrawable;

import ru.yandex.yandexmapkit.map.jams.JamsButton;

public class JamsButtonBlinker implements Runnable {
	final JamsButton button;
	
	public JamsButtonBlinker(JamsButton button) {
		this.button = button;
	}

	@Override
	public void run() {
		if(!button.e && button.b == 5) {
			LevelListDrawable levelListDrawable = (LevelListDrawable) button.a[5];
			button.c = 1 - button.c;
			levelListDrawable.setLevel(button.c);
			button.d.postDelayed(this, 750);
		}
	}
}
