// Stand-in for the map library (not served): a location fix; type 1 is a GPS fix, speed in km/h.
package ru.yandex.yandexmapkit.overlay.location;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MyLocationItem {
	private final GeoPoint geoPoint;
	private final float bearing;
	private final float speed;
	private final int type;

	MyLocationItem(GeoPoint geoPoint, float bearing, float speed, int type) {
		this.geoPoint = geoPoint;
		this.bearing = bearing;
		this.speed = speed;
		this.type = type;
	}

	public GeoPoint getGeoPoint() { return geoPoint; }
	public float getBearing() { return bearing; }
	public float getSpeed() { return speed; }
	public int getType() { return type; }
}
