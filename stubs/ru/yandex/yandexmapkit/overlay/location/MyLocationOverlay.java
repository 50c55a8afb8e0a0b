// Stand-in for the map library (not served): the my-location overlay. findMe and enabling pass
// the device's last GPS fix from LocationManager to the listeners; while enabled, so does each new
// GPS fix.
package ru.yandex.yandexmapkit.overlay.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MyLocationOverlay {
	static final int TYPE_GPS = 1;

	private final Context context;
	private final List<OnMyLocationListener> listeners = new ArrayList<OnMyLocationListener>();
	private final LocationListener updates = new LocationListener() {
		public void onLocationChanged(Location fix) {
			tell(fix);
		}
	};

	public MyLocationOverlay(Context context) {
		this.context = context;
	}

	public void addMyLocationListener(OnMyLocationListener listener) {
		listeners.add(listener);
	}

	public void removeMyLocationListener(OnMyLocationListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Auto-scroll is ignored in this stub, so the map does not follow the fix, while in the map
	 * library it keeps the map centred on the device's location.
	 */
	public void setAutoScroll(boolean autoScroll) {
	}

	public void setEnabled(boolean enabled) {
		if (enabled) {
			locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, updates);
			findMe();
		} else
			locationManager().removeUpdates(updates);
	}

	public void findMe() {
		tell(locationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER));
	}

	private LocationManager locationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	private void tell(Location fix) {
		if (fix != null) {
			MyLocationItem item = new MyLocationItem(new GeoPoint(fix.getLatitude(), fix.getLongitude()),
					fix.getBearing(), fix.getSpeed() * 3.6f, TYPE_GPS);
			for (OnMyLocationListener listener : new ArrayList<OnMyLocationListener>(listeners))
				listener.onMyLocationChange(item);
		}
	}
}
