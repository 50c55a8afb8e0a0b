/*
 * A map overlay item that carries the Radar it shows, which RadarRender reads for colours and
 * shapes.
 */
package com.solvalix.strelkamap;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class RadarOverlayItem extends OverlayItem 
{
	long id;
	Radar r;
	public RadarOverlayItem(GeoPoint gp, Drawable d, Radar r) {
		super(gp, d);
		
		this.r=r;
	}

}
