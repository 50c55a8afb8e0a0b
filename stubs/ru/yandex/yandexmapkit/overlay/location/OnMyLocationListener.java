// Stand-in for the map library (not served): hears the device's location.
package ru.yandex.yandexmapkit.overlay.location;

public interface OnMyLocationListener {
	void onMyLocationChange(MyLocationItem myLocationItem);
}
