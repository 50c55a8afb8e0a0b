/*
 * Runs a screen for editing one map point: its position, direction, direction type, type, speed
 * limit and comment. Starting values come from the launching intent's extras, and saved state
 * overrides them after a restart. The user can pan the Yandex map, follow GPS or drag a marker to
 * set the angle. Two overlay views, aView and tView, both draw from the shared angle field and are
 * redrawn whenever it changes. On OK the values are read back from the widgets, checked, and then
 * returned to the caller or broadcast, depending on resultMethod.
 */
package com.solvalix.strelkamap;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.overlay.location.OnMyLocationListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class EditActivity extends Activity {

	FrameLayout aframe, tframe;
	EditText editLat, editLng, editDir, editCmnt;
	ImageButton buttonType;
	TextView buttonSpeed;
	/**
	 * How the result is delivered: 1 returns it to the calling activity, and any other value
	 * broadcasts it. Only 0 also shows a confirmation toast.
	 */
	int resultMethod = 0;

	/**
	 * -999 means the coordinate is unset. Any value outside ±200 is replaced with a default centre
	 * in onCreate.
	 */
	double lat = -999, lng = -999;
	int angle = 45;
	String radarType = "";
	int speedLimit = 0;
	int Dirtype = 0;
	String comment = "";
	private String uniqueID = null;
	private long id = -1;
	private int status = 0;

	Drawable defaultBackground = null;
	aView asurf;
	MapController mMapController;
	MapView mapView;
	GeoPoint centerPoint;
	ToggleButton tbfollowGPS = null;
	ToggleButton tbMode = null;
	boolean followGPS = false;
	boolean mustSetNewPosition = false;
	String currentMode = "map";
	OnMyLocationListener omml = null;

	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set a canceled result first, so leaving by Back returns RESULT_CANCELED with the
		// original intent. Only OK replaces it.
		setResult(RESULT_CANCELED, getIntent());

		setContentView(R.layout.editactivity);

		setTitle(getString(R.string.atitle) + " - "
				+ getString(R.string.edittitle));
		// обработчик нераспсанных ошибок
		Thread.currentThread().setUncaughtExceptionHandler(
				new myLog(Thread.currentThread().getUncaughtExceptionHandler()));

		currentMode = "map";
		// get prefs
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		editLat = (EditText) findViewById(R.id.editLat);
		editLng = (EditText) findViewById(R.id.editLng);
		editDir = (EditText) findViewById(R.id.editDir);
		editCmnt = (EditText) findViewById(R.id.editComment);

		// инициализация
		resultMethod = 0;

		Intent intt = getIntent();

		if (intt != null) {
			if (intt.hasExtra("upointid"))
				this.id = intt.getLongExtra("upointid", this.id);
			if (intt.hasExtra("uuid"))
				this.uniqueID = intt.getStringExtra("uuid");
			if (intt.hasExtra("rm"))
				this.resultMethod = intt.getIntExtra("rm", this.resultMethod);
			// Extras without a hasExtra check fall back to the current field values. The string
			// extras become null when absent.
			radarType = intt.getStringExtra("type");
			lng = intt.getDoubleExtra("lng", lng);
			lat = intt.getDoubleExtra("lat", lat);
			speedLimit = intt.getIntExtra("speed", speedLimit);
			angle = intt.getIntExtra("dir", angle);
			Dirtype = intt.getIntExtra("dirtype", Dirtype);
			comment = intt.getStringExtra("comment");
			status = intt.getIntExtra("status", status);
			if (intt.hasExtra("followGPS"))
				followGPS = (intt.getIntExtra("followGPS", 0) == 1);

		}
		// Saved state is read after the intent, so after a recreation it overrides the launch
		// extras.
		if (savedInstanceState != null) {
			this.id = savedInstanceState.getLong("upointid", this.id);
			this.uniqueID = savedInstanceState.getString("uuid");
			this.resultMethod = savedInstanceState.getInt("rm");
			radarType = savedInstanceState.getString("type");
			lng = savedInstanceState.getDouble("lng", lng);
			lat = savedInstanceState.getDouble("lat", lat);
			speedLimit = savedInstanceState.getInt("speed", speedLimit);
			angle = savedInstanceState.getInt("dir", angle);
			Dirtype = savedInstanceState.getInt("dirtype", Dirtype);
			comment = savedInstanceState.getString("comment");
			status = savedInstanceState.getInt("status", status);
			followGPS = (savedInstanceState.getInt("followGPS", 0) == 1);
		}
		// Any id that is missing or shorter than 10 characters is replaced with a fresh random
		// UUID. It also names the photo files in generateFileUri.
		if (uniqueID == null || uniqueID.length() < 10) {
			uniqueID = UUID.randomUUID().toString();
		}
		// Catches the -999 sentinel as well as garbage input. Example: lat = -999 fails the range
		// check, so the map opens at 55.75, 37.55.
		if (lat < -200 || lat > 200 || lng < -200 || lng > 200) {
			lat = 55.75;
			lng = 37.55;
		}
		centerPoint = new GeoPoint(lat, lng);

		aframe = (FrameLayout) findViewById(R.id.aframe);
		tframe = (FrameLayout) findViewById(R.id.tframe);
		mapView = (MapView) findViewById(R.id.map);
		if (aframe != null) {
			aframe.removeAllViews();
			asurf = new aView(this);
			aframe.addView(asurf);
		}
		if (tframe != null) {
			tframe.removeAllViews();
			tView tsurf = new tView(this);
			tframe.addView(tsurf);
		}
		if (editDir != null) {
			editDir.addTextChangedListener(new TextWatcher() {
				// Blank text keeps the previous angle. Non-numeric text throws inside the try, is
				// logged, and leaves both overlays as they were.
				public void afterTextChanged(Editable s) {
					try {
						String ss = s.toString().trim();
						if (ss.length() > 0)
							angle = Integer.parseInt(ss);
						if (aframe != null)
							aframe.invalidate();
						if (tframe != null)
							tframe.invalidate();
					} catch (Exception e) {
						myLog.elog(e);
					}
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
			});

			editDir.setText("" + angle);
		}

		if (mapView != null) {
			mMapController = mapView.getMapController();
		}
		// The field is only updated when a scroll finishes, not on every intermediate scroll step.
		mMapController.addMapListener(new OnMapListener() {
			public void onMapActionEvent(MapEvent event) {
				switch (event.getMsg()) {
				case MapEvent.MSG_SCROLL_END:
					MapMoved();
					break;
				}
			}
		});
		omml = new OnMyLocationListener() {

			@Override
			public void onMyLocationChange(MyLocationItem myLocationItem) {
				final double currentLat = myLocationItem.getGeoPoint().getLat();
				final double currentLng = myLocationItem.getGeoPoint().getLon();
				angle = (int) myLocationItem.getBearing();
				centerPoint = mMapController.getMapCenter();
				if (centerPoint != null)
					runOnUiThread(new Runnable() {
						public void run() {
							if (editLat != null)
								editLat.setText(String.format(Locale.US,
										"%.5f", currentLat));
							if (editLng != null)
								editLng.setText(String.format(Locale.US,
										"%.5f", currentLng));
							centerPoint.setLat(currentLat);
							centerPoint.setLon(currentLng);
							mMapController
									.setPositionNoAnimationTo(centerPoint);
							mustSetNewPosition = false;
							changeAngle();
						}
					});
			}
		};
		// Must run after omml is assigned, because setFollowGPS does nothing while omml is null.
		setFollowGPS();

		tbfollowGPS = (ToggleButton) findViewById(R.id.tbFollow);
		if (tbfollowGPS != null) {
			tbfollowGPS.setChecked(followGPS);
			tbfollowGPS.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					followGPS = tbfollowGPS.isChecked();
					setFollowGPS();
				}
			});
		}
		tbMode = (ToggleButton) findViewById(R.id.tbMode);
		if (tbMode != null) {
			tbMode.setChecked(currentMode.equals("sat"));
			tbMode.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Flips between the two layer prefixes that setMapMode matches against.
					currentMode = currentMode.equals("map") ? "sat" : "map";
					setMapMode(currentMode);
				}
			});
		}

		final RadarTypeList rtl = new RadarTypeList(this, true, false);

		buttonType = (ImageButton) findViewById(R.id.buttonType);
		if (buttonType != null)
			defaultBackground = buttonType.getBackground().getConstantState()
					.newDrawable();

		buttonType.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final ArrayAdapter<RadarType> adapter = rtl
						.getSingleDialogAdapter();
				AlertDialog.Builder adb = new AlertDialog.Builder(
						EditActivity.this);
				adb.setTitle(R.string.up_ChooseType);
				adb.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						RadarType r = adapter.getItem(which);
						if (r != null) {
							int resid = r.getImageResId();
							if (buttonType != null && resid > 0)
								buttonType.setBackgroundResource(resid);
							radarType = r.type;
						}
					}
				});
				adb.show();
			}
		});

		buttonSpeed = (TextView) findViewById(R.id.buttonSpeed);

		buttonSpeed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder adb = new AlertDialog.Builder(
						EditActivity.this);
				String[] sa = { "0", "20", "30", "40", "50", "60", "70", "80",
						"90", "100", "110", "120", "130" };
				for (int i = 0; i < sa.length; i++)
					sa[i] += getString(R.string.st_kmh);
				adb.setTitle(R.string.up_ChooseSpeed);
				adb.setItems(sa, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Maps the list index back to km/h. Index 0 gives 0, meaning no limit. Any
						// other index i gives i*10+10, so index 1 gives 20 and index 12 gives 130,
						// matching the labels built above.
						speedLimit = 0;
						if (which > 0)
							speedLimit = which * 10 + 10;
						int resid = R.drawable.spbkg;
						if (buttonSpeed != null)
							if (speedLimit > 0 && resid > 0) {
								buttonSpeed.setBackgroundResource(resid);
								buttonSpeed.setText(String.valueOf(speedLimit));
							} else {
								if (defaultBackground != null)
									setBG(buttonSpeed, defaultBackground);
								buttonSpeed.setText("");
							}
					}
				});
				adb.show();
			}
		});

		// Runs after both buttons are found and defaultBackground is captured, because setUIValues
		// restyles them.
		setUIValues();

		Button buttonOK = (Button) findViewById(R.id.buttonOK);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns false when type or coordinates are missing or a field fails to parse. In
				// that case the activity stays open and an error toast is shown.
				boolean flagOK = getUIValues();

				if (flagOK) {
					Intent intt = null;
					if (resultMethod == 1) // activity
						intt = getIntent();
					else
						try {
							// broadcast the edited point
							intt = new Intent(
									"com.solvalix.StrelkaGPS.action.EditUP");
						} catch (Exception e) {
							myLog.elog(e);
						}

					if (intt != null) {
						intt.putExtra("type", radarType);
						intt.putExtra("speed", speedLimit);
						intt.putExtra("lng", lng);
						intt.putExtra("lat", lat);
						intt.putExtra("dir", angle);
						intt.putExtra("dirtype", Dirtype);
						intt.putExtra("comment", comment);
						intt.putExtra("upointid", id);
						// The id goes out under "upuid", while the incoming extra and the saved
						// state use "uuid".
						intt.putExtra("upuid", uniqueID);

						if (resultMethod == 1) { // activity
							setResult(RESULT_OK, intt);
						} else {
							sendBroadcast(intt);
							if (resultMethod == 0) {
								myLog.myToast(EditActivity.this, R.drawable.okhand,
										getString(R.string.st_SendOKTitle),
										getString(R.string.st_SendOKMessage), 1);
							}
						}
					}
					finish();
				} else {
					myLog.myToast(EditActivity.this, R.drawable.erricon,
							getString(R.string.st_Error),
							getString(R.string.st_DialogError), 1);
				}
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Pulls the current widget text into the fields first, so unconfirmed edits survive the
		// restart. The keys mirror those read in onCreate.
		getUIValues();
		outState.putString("type", radarType);
		outState.putInt("speed", speedLimit);
		outState.putDouble("lng", lng);
		outState.putDouble("lat", lat);
		outState.putInt("dir", angle);
		outState.putInt("dirtype", Dirtype);
		outState.putString("comment", comment);
		outState.putLong("upointid", id);
		outState.putString("uuid", uniqueID);
		outState.putInt("status", status);
		outState.putInt("rm", resultMethod);
		outState.putInt("followGPS", followGPS ? 1 : 0);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Zoom is reset to 14 on every resume, including the first.
		if (mMapController != null)
			mMapController.setZoomCurrent(14f);
	}

	void MapMoved() {
		// Called from the scroll-end listener. The map centre becomes the point's coordinates only
		// through the edit fields, which getUIValues reads on OK.
		centerPoint = mMapController.getMapCenter();
		if (centerPoint != null)
			runOnUiThread(new Runnable() {
				public void run() {
					if (editLat != null)
						editLat.setText(String.format(Locale.US, "%.5f",
								centerPoint.getLat()));
					if (editLng != null)
						editLng.setText(String.format(Locale.US, "%.5f",
								centerPoint.getLon()));
				}
			});
	}

	void setUIValues() {
		// write values to UI

		if (editLng != null)
			editLng.setText(String.format("%.5f", lng));
		if (editLat != null)
			editLat.setText(String.format("%.5f", lat));
		if (editDir != null)
			editDir.setText(String.format("%d", angle));
		// Only 0, 1 and 2 have radio buttons. Any other value leaves the radio group untouched.
		if (Dirtype == 0) {
			((RadioButton) findViewById(R.id.updirtype0)).setChecked(true);
		} else if (Dirtype == 1) {
			((RadioButton) findViewById(R.id.updirtype1)).setChecked(true);
		} else if (Dirtype == 2) {
			((RadioButton) findViewById(R.id.updirtype2)).setChecked(true);
		}
		if (editCmnt != null) {
			if (comment != null)
				editCmnt.setText(comment);
		}
		if (radarType != null && radarType.length() > 0) {
			RadarType r = new RadarType(this, radarType);
			if (r != null) {
				int resid = r.getImageResId();
				if (buttonType != null && resid > 0)
					buttonType.setBackgroundResource(resid);
			}
		}
		// Same styling as the speed dialog: the badge background with the number, or the captured
		// plain background with empty text.
		if (speedLimit > 0) {
			buttonSpeed.setBackgroundResource(R.drawable.spbkg);
			buttonSpeed.setText(String.valueOf(speedLimit));
		} else {
			if (defaultBackground != null)
				setBG(buttonSpeed, defaultBackground);
			buttonSpeed.setText("");
		}
		if (uniqueID == null || uniqueID.length() < 10) {
			uniqueID = UUID.randomUUID().toString();
		}

	}

	boolean getUIValues() {
		boolean flagOK = false;

		try {
			// Fields are assigned one at a time. If a later parse throws, the earlier ones keep
			// their new values while the method returns false.
			lat = Float.parseFloat(editLat.getText().toString().trim()
					.replace(",", "."));
			lng = Float.parseFloat(editLng.getText().toString().trim()
					.replace(",", "."));
			// The comma replacement does not help here: text like "45.5" still fails parseInt and
			// makes the whole read fail.
			angle = Integer.parseInt(editDir.getText().toString().trim()
					.replace(",", "."));
			if (editCmnt != null) {
				comment = editCmnt.getText().toString().trim();
			}
			if (((RadioButton) findViewById(R.id.updirtype0)).isChecked()) {
				Dirtype = 0;
			} else if (((RadioButton) findViewById(R.id.updirtype1))
					.isChecked()) {
				Dirtype = 1;
			} else if (((RadioButton) findViewById(R.id.updirtype2))
					.isChecked()) {
				Dirtype = 2;
			}
			// Checks that a type has been chosen and that neither coordinate is at or below the
			// -999 sentinel.
			flagOK = (radarType != null) && (radarType.length() > 0)
					&& (lat > -999) && (lng > -999);
		} catch (Exception e) {
			myLog.elog(e);
		}
		return flagOK;
	}

	/**
	 * Redraws both overlays and echoes the angle into editDir, whose watcher parses it back and
	 * invalidates the views again.
	 */
	void changeAngle() {
		if (aframe != null)
			aframe.invalidate();
		if (tframe != null)
			tframe.invalidate();
		if (editDir != null)
			editDir.setText("" + angle);
	}

	void setBG(TextView tw, Drawable d) {
		// View.setBackground exists only from API 16. Older devices take the setBackgroundDrawable
		// path.
		if (Build.VERSION.SDK_INT < 16) {
			tw.setBackgroundDrawable(d);
		} else {
			setBGApi16(tw, d);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	void setBGApi16(TextView tw, Drawable d) {
		tw.setBackground(d);
	}

	/**
	 * Builds <external storage>/StrelkaMap/<uniqueID>-<fotoNum>.jpg, creating the folder if
	 * needed. Returns null when storage is not mounted or the folder cannot be made.
	 */
	private Uri generateFileUri(int fotoNum) {
		Uri uri = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File subfolder = new File(Environment.getExternalStorageDirectory()
					+ File.separator + "StrelkaMap");
			if (subfolder.exists() || subfolder.mkdirs()) {
				File newFile = new File(subfolder.getPath() + File.separator
						+ uniqueID + "-" + fotoNum + ".jpg");
				newFile.exists();
				uri = Uri.fromFile(newFile);
			}
		}
		return uri;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Request codes 2001 and 2002 correspond to photo numbers 1 and 2.
			if (requestCode == 2001) {
				generateFileUri(1);
			}
			if (requestCode == 2002) {
				generateFileUri(2);
			}
		}
	}

	void setMapMode(String mode) {
		if (mMapController != null) {
			List<MapLayer> list = mMapController.getListMapLayer();
			if (list != null)
				for (MapLayer mapLayer : list) {
					// A layer is matched when the first three characters of its request name equal
					// the mode, "map" or "sat". When several match, the last one in the list wins.
					String name = mapLayer.requestName.substring(0, 3);
					if (name.equals(mode)) {
						mMapController.setCurrentMapLayer(mapLayer);
					}
				}
		}
	}

	void setFollowGPS() {
		// Enabling the location overlay also attaches omml and auto-scroll. Disabling detaches
		// omml and moves the map back to centerPoint.
		if (mMapController != null && omml != null) {
			mMapController.getOverlayManager().getMyLocation()
					.setEnabled(followGPS);
			if (followGPS) {
				mMapController.getOverlayManager().getMyLocation()
						.addMyLocationListener(omml);
				mMapController.getOverlayManager().getMyLocation()
						.setAutoScroll(true);
				mustSetNewPosition = true;
			} else {
				mMapController.getOverlayManager().getMyLocation()
						.removeMyLocationListener(omml);
				runOnUiThread(new Runnable() {
					public void run() {
						if (centerPoint != null)
							mMapController
									.setPositionNoAnimationTo(centerPoint);
					}
				});
			}
		}
	}

	/**
	 * Draws a fixed crosshair at the view centre and a direction arrow rotated by the shared
	 * angle.
	 */
	class aView extends View {
		private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private int width, height;

		private int polw, polh;

		public aView(Context context) {
			super(context);
			// Set background color
			this.setBackgroundColor(Color.alpha(0));

			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(5);
			paint.setColor(Color.BLUE);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			height = MeasureSpec.getSize(heightMeasureSpec);
			width = MeasureSpec.getSize(widthMeasureSpec);

			// The centre is recomputed on every measure, so both drawing and rotation follow size
			// changes.
			polw = width / 2;
			polh = height / 2;
			this.setMeasuredDimension(width, height);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int r = 20;
			int l = 150;
			canvas.drawCircle(polw, polh, r, paint);
			// Each tick runs from the circle edge (radius 20) inward to 10 pixels from the centre.
			canvas.drawLine(polw - r, polh, polw - 10, polh, paint);
			canvas.drawLine(polw + r, polh, polw + 10, polh, paint);
			canvas.drawLine(polw, polh - r, polw, polh - 10, paint);
			canvas.drawLine(polw, polh + r, polw, polh + 10, paint);
			if(width<l)l=width;
			// Rotates by angle minus 180, so the arrow points opposite the stored direction.
			// Example: angle 45 gives -135, then 225 after wrapping, so the upward arrow turns 225
			// degrees clockwise.
			float a1 = angle - 180;
			if (a1 < 0)
				a1 += 360;
			canvas.save();
			canvas.rotate(a1, polw, polh);
			canvas.drawLine(polw, polh - r, polw, polh-l, paint);
			canvas.drawLine(polw, polh-l, polw - 10, polh - l + r, paint);
			canvas.drawLine(polw, polh-l, polw + 10, polh - l + r, paint);
			canvas.restore();
		}
	}

	/**
	 * Draws a draggable marker placed opposite the stored direction, and turns touches on it into
	 * a new angle.
	 */
	class tView extends View {
		boolean eflag=false;
		private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private int width, height;
		private int r=33;
		private int polw, polh;
		private int ex,ey;

		public tView(Context context) {
			super(context);
			// Set background color
			this.setBackgroundColor(Color.alpha(0));
			// Styling
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(5);
			paint.setColor(Color.BLUE);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			height = MeasureSpec.getSize(heightMeasureSpec);
			width = MeasureSpec.getSize(widthMeasureSpec);

			polw = width / 2;
			polh = height / 2;
			this.setMeasuredDimension(width, height);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int px,py;
			// A fresh touch is drawn exactly where the finger is, once. Afterwards the flag is
			// cleared, so the next redraw falls back to the position computed from the angle. A
			// touch at x or y of 0 or less is ignored by this branch.
			if(eflag&&(ex>0)&&(ey>0)){
				px=ex;
				py=ey;
				ex=0;ey=0;
				eflag=false;
			}else{
			// The marker sits at half-diagonal distance from the centre along angle minus 180,
			// then is clamped to stay r pixels inside the edges. Example: a 200x100 view with
			// angle 0 gives a1 = 180 and py ≈ 50+111.8 = 161. That is clamped to 67, so the marker
			// sits bottom centre.
			double rbig = Math.sqrt(polw * polw + polh * polh);
			double a1 = (angle - 180);
			if (a1 < 0)
				a1 += 360;
			double ar = Math.PI / 180 * a1;
			px = (int) (polw + rbig * Math.sin(ar));
			py = (int) (polh - rbig * Math.cos(ar));
			if(px>width-r)px=width-r;
			if(px<r)px=r;
			if(py>height-r)py=height-r;
			if(py<r)py=r;
			}
			
			drawCircle(px, py, canvas);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN
					|| event.getAction() == MotionEvent.ACTION_MOVE
					|| event.getAction() == MotionEvent.ACTION_UP) {
				this.ex=(int)event.getX();
				this.ey=(int)event.getY();
				eflag=true;
				invalidate();
				// atan of the vertical offset over the unsigned horizontal offset gives -90..90
				// degrees. Touches left of centre add 90, and touches right of it give 270 minus
				// that value. Example: a touch straight left at centre height gives 0, then 90. A
				// touch straight right gives 270.
				double ox = polw - event.getX();
				double a1 = 180 * Math.atan((polh - event.getY()) / Math.abs(ox))/ Math.PI;
				angle = (int) a1;

				if(ox<0)angle=270-angle;
				else angle+=90;
				// Setting the text also triggers editDir's watcher, which parses the angle again
				// and invalidates both frames.
				if (editDir != null)
					editDir.setText("" + angle);
				if (asurf != null)
					asurf.invalidate();

			}
			return true;
		}

		void drawCircle(float cx, float cy, Canvas canvas) {
			if (canvas != null) {
				canvas.drawARGB(0, 0, 0, 0);
				canvas.drawCircle(cx, cy, r, paint);
				// The fill goes from a faint blue at the centre to a denser blue at the rim, drawn
				// over the stroked outline.
				RadialGradient gradient = new RadialGradient(cx, cy, r,
						0x200000FF, 0xA00000FF, Shader.TileMode.CLAMP);
				Paint p = new Paint();
				p.setDither(true);
				p.setShader(gradient);
				canvas.drawCircle(cx, cy, r, p);
			}
		}
	}
}
