package ru.yandex;

/**
 * Server time of the jams data; tiles with a smaller time are dropped when a newer tile arrives.
 */
public final class JamsTimestamp {
	/**
	 * Конструктор JamsTimestamp.
	 * @param time
	 */
	public JamsTimestamp(long time) {
		super();
		this.time = time;
	}

	public final long time;
}
