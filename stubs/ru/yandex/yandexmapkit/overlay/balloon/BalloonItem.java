// Stand-in for the map library (not served): the text balloon of an overlay item.
package ru.yandex.yandexmapkit.overlay.balloon;

import android.content.Context;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class BalloonItem implements Comparable<Object> {
	private CharSequence text = "";
	private OnBalloonListener listener;
	private OverlayItem overlayItem;

	public BalloonItem(Context context, GeoPoint geoPoint) {
	}

	public void inflateView(Context context) {
	}

	public CharSequence getText() { return text; }
	public OverlayItem getOverlayItem() { return overlayItem; }
	public OnBalloonListener getOnBalloonListener() { return listener; }

	public void setText(CharSequence text) {
		this.text = text;
	}

	public void setOnBalloonListener(OnBalloonListener listener) {
		this.listener = listener;
	}

	public void setOverlayItem(OverlayItem overlayItem) {
		this.overlayItem = overlayItem;
	}

	@Override
	public int compareTo(Object other) {
		return 0;
	}
}
