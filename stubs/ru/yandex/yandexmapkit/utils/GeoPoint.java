// Stand-in for the map library (not served): a point given by latitude and longitude.
package ru.yandex.yandexmapkit.utils;

public class GeoPoint {
	private double lat;
	private double lon;

	public GeoPoint(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}

	public double getLat() { return lat; }
	public double getLon() { return lon; }
	public void setLat(double lat) { this.lat = lat; }
	public void setLon(double lon) { this.lon = lon; }
}
