// Stand-in for the map library (not served): the my-location overlay. findMe and enabling pass
// the device's last GPS fix from LocationManager to the listeners.
package ru.yandex.yandexmapkit.overlay.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MyLocationOverlay {
	static final int TYPE_GPS = 1;

	private final Context context;
	private final List<OnMyLocationListener> listeners = new ArrayList<OnMyLocationListener>();

	public MyLocationOverlay(Context context) {
		this.context = context;
	}

	public void addMyLocationListener(OnMyLocationListener listener) {
		listeners.add(listener);
	}

	public void removeMyLocationListener(OnMyLocationListener listener) {
		listeners.remove(listener);
	}

	public void setAutoScroll(boolean autoScroll) {
	}

	public void setEnabled(boolean enabled) {
		if (enabled)
			findMe();
	}

	public void findMe() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (fix != null) {
			MyLocationItem item = new MyLocationItem(new GeoPoint(fix.getLatitude(), fix.getLongitude()),
					fix.getBearing(), fix.getSpeed() * 3.6f, TYPE_GPS);
			for (OnMyLocationListener listener : new ArrayList<OnMyLocationListener>(listeners))
				listener.onMyLocationChange(item);
		}
	}
}
