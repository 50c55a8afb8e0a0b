// Stand-in for the map library (not served): hears what happens to a balloon.
package ru.yandex.yandexmapkit.overlay.balloon;

import android.view.View;

public interface OnBalloonListener {
	void onBalloonViewClick(BalloonItem balloonItem, View view);
	void onBalloonShow(BalloonItem balloonItem);
	void onBalloonHide(BalloonItem balloonItem);
	void onBalloonAnimationStart(BalloonItem balloonItem);
	void onBalloonAnimationEnd(BalloonItem balloonItem);
}
