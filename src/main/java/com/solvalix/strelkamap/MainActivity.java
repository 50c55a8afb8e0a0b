/*
 * Hosts the map screen: it restores the saved center, zoom, day/night and traffic settings, builds
 * the map view, and wires the zoom, traffic, locate, day/night and add buttons. Map scroll and
 * zoom events and location updates all lead to MapMoved, which asks StrelkaReceiver to load
 * objects once the center leaves the inner band of the last loaded area. Results come back through
 * taskFinished, which stores the radar list and bounds and redraws the overlay with drawCams.
 * hasStrelka starts at -1 and blocks loading until setHasStrelka gives it a value; it also decides
 * whether the add button, the edit dialogs and the ad banner appear.
 */
package com.solvalix.strelkamap;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;
import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.overlay.location.OnMyLocationListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * Registers itself as the banner's AdListener; each of its ad callbacks below has an empty body.
 */
public class MainActivity extends FragmentActivity implements AdListener {
	static float OVERLOAD_DISTANCE = 3000;
	/**
	 * Default zoom, used when no zoom has been saved yet.
	 */
	static float DZOOM = 14;
	/**
	 * Data URI placed on the launcher shortcut's intent by createShortcutIntent.
	 */
	static String SHORTCUT_STRING = "strelkamap://shortcut";
	static boolean noads = false;
	StrelkaReceiver strelkaReceiver;
	/**
	 * camslist holds a copy of the latest list delivered to taskFinished and is what drawCams
	 * renders.
	 */
	ArrayList<Radar> camslist, uplist;
	boolean appInFront = false;
	boolean isShowJams = false;
	/**
	 * Kept in step with the map only on zoom-end events; the zoom buttons read it to keep zoom
	 * between 1 and 16.
	 */
	float currentZoom = DZOOM;
	int dayMode = 1;
	String currentMode = "map";
	/**
	 * oldCenterPoint is the center at the last completed load; while it is null, MapMoved always
	 * loads.
	 */
	GeoPoint centerPoint, oldCenterPoint;
	/**
	 * Bounds of the last load; they are handed to RadarRender and used by MapMoved to build the
	 * reload band.
	 */
	GeoPoint lefttop, rightbtm;
	float currentBearing = 0;
	int currentSpeed = 0;
	/**
	 * -99999 marks that there is no valid location fix.
	 */
	double currentLat = -99999, currentLng = -99999;
	String MY_AD_UNIT_ID = "";
	AdView adView = null;
	LinearLayout alayout = null;

	/**
	 * Three states: -1 not yet known, 0 absent, 1 present.
	 */
	int hasStrelka = -1;
	boolean isShowFastPanel = false;

	MapView mapView;
	MapController mMapController;
	OverlayManager mOverlayManager;
	Overlay camsoverlay,upoverlay;
	ProgressBar pbLoad;
	ImageView intflag, strflag;
	TextView tspeed;
	LinearLayout lspeed;
	int en0 = 1, en300 = 0;
	ImageButton addButton, dayButton, trafficButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Wraps the UI thread's current uncaught-exception handler in myLog, passing the previous
		// handler in.
		Thread.currentThread().setUncaughtExceptionHandler(
				new myLog(Thread.currentThread().getUncaughtExceptionHandler()));
		//--------------------------Defaults----------------------------------
		currentZoom = DZOOM;
		// Fallback center used when no saved center exists.
		centerPoint = new GeoPoint(55.81f, 37.575f);
		currentMode = "map";
		dayMode = 1;
		boolean fullscreen = false;
		boolean screenOn = false;
		hasStrelka = -1;
		//--------------------------My Prefs------------------------------------------
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// If reading any key throws, for example on a type mismatch, the keys before it keep their
		// loaded values and the rest keep the defaults set above.
		try {
			currentZoom = prefs.getFloat("currentZoom", currentZoom);
			dayMode = prefs.getInt("dayMode", dayMode);
			// Flags are stored as ints, where 1 means on and anything else means off.
			fullscreen = (prefs.getInt("fullscreen", 0) == 1) ? true : false;
			screenOn = (prefs.getInt("screenOn", 0) == 1) ? true : false;
			
			isShowJams = (prefs.getInt("showjams", 0) == 1)?true:false;
			isShowFastPanel = (prefs.getInt("showfastpanel", 0) == 1)?true:false;
			// The center is stored as floats, so a restored center loses double precision.
			centerPoint.setLat(prefs.getFloat("centerPointLat", (float)centerPoint.getLat()));
			centerPoint.setLon(prefs.getFloat("centerPointLon", (float)centerPoint.getLon()));
		} catch (Exception e) {
			myLog.elog(e);
		}
		//--------------------------Window UI Prefs------------------------------------------
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature has to run before setContentView; the platform rejects window
		// features requested after the content is set.
		setContentView(R.layout.main);
		ShortcutIcon();

