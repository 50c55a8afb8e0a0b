// Stand-in for the map library (not served): a layer of items on the map, each drawn through
// the overlay's OverlayIRender.
package ru.yandex.yandexmapkit.overlay;

import android.graphics.Canvas;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;

public class Overlay {
	private final MapController controller;
	private final List<OverlayItem> items = new ArrayList<OverlayItem>();
	private OverlayIRender render = new OverlayIRender();

	public Overlay(MapController controller) {
		this.controller = controller;
	}

	public MapController getMapController() { return controller; }
	public List<OverlayItem> getOverlayItems() { return items; }

	public void addOverlayItem(OverlayItem item) {
		items.add(item);
	}

	public void clearOverlayItems() {
		items.clear();
	}

	public void setIRender(OverlayIRender render) {
		this.render = render;
	}

	public void draw(Canvas canvas) {
		for (OverlayItem item : items) {
			item.screenPoint = controller.getScreenPoint(item.getGeoPoint());
			render.draw(canvas, item);
		}
	}

	/** A tap on an item's point hands the item's balloon to the balloon's listener. */
	public boolean onTap(float x, float y, View view) {
		for (int i = items.size() - 1; i >= 0; i--) {
			OverlayItem item = items.get(i);
			item.screenPoint = controller.getScreenPoint(item.getGeoPoint());
			BalloonItem balloon = item.getBalloonItem();
			if (balloon != null && balloon.getOnBalloonListener() != null
					&& item.getRectBounds().contains((int) x, (int) y)) {
				balloon.getOnBalloonListener().onBalloonViewClick(balloon, view);
				return true;
			}
		}
		return false;
	}
}
