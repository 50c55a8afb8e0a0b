// Stand-in for the map library (not served; a renderer is not rebuilt here): keeps the centre,
// zoom, flags and layers of a MapView and converts between GeoPoint and ScreenPoint with the
// Web Mercator projection.
package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapController {
	static final float MIN_ZOOM = 1;
	static final float MAX_ZOOM = 17;
	private static final double TILE_SIZE = 256;

	private final MapView mapView;
	private final OverlayManager overlayManager;
	private final List<OnMapListener> listeners = new ArrayList<OnMapListener>();
	private final List<MapLayer> layers = Arrays.asList(new MapLayer("map"), new MapLayer("sat"));
	private GeoPoint center = new GeoPoint(0, 0);
	private float zoom = 10;
	boolean nightMode;
	boolean jamsVisible;
	MapLayer currentLayer = layers.get(0);

	MapController(MapView mapView) {
		this.mapView = mapView;
		overlayManager = new OverlayManager(this, mapView.getContext());
	}

	public int getWidth() { return mapView.getWidth(); }
	public int getHeight() { return mapView.getHeight(); }
	public OverlayManager getOverlayManager() { return overlayManager; }
	public List<MapLayer> getListMapLayer() { return layers; }
	public float getZoomCurrent() { return zoom; }
	public boolean isJamsVisible() { return jamsVisible; }

	public void addMapListener(OnMapListener listener) {
		listeners.add(listener);
	}

	public void setZoomCurrent(float newZoom) {
		newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
		if (newZoom != zoom) {
			zoom = newZoom;
			notifyListeners(new MapEvent(MapEvent.MSG_ZOOM_END, 0, 0));
			notifyRepaint();
		}
	}

	public void zoomIn() { setZoomCurrent(zoom + 1); }
	public void zoomOut() { setZoomCurrent(zoom - 1); }

	public GeoPoint getMapCenter() {
		return new GeoPoint(center.getLat(), center.getLon());
	}

	public void setPositionNoAnimationTo(GeoPoint point) {
		center = new GeoPoint(point.getLat(), point.getLon());
		notifyListeners(new MapEvent(MapEvent.MSG_SCROLL_END, 0, 0));
		notifyRepaint();
	}

	/**
	 * HD mode is ignored in this stub, while the map library's controller switches the map to
	 * high-resolution tiles.
	 */
	public void setHDMode(boolean hd) {
	}

	public void setNightMode(boolean night) {
		nightMode = night;
		notifyRepaint();
	}

	public void setJamsVisible(boolean visible) {
		jamsVisible = visible;
		notifyRepaint();
	}

	public void setCurrentMapLayer(MapLayer layer) {
		currentLayer = layer;
		notifyRepaint();
	}

	public void notifyRepaint() {
		mapView.postInvalidate();
	}

	public ScreenPoint getScreenPoint(GeoPoint point) {
		double world = worldSize();
		return new ScreenPoint(
				(float) ((mercatorX(point.getLon()) - mercatorX(center.getLon())) * world + getWidth() / 2.0),
				(float) ((mercatorY(point.getLat()) - mercatorY(center.getLat())) * world + getHeight() / 2.0));
	}

	public GeoPoint getGeoPoint(ScreenPoint point) {
		double world = worldSize();
		double x = mercatorX(center.getLon()) + (point.getX() - getWidth() / 2.0) / world;
		double y = mercatorY(center.getLat()) + (point.getY() - getHeight() / 2.0) / world;
		return new GeoPoint(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
	}

	/** Moves the centre by a drag of dx, dy pixels. */
	void scrollBy(float dx, float dy) {
		setPositionNoAnimationTo(getGeoPoint(new ScreenPoint(getWidth() / 2f + dx, getHeight() / 2f + dy)));
	}

	void notifyListeners(MapEvent event) {
		for (OnMapListener listener : new ArrayList<OnMapListener>(listeners))
			listener.onMapActionEvent(event);
	}

	private double worldSize() {
		return TILE_SIZE * Math.pow(2, zoom);
	}

	private static double mercatorX(double lon) {
		return (lon + 180) / 360;
	}

	private static double mercatorY(double lat) {
		double r = Math.toRadians(lat);
		return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2;
	}
}
