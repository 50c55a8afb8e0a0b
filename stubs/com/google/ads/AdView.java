// Stand-in for the ad service (not available here): a plain grey banner of the asked size. There
// is no ad network, so every load reports a network failure to the listener.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
	private AdListener listener;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		float dp = activity.getResources().getDisplayMetrics().density;
		setLayoutParams(new FrameLayout.LayoutParams((int) (size.width * dp), (int) (size.height * dp)));
		setBackgroundColor(Color.LTGRAY);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		if (listener != null)
			listener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NETWORK_ERROR);
	}

	public void destroy() {
		removeAllViews();
	}
}