		// Both flags go into one mask, so setFlags(ff, ff) sets only those bits and leaves the
		// other window flags alone.
		if (fullscreen || screenOn) {
			int ff = 0;
			if (fullscreen)
				ff |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			if (screenOn)
				ff |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			getWindow().setFlags(ff, ff);
		}
		// --------------------------Interface setup-----------------------------------------
		byte[] a = { 27, 67, 0, 48, 53 };
		byte[] b = {};

		// The progress bar and both source flags start hidden; showPB controls them from here on.
		pbLoad = (ProgressBar) findViewById(R.id.pbLoad);
		if (pbLoad != null) {
			pbLoad.setVisibility(View.GONE);
		}
		intflag = (ImageView) findViewById(R.id.intflag);
		strflag = (ImageView) findViewById(R.id.strflag);
		if (intflag != null) {
			intflag.setVisibility(View.GONE);
		}
		if (strflag != null) {
			strflag.setVisibility(View.GONE);
		}
		tspeed = (TextView) findViewById(R.id.tspeed);
		lspeed = (LinearLayout) findViewById(R.id.lspeed);
		alayout = (LinearLayout) findViewById(R.id.alayout);
		// ---------------------Intents------------------
		IntentFilter filter = new IntentFilter(new String(new byte[] {}));
		filter.addAction(new String(new char[] {}));
		// The receiver listens for connectivity changes and for StrelkaReceiver.LOADOBJECTS.
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(StrelkaReceiver.LOADOBJECTS);

