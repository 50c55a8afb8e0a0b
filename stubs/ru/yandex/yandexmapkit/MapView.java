// Stand-in for the map library (not served; a renderer is not rebuilt here): a plain map view.
// It paints a background for the day or night scheme and the satellite layer, draws the
// overlays, and turns gestures into map events: a drag moves the map, a long press reports
// its point, a tap on an item hands its balloon to the balloon's listener.
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import ru.yandex.yandexmapkit.map.MapEvent;

public class MapView extends View {
	private final MapController controller;
	private final GestureDetector gestures;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		controller = new MapController(this);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return controller.getOverlayManager().onTap(e.getX(), e.getY(), MapView.this);
			}

			@Override
			public void onLongPress(MotionEvent e) {
				controller.notifyListeners(new MapEvent(MapEvent.MSG_LONG_PRESS, e.getX(), e.getY()));
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				controller.scrollBy(dx, dy);
				return true;
			}
		});
	}

	public MapController getMapController() {
		return controller;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		boolean satellite = controller.currentLayer.requestName.startsWith("sat");
		if (controller.nightMode)
			canvas.drawColor(satellite ? Color.rgb(20, 30, 20) : Color.rgb(30, 30, 50));
		else
			canvas.drawColor(satellite ? Color.rgb(90, 110, 70) : Color.rgb(235, 230, 215));
		controller.getOverlayManager().draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestures.onTouchEvent(event) || super.onTouchEvent(event);
	}
}
