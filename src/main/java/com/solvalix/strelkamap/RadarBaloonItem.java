/*
 * A Yandex MapKit balloon item that is also its own balloon listener; it keeps the context it was
 * built with, and its listener callbacks do nothing.
 */
package com.solvalix.strelkamap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class RadarBaloonItem extends BalloonItem implements OnBalloonListener
{
	TextView twComment;
	TextView twRadar;
	TextView twDir;
	TextView twSpeed;
	TextView twCoord;
	ImageButton btnEdit;
	ImageButton btnFunc;
	Context context;
	
	public RadarBaloonItem(Context context, GeoPoint p) {
		
		super(context, p);
		this.context=context;
	}

	
	public void setOnViewClickListener() {
	}
	
	@Override
	public void inflateView(Context arg0) {
		
		// The radarbaloon layout is inflated with no parent, and setText("") leaves the balloon
		// text empty.
		LayoutInflater ilf= LayoutInflater.from(arg0);
		ViewGroup rootLayout = (ViewGroup)ilf.inflate(R.layout.radarbaloon, null);
		setText("");
				
}


	@Override
	public void onBalloonViewClick(BalloonItem arg0, View arg1) {
		
	}


	@Override
	public int compareTo(Object arg0) {
		// Every item compares equal to any other, so this gives no order among balloons.
		return 0;
	}


	@Override
	public void onBalloonAnimationEnd(BalloonItem arg0) {
		
	}


	@Override
	public void onBalloonAnimationStart(BalloonItem arg0) {
		
	}


	@Override
	public void onBalloonHide(BalloonItem arg0) {
		
	}


	@Override
	public void onBalloonShow(BalloonItem arg0) {
		
	}
}
