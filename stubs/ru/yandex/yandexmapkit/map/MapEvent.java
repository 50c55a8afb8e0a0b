// Stand-in for the map library (not served): what happened on the map. Messages: 3 moved,
// 6 zoomed, 10 long press at x, y.
package ru.yandex.yandexmapkit.map;

public class MapEvent {
	public static final int MSG_SCROLL_END = 3;
	public static final int MSG_ZOOM_END = 6;
	public static final int MSG_LONG_PRESS = 10;

	private final int msg;
	private final float x;
	private final float y;

	public MapEvent(int msg, float x, float y) {
		this.msg = msg;
		this.x = x;
		this.y = y;
	}

	public int getMsg() { return msg; }
	public float getX() { return x; }
	public float getY() { return y; }
}
