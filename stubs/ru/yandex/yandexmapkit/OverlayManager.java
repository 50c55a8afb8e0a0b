// Stand-in for the map library (not served): the overlays of a map and its my-location overlay.
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

public class OverlayManager {
	private final MapController controller;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MyLocationOverlay myLocation;

	OverlayManager(MapController controller, Context context) {
		this.controller = controller;
		myLocation = new MyLocationOverlay(context);
	}

	public MyLocationOverlay getMyLocation() {
		return myLocation;
	}

	public void addOverlay(Overlay overlay) {
		overlays.add(overlay);
		controller.notifyRepaint();
	}

	public void removeOverlay(Overlay overlay) {
		overlays.remove(overlay);
		controller.notifyRepaint();
	}

	void draw(Canvas canvas) {
		for (Overlay overlay : overlays)
			overlay.draw(canvas);
	}

	boolean onTap(float x, float y, View view) {
		for (int i = overlays.size() - 1; i >= 0; i--)
			if (overlays.get(i).onTap(x, y, view))
				return true;
		return false;
	}
}