		strelkaReceiver = new StrelkaReceiver(this);
		registerReceiver(strelkaReceiver, filter);
		// Until setHasStrelka runs, hasStrelka stays -1 and MapMoved loads nothing.
		if (strelkaReceiver != null)
			strelkaReceiver.SendHasStrelkaRequest();
		//------------------------PlusCameras-----------------------------------
		addButton = (ImageButton) findViewById(R.id.bAdd);
		// The add button stays hidden until setHasStrelka reports 1.
		if (addButton != null) {
			addButton.setVisibility(View.GONE);
		}
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (centerPoint != null) {
					runOnUiThread(new Runnable() {
						public void run() {
							Intent i = new Intent(MainActivity.this,
									EditActivity.class);
							i.putExtra("lat", centerPoint.getLat());
							i.putExtra("lng", centerPoint.getLon());
							i.putExtra("dir", (int) currentBearing);
							i.putExtra("", 0);
							// The cast applies before the multiplication, so the speed is rounded
							// down to a multiple of ten: 57 becomes 5.7, then 5, then 50.
							i.putExtra("speed",
									(int) (currentSpeed / 10.0F) * 10);
							// followGPS is 1 only when the speed is above 10.
							i.putExtra("followGPS", (currentSpeed > 10) ? 1
									: 0);
							startActivity(i);
						}
					});

				}
			}
		});
		//------------------------Day button mode--------------------
		dayButton = (ImageButton) findViewById(R.id.bDay);
		dayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Toggles between 1 and 0; the icon shows the mode a press would switch to, so the
				// night icon appears in day mode.
				dayMode = (dayMode == 1) ? 0 : 1;
				mMapController.setNightMode((dayMode != 1) ? true : false);
				dayButton.setImageResource((dayMode == 1) ? R.drawable.night
						: R.drawable.day);
			}
		});
		//-----------------------Plus zoom------------------------
		ImageButton plusButton = (ImageButton) findViewById(R.id.bPlus);
		plusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// currentZoom changes only when a zoom-end event arrives, so quick repeated taps
				// can pass this check before the value catches up.
				if (mMapController != null && currentZoom < 16)
					mMapController.zoomIn();
			}
		});
		//-----------------------Minus zoom------------------------
		ImageButton minusButton = (ImageButton) findViewById(R.id.bMinus);
		minusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (mMapController != null && currentZoom > 1)
					mMapController.zoomOut();
			}
		});
		//----------------------Traffic toggle--------------------	
		trafficButton = (ImageButton) findViewById(R.id.bTraffic);
		trafficButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (mMapController != null) {
					// The state is read from the controller rather than from isShowJams, which is
					// only synced in onPause.
					boolean value = !mMapController.isJamsVisible();
					mMapController.setJamsVisible(value);
					trafficButton.setImageResource(value?R.drawable.traffik:R.drawable.traffik0);
				}
			}
		});
		//----------------------Locator button------------------------
		ImageButton locateButton = (ImageButton) findViewById(R.id.bLocate);
		locateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (mMapController != null) {
					mOverlayManager.getMyLocation().findMe();
				}
			}
		});
		mapView = (MapView) findViewById(R.id.map);
		// Needs mapView and the restored currentZoom, centerPoint, dayMode and isShowJams, all set
		// above.
		PrepareMapView();
	}
	/**
	 * Records presence, shows or hides the add button and refreshes the ads. When the old value
	 * was -1, MapMoved had been skipping every load, so it runs now. Example: a first call with
	 * true goes from -1 to 1, shows the button, calls MapMoved(false) and removes the banner.
	 */
	void setHasStrelka(boolean has){
		int oldvalue=hasStrelka;
		hasStrelka=(has)?1:0;
		addButton.setVisibility((hasStrelka==1)?View.VISIBLE:View.GONE);
		if(oldvalue==-1) MapMoved(false);
		workWithAds();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// appInFront has to be true before MapMoved, or MapMoved returns without loading.
		appInFront = true;
		if (strelkaReceiver != null)
			strelkaReceiver.SendHasStrelkaRequest();
		try {
			isShowJams = (prefs.getInt("showjams", 0) == 1)?true:false;
		} catch (Exception e) {
			myLog.elog(e);
		}
		// Forces a reload on every resume, for example after EditActivity returns, as long as
		// hasStrelka is known.
		MapMoved(true);		
		if (mMapController != null){
			trafficButton.setImageResource((mMapController.isJamsVisible())?R.drawable.traffik:R.drawable.traffik0);
		}
		dayButton.setImageResource((dayMode == 1) ? R.drawable.night
				: R.drawable.day);
		// The speed panel stays hidden until a location fix reports a positive speed.
		if(lspeed != null) lspeed.setVisibility(View.GONE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		appInFront = false;
		// Copies the live traffic state so the saved value matches what is shown.
		if (mMapController != null)
			isShowJams = mMapController.isJamsVisible();
		if (prefs != null) {
			try {
				SharedPreferences.Editor ed = prefs.edit();
				ed.putFloat("currentZoom", currentZoom);
				ed.putString("currentMode", currentMode);
				ed.putInt("dayMode", dayMode);
				// Saves the center recorded by the last MapMoved call, not a fresh read from the
				// map.
				ed.putFloat("centerPointLat", (float)centerPoint.getLat());
				ed.putFloat("centerPointLon", (float)centerPoint.getLon());
	
				ed.putInt("showjams", (isShowJams)?1:0);
				// commit writes synchronously, so the values are stored before onPause returns.
				ed.commit();
			} catch (Exception e) {
				myLog.elog(e);
			}
		}
	}

	private SharedPreferences prefs;

	@Override
	protected void onDestroy() {
		if (strelkaReceiver != null) {
			// Any running load task is cancelled and detached before the receiver is unregistered
			// and dropped.
			if (strelkaReceiver.loadtask != null) {
				strelkaReceiver.loadtask.cancel(true);
				strelkaReceiver.loadtask.unlinkActivity();
				strelkaReceiver.loadtask = null;
			}
			unregisterReceiver(strelkaReceiver);
		}
		strelkaReceiver = null;
		if (adView != null)
			adView.destroy();
		super.onDestroy();
	}
	/**
	 * Posted 350 ms after an edit broadcast from a balloon dialog, to force a fresh load and
	 * redraw.
	 */
	private Runnable reloadObjectsAfterDelay = new Runnable() {
		public void run() {
			MapMoved(true);
		}
	};
	void PrepareMapView() {
		if (mapView != null) {
			mapView.setVisibility(View.VISIBLE);
			mMapController = mapView.getMapController();
			// Zoom is set first; the center is then applied without animation on the UI thread.
			mMapController.setZoomCurrent(currentZoom);
			runOnUiThread(new Runnable(){
				public void run(){
					if (centerPoint != null) {
						mMapController.setPositionNoAnimationTo(centerPoint);
					}
				}
			});
			mMapController.addMapListener(new OnMapListener() {
				@Override
				public void onMapActionEvent(MapEvent event) {
					switch (event.getMsg()) {
					// A scroll end reloads only when the center leaves the band; a zoom end forces
					// a reload because the visible area changes.
					case MapEvent.MSG_SCROLL_END:
						MapMoved(false);
						break;
					case MapEvent.MSG_ZOOM_END:
					case 9:
						currentZoom = mMapController.getZoomCurrent();
						MapMoved(true);
						break;
					case MapEvent.MSG_LONG_PRESS:
						// long press opens the editor at the pressed point
						final ScreenPoint xy=new ScreenPoint(event.getX(),event.getY());
						// A long press opens the editor only when hasStrelka is 1, with the
						// pressed screen point converted to map coordinates.
						if (xy!=null && hasStrelka==1) {
							runOnUiThread(new Runnable() {
								public void run() {
										GeoPoint t = mMapController.getGeoPoint(xy);
										if(t!=null){
											Intent i = new Intent(MainActivity.this,EditActivity.class);
											i.putExtra("lat", t.getLat());
											i.putExtra("lng", t.getLon());
											// A long-press point has no heading, so the direction
											// is sent as 0.
											i.putExtra("dir", 0);
											i.putExtra("", 0);
											startActivity(i);
										}
								}
							});
						}
						break;
					}
				}
			});
			mMapController.setHDMode(false);
			mMapController.setNightMode((dayMode == 1) ? false : true);
			mMapController.setJamsVisible(isShowJams);

			// Picks the layer whose requestName starts with the three characters in currentMode,
			// which defaults to "map".
			List<MapLayer> mlist = mMapController.getListMapLayer();
			if (mlist != null) {
				for (MapLayer mapLayer : mlist) {
					String ms = mapLayer.requestName.substring(0, 3);
					if (ms.equals(currentMode))
						mMapController.setCurrentMapLayer(mapLayer);
				}
			}

			mOverlayManager = mMapController.getOverlayManager();
			mOverlayManager.getMyLocation().addMyLocationListener(
					new OnMyLocationListener() {
						@Override
						public void onMyLocationChange(MyLocationItem location) {
							// Type 1 is treated as a usable fix; any other type resets bearing and
							// speed to 0 and position to the -99999 marker.
							if(location.getType()==1){
								currentLat=location.getGeoPoint().getLat();
								currentLng=location.getGeoPoint().getLon();
								currentBearing = location.getBearing();
								currentSpeed = (int) location.getSpeed();
								// Speeds outside 0..300 are treated as noise, so 350 becomes 0;
								// the speed panel shows only when the speed is above 0.
								if (currentSpeed > 300 || currentSpeed < 0)
									currentSpeed = 0;
								if (lspeed!=null && tspeed!=null){
									if (currentSpeed > 0){
										tspeed.setText("" + currentSpeed);
										lspeed.setVisibility(View.VISIBLE);
									}else {
										tspeed.setText("");
										lspeed.setVisibility(View.GONE);
									}
								}
							}else{
								currentBearing = 0;
								currentSpeed = 0;
								currentLat=-99999;
								currentLng=-99999;
								if (tspeed != null)	{
									tspeed.setText("");
								}
							}
							if (currentSpeed > 300 || currentSpeed < 0)
								currentSpeed = 0;
							// Every location update runs a non-forced load check.
							MapMoved(false);
						}
					});
		}
	}


	/**
	 * Returns without doing anything unless the map exists, the activity is in front and
	 * hasStrelka is known. It trims one fifth of the span from each side of the last loaded box
	 * and loads when there has been no load yet, the load is forced, there are no bounds, or the
	 * center lies outside the trimmed band. Example: latitudes 55.70 to 55.90 give a span of 0.20
	 * and a trim of 0.04, so the band is 55.74 to 55.86 and a center at 55.87 triggers a load.
	 */
	private void MapMoved(boolean mustLoad) {
		if (mapView != null && mMapController != null && appInFront
				&& hasStrelka != -1) {
				centerPoint = mMapController.getMapCenter();
				GeoPoint loadpt = centerPoint;
				if (loadpt != null) {
					double w1 = centerPoint.getLat(), w2 = centerPoint.getLat(), h1 = centerPoint
							.getLon(), h2 = centerPoint.getLon();
					if (lefttop != null && rightbtm != null) {
						double mw, mh;
						w1 = lefttop.getLat();
						w2 = rightbtm.getLat();
						// Swapping keeps w1 <= w2 and h1 <= h2 whichever corner holds the larger
						// value.
						if (w1 > w2) {
							mw = w1;
							w1 = w2;
							w2 = mw;
						}
						h1 = lefttop.getLon();
						h2 = rightbtm.getLon();
						if (h1 > h2) {
							mh = h1;
							h1 = h2;
							h2 = mh;
						}

						mw = (w2 - w1) / 5.0;
						mh = (h2 - h1) / 5.0;
						w1 += mw;
						w2 -= mw;
						h1 += mh;
						h2 -= mh;
					}
					if (oldCenterPoint == null
							|| mustLoad
							|| (lefttop == null || rightbtm == null)
							|| (centerPoint.getLat() < w1
									|| centerPoint.getLat() > w2
									|| centerPoint.getLon() < h1 || centerPoint
									.getLon() > h2)) {
						if (strelkaReceiver != null) {
							// mustLoad is passed on to the receiver.
							strelkaReceiver.LoadObjects(mustLoad);
						}
					}
				}
			
		}
	}
	/**
	 * Rebuilds the overlay from scratch each time: it removes the old one, adds one item with a
	 * balloon for each radar, attaches RadarRender with the current bounds, adds the overlay and
	 * repaints. It touches views, so taskFinished posts it to the UI thread. Nothing happens until
	 * camslist and centerPoint exist.
	 */
	public void drawCams() {
		if (mMapController != null && mOverlayManager != null && centerPoint != null && camslist != null) {
				Resources res=getResources();
				
				clearCams();
				camsoverlay = new Overlay(mMapController);
				for (Radar r : camslist) {
					if (r != null) {
						GeoPoint gp = r.getGeoPoint();
						Drawable d;
						// Type "950" is drawn with the empty24 drawable, and clicks on its balloon
						// open no dialog.
						if(r.type.equals("950")){
							d=res.getDrawable(R.drawable.empty24);
						} else {
							d=res.getDrawable(r.getIconId(this));
						}
						if (d != null) {
							RadarOverlayItem radar = new RadarOverlayItem(gp, d,r);
							BalloonItem bradar = new BalloonItem(this, gp);
							bradar.setText(r.getBaloonInfo(this,hasStrelka));
							//--------------Baloon Click Listener----------------------
							bradar.setOnBalloonListener(new OnBalloonListener(){
								public void onBalloonAnimationEnd(BalloonItem arg0) {								}
								public void onBalloonAnimationStart(BalloonItem arg0) {								}
								public void onBalloonHide(BalloonItem arg0) {								}
								public void onBalloonShow(BalloonItem arg0) {								}
								// The dialog appears only when hasStrelka is 1. uptype 0 offers a
								// block action, 1 offers delete and edit, 2 offers delete only;
								// any other uptype shows the message with no buttons.
								public void onBalloonViewClick(BalloonItem bln, View arg1) {								
									RadarOverlayItem roi=(RadarOverlayItem)bln.getOverlayItem();
									if(roi != null){
										Radar r=roi.r;
										if(r!=null && !"950".equals(r.type) && hasStrelka==1){
											String msg=getString(R.string.baloonDialogMessageR);
											if(r.uptype == 1) msg=getString(R.string.baloonDialogMessageU);
											else if(r.uptype==2) msg=getString(R.string.baloonDialogMessageUD);
											AlertDialog.Builder adb=new AlertDialog.Builder(MainActivity.this);
											adb.setIcon(android.R.drawable.ic_dialog_alert);
											adb.setTitle(R.string.baloonOptionsDialogTitle);
											adb.setMessage(msg);
											if(r.uptype == 0){
												
												adb.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														Intent i = r.makeIntent("com.solvalix.StrelkaGPS.action.EditUP",Radar.ST_FUNC_BLOCK);
														sendBroadcast(i);
														myLog.myToast(MainActivity.this,R.drawable.okhand,getString(R.string.st_SendOKTitle),getString(R.string.st_SendOKMessage),1);
														// The click runs on the UI thread, so this Handler
														// posts the reload back to that thread.
														Handler myHandler = new Handler();
														myHandler.postDelayed(reloadObjectsAfterDelay,350);														
													}
												});
											} else if((r.uptype == 1)||(r.uptype == 2)){
												adb.setPositiveButton(R.string.baloonDialogButtonUPDel, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														Intent i = r.makeIntent("com.solvalix.StrelkaGPS.action.EditUP",Radar.ST_FUNC_DEL);
														sendBroadcast(i);
														myLog.myToast(MainActivity.this,R.drawable.okhand,getString(R.string.st_SendOKTitle),getString(R.string.st_SendOKMessage),1);
														Handler myHandler = new Handler();
														myHandler.postDelayed(reloadObjectsAfterDelay,350);														
													}
												});
												if(r.uptype == 1){
													adb.setNegativeButton(R.string.baloonDialogButtonUPEdit, new DialogInterface.OnClickListener() {
			
														public void onClick(DialogInterface dialog, int which) {
															if (r != null) {
																Intent i = r.makeIntent(MainActivity.this,EditActivity.class,Radar.ST_FUNC_EDIT);
																startActivity(i);
															}
														}
													});
												}
											}
											adb.show();
										}
									}
								}
							});
							radar.setBalloonItem(bradar);
							if (camsoverlay != null && radar != null)
								camsoverlay.addOverlayItem(radar);
						}
					}
				}
				if (camsoverlay != null){
					// RadarRender gets the bounds current at draw time; later loads build a new
					// overlay and renderer.
					camsoverlay.setIRender(new RadarRender(camsoverlay,lefttop,rightbtm));
					mOverlayManager.addOverlay(camsoverlay);
				}
				if (mMapController != null) {
					mMapController.notifyRepaint();
				}			
		}
	}

	/**
	 * Removes and empties the current overlay, and sets camsoverlay to null so the next draw
	 * starts fresh.
	 */
	public void clearCams() {
		if (mMapController != null && mOverlayManager != null) {
			if (camsoverlay != null) {
				mOverlayManager.removeOverlay(camsoverlay);
				camsoverlay.clearOverlayItems();
			}
			camsoverlay=null;
		}
	}

	/**
	 * Switches views on the UI thread. Showing hides both flags; hiding reveals intflag when src
	 * is 1, strflag when src is 2, and neither otherwise. Nothing happens if pbLoad is null.
	 */
	public void showPB(final boolean isShow, final int src) {
		if (pbLoad != null)
			runOnUiThread(new Runnable() {
				public void run() {
					if (isShow) {
						if (pbLoad != null)
							pbLoad.setVisibility(View.VISIBLE);
						if (intflag != null)
							intflag.setVisibility(View.GONE);
						if (strflag != null)
							strflag.setVisibility(View.GONE);
					} else {
						if (pbLoad != null)
							pbLoad.setVisibility(View.GONE);
						if (intflag != null)
							intflag.setVisibility((src == 1) ? View.VISIBLE
									: View.GONE);
						if (strflag != null)
							strflag.setVisibility((src == 2) ? View.VISIBLE
									: View.GONE);
					}
				}
			});
	}

	public void taskError() {

	}

	/**
	 * Copies the delivered radars into camslist and then empties the caller's list, so that list
	 * must not be read afterwards. The current centerPoint, set by MapMoved, becomes
	 * oldCenterPoint; the bounds are replaced only when they are not null.
	 */
	public void taskFinished(ArrayList<Radar> newradarlist, GeoPoint LT,
			GeoPoint RB) {
		if (camslist != null)
			camslist.clear();
		else
			camslist = new ArrayList<Radar>(20);
		if (camslist != null && newradarlist != null) {
			camslist.addAll(newradarlist);
		}
		if (newradarlist != null) {
			newradarlist.clear();
		}
		oldCenterPoint = new GeoPoint(centerPoint.getLat(), centerPoint.getLon());
		if(LT != null) lefttop = new GeoPoint(LT.getLat(), LT.getLon());
		if(RB != null) rightbtm = new GeoPoint(RB.getLat(), RB.getLon());
		runOnUiThread(new Runnable(){
			public void run() {
				try {
					// drawCams runs on the UI thread; any exception is logged instead of thrown.
					drawCams();
				} catch (Exception e) {
					myLog.elog(e);
				}
			}
		});		
		workWithAds();
	}

	/**
	 * Runs on the UI thread. When hasStrelka is 1 it destroys the banner and hides its layout.
	 * Otherwise, including while the value is still -1, it creates the banner once and requests a
	 * new ad on every call, putting it back as the first child of alayout.
	 */
	void workWithAds() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (hasStrelka == 1) {
					if (adView != null)
						adView.destroy();
					adView = null;
					alayout.removeAllViews();
					alayout.setVisibility(View.GONE);
				} else {
					try{
						if (adView == null) {
							adView = new AdView(MainActivity.this,
									AdSize.BANNER, MY_AD_UNIT_ID);
							adView.setAdListener(MainActivity.this);
						}
						if (adView != null) {
							try {
								adView.loadAd(new AdRequest());
								alayout.removeAllViews();
								alayout.addView(adView, 0);
							} catch (Exception e) {
								myLog.elog(e);
							}
						}
					}catch (Exception e) {
						myLog.elog(e);
					}
				}
			}
		});
	}
	/**
	 * Adds the launcher shortcut only while the "shortcutInstalled" preference is 0, then sets it
	 * to 1, so later calls do nothing. It relies on prefs already being assigned in onCreate.
	 */
	public void ShortcutIcon() {
		if (prefs != null) {
			int isShortcut = prefs.getInt("shortcutInstalled", 0);
			if (isShortcut == 0) {
				Intent sIntent=createShortcutIntent();
				Intent addIntent = new Intent();
				addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
						sIntent);				
				addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
						getString(R.string.app_name));
				addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
						Intent.ShortcutIconResource.fromContext(this,
								R.drawable.ic_launcher));
				addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
				sendBroadcast(addIntent);
				prefs.edit().putInt("shortcutInstalled", 1).commit();
			}
		}
	}
	/**
	 * The shortcut opens this activity with ACTION_MAIN and SHORTCUT_STRING as its data.
	 */
	private Intent createShortcutIntent() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.setData(Uri.parse(SHORTCUT_STRING));
		return intent;
	}
	@Override
	public void onDismissScreen(Ad arg0) {
	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
	}

	@Override
	public void onLeaveApplication(Ad arg0) {
	}

	@Override
	public void onPresentScreen(Ad arg0) {
	}

	@Override
	public void onReceiveAd(Ad arg0) {
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the activity and is consumed; every other key returns false and is
		// not consumed.
		boolean b=false;
        if(keyCode==KeyEvent.KEYCODE_BACK) {
                finish();
                b=true;
        }
        return b;
	}
}
