// Stand-in for the map library (not served): one item of an overlay, a drawable at a point,
// with an optional balloon.
package ru.yandex.yandexmapkit.overlay;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class OverlayItem {
	private final GeoPoint geoPoint;
	private final Drawable drawable;
	private BalloonItem balloonItem;
	ScreenPoint screenPoint = new ScreenPoint(0, 0);

	public OverlayItem(GeoPoint geoPoint, Drawable drawable) {
		this.geoPoint = geoPoint;
		this.drawable = drawable;
	}

	public GeoPoint getGeoPoint() { return geoPoint; }
	Drawable getDrawable() { return drawable; }
	public BalloonItem getBalloonItem() { return balloonItem; }

	public void setBalloonItem(BalloonItem balloonItem) {
		this.balloonItem = balloonItem;
		balloonItem.setOverlayItem(this);
	}

	/** The drawable's own size, centred on the item's point on the screen. */
	public Rect getRectBounds() {
		int w = Math.max(drawable.getIntrinsicWidth(), 1);
		int h = Math.max(drawable.getIntrinsicHeight(), 1);
		int x = (int) screenPoint.getX();
		int y = (int) screenPoint.getY();
		return new Rect(x - w / 2, y - h / 2, x - w / 2 + w, y - h / 2 + h);
	}
}
