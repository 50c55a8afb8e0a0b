// Stand-in for the map library (not served): a map layer, told apart by its request name
// ("map..." for the scheme, "sat..." for the satellite pictures).
package ru.yandex.yandexmapkit.map;

public class MapLayer {
	public String requestName;

	public MapLayer(String requestName) {
		this.requestName = requestName;
	}
}
