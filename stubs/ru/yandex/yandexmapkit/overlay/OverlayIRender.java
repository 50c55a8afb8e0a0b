// Stand-in for the map library (not served): draws an overlay's item, by default its drawable
// at its point.
package ru.yandex.yandexmapkit.overlay;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class OverlayIRender {
	public void draw(Canvas canvas, OverlayItem item) {
		Drawable d = item.getDrawable();
		if (d != null) {
			d.setBounds(item.getRectBounds());
			d.draw(canvas);
		}
	}
}
