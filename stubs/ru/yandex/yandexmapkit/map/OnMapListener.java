// Stand-in for the map library (not served): receives the map's events.
package ru.yandex.yandexmapkit.map;

public interface OnMapListener {
	void onMapActionEvent(MapEvent event);
}
