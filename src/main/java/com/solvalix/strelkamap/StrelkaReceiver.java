/*
 * Receives broadcasts for the map screen, starts loads of map objects for the area around the
 * visible map, and checks whether a companion app answers a probe broadcast. LoadObjects picks a
 * start time and scheduleLoad sets a one-shot alarm whose LOADOBJECTS broadcast comes back to
 * onReceive, which runs _loadObjects. That method builds a LoadTask and either runs it at once or
 * sends a request broadcast and leaves the task pending until a reply carrying "data" arrives.
 * taskFinished, taskCancelled and taskError clear loadtask and set nextLoad, which later
 * LoadObjects calls respect. All of this state lives on the receiver instance.
 */
package com.solvalix.strelkamap;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class StrelkaReceiver extends BroadcastReceiver {
	/**
	 * Base wait in milliseconds before the next load after a task ends; taskError doubles it as
	 * errors pile up.
	 */
	static int ERROR_DELAY = 3*1000;
	static String LOADOBJECTS = "com.solvalix.strelkamap.action."+new String(new char[]{0x6c,0x6f,0x61,0x64,0x4f,0x62,0x6a,0x65,0x63,0x74,0x73});
	
	LoadTask loadtask = null;
	/**
	 * Wall-clock deadline for the current task; 0 means none, so the check in LoadObjects treats
	 * it as already passed.
	 */
	long loadtaskMustStoppedAt = 0;
	/**
	 * Earliest wall-clock time a non-forced load may be scheduled for.
	 */
	long nextLoad = 0;
	int errCount = 0;
	
	boolean blockRequest = false;
	boolean blockStartLoad = false;
	
	private MainActivity activity;
	
	byte packetid[];
	byte action[];
	Context cont;
	private SharedPreferences prefs;
	
	public StrelkaReceiver(MainActivity act){
		this.activity = act;
		cont = activity.getApplicationContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);  
		loadtask = null;
		
		packetid = new byte[]{};
		action = new byte[]{};
	}
		
	/**
	 * Sends the probe at most once per 2 seconds: blockRequest stays set until a reply with ver >
	 * 141 and num > -1 clears it, or until removeBlockAfterDelay fires and marks the companion app
	 * as absent.
	 */
	public void SendHasStrelkaRequest(){
		if(!blockRequest){
			try{
				String ins = new String(packetid);
				ins = ins + new String(action);
				ins = ins + (new String(new byte[]{}));
				Intent in = new Intent(ins);
				blockRequest = true;
				Handler myHandler = new Handler();
				// The timeout is posted before sending, so a reply that arrives first clears
				// blockRequest and the runnable then does nothing.
				myHandler.postDelayed(removeBlockAfterDelay, 2000);
				activity.sendBroadcast(in);
			}catch(Exception e){
				myLog.elog(e);
			}
		}
	}
	
	public void SendStrelkaGetObjectsRequest(GeoPoint lefttop, GeoPoint rightbtm, float zoom){
		try{
			String ins = new String(packetid);
			ins = ins + new String(action);
			ins = ins + (new String(new byte[]{}));
			Intent in = new Intent(ins);
			if(in != null){
				in.putExtra("", lefttop.getLon());
				in.putExtra("", rightbtm.getLon());
				in.putExtra("", lefttop.getLat());
				in.putExtra("", rightbtm.getLat());
				in.putExtra("", zoom);
				activity.sendBroadcast(in);
			}
		}catch(Exception e){
			myLog.elog(e);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent != null){
			// Alarm set by scheduleLoad has arrived, so the load runs now.
			if(intent.getAction().equals(LOADOBJECTS)){
				_loadObjects();
			}
			
			if(intent.getAction().equals(new String(new char[]{}))){
				
			}
			
			int ver = 0;
			int num = -1;
			
			if(intent != null){
				if(intent.hasExtra("")){
					num = intent.getIntExtra("", num);
				}
				if(intent.hasExtra("")){
					ver = intent.getIntExtra("", ver);
				}
			}
			
			// setHasStrelka(true) if strelka version > 1.41
			
			if(activity != null && ver > 141 && num > -1){
				activity.setHasStrelka(true);
				blockRequest = false;
			}
            
			if(intent.getAction().equals(new String(new char[]{}))){
				
			}
			
			byte [] data = null;
			
			if(intent.hasExtra("data")){
				data = intent.getByteArrayExtra("data");        				
			}
			
			// Only a task still PENDING is started, which matches the "parse" task that waits for
			// reply data; the "getsm" task is already running, and an AsyncTask can be executed
			// only once.
			if(data != null && loadtask != null && loadtask.getStatus() == AsyncTask.Status.PENDING){
				loadtask.setData(data);
				loadtask.execute();
			}
			
			// Getting a mobile connection back resets the error count, so the next error starts
			// again from the base delay.
			if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
				ConnectivityManager connectivityManager = 
						(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		        NetworkInfo activeNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				
				if(activeNetInfo != null && activeNetInfo.isConnected()){
					errCount = 0;
				}
			}
		}
	}
	
	private Runnable removeBlockAfterDelay = new Runnable() {
		
		@Override
		public void run() {
			try{
				if(blockRequest){
					if(activity != null){
						activity.setHasStrelka(false);
					}
					blockRequest = false;
				}
			}catch(Exception e){
				myLog.elog(e);
			}
		}
	};

	/**
	 * src tells showPB which task kind ended: 1 for "getsm", 2 for "parse", 0 when no task is set.
	 */
	void taskFinished(ArrayList<Radar> newradarlist, GeoPoint leftTop, GeoPoint rightBottom){
		int src = 0;
				
		if(loadtask != null){
			if(loadtask.func.equals("getsm")){
				src = 1;
			}
			if(loadtask.func.equals("parse")){
				src = 2;
			}
		}
		if(activity != null){
			activity.taskFinished(newradarlist, leftTop, rightBottom);
			activity.showPB(false, src);
		}
		loadtaskMustStoppedAt = 0;
		// Even a success waits ERROR_DELAY before a non-forced load may start.
		nextLoad = System.currentTimeMillis()+ERROR_DELAY;
		errCount = 0;
		loadtask = null;
	}
	
	void taskCancelled(){
		if(activity != null){
			activity.showPB(false, 0);
		}
		loadtaskMustStoppedAt = 0;
		nextLoad = System.currentTimeMillis()+ERROR_DELAY;
		loadtask = null;
	}

	void taskError(){
		if(activity != null){
			activity.showPB(false, 0);
		}
		loadtaskMustStoppedAt = 0;
		errCount++;
		
		// Backoff by error count: 1–3 gives 3000 ms, 4–5 gives 6000, 6–10 gives 12000, 11 or more
		// gives 24000.
		int delay = ERROR_DELAY;
		if(errCount > 3){
			delay = delay*2;
		}
		if(errCount > 5){
			delay = delay*2;
		}
		if(errCount > 10){
			delay = delay*2;
		}
		nextLoad = System.currentTimeMillis()+delay;
		loadtask = null;
	}
	
	/**
	 * A forced load cancels any running task, clears the backoff and schedules in 1.5 s, or in 1 s
	 * if there was no task; otherwise the load waits 1 s or until nextLoad, whichever is later.
	 * blockStartLoad keeps a nested call from scheduling twice.
	 */
	public void LoadObjects(boolean mustLoad){
		long loadTimeMillis = 0L;
		
		if(activity != null && activity.mMapController != null && activity.centerPoint != null && !blockStartLoad){
			blockStartLoad = true;
			loadTimeMillis = System.currentTimeMillis()+1000;
		
			if(!mustLoad){
				if(nextLoad > System.currentTimeMillis()){
					loadTimeMillis = nextLoad;	
				}
			} else{
				if(loadtask != null){
					loadtask.cancel(true);
					if(mustLoad) loadTimeMillis = System.currentTimeMillis()+1500;
				}
				nextLoad = 0;
				errCount = 0;
			}
			
			// A task past its deadline is cancelled here so that _loadObjects, which does nothing
			// while loadtask is set, can start a new one.
			if(loadtaskMustStoppedAt < System.currentTimeMillis()){
				if(loadtask != null){
					loadtask.cancel(true);
				}
			}
			
			scheduleLoad(loadTimeMillis);
			blockStartLoad = false;
		}
	}

	private void _loadObjects() {
		float h,w;
		
		if(activity != null && activity.mMapController != null && activity.centerPoint != null){
			activity.oldCenterPoint = null;
			
			w = activity.mMapController.getWidth();
			h = activity.mMapController.getHeight();
			
			if(loadtask == null){
				// The area spans from -0.75 to 1.75 of the screen size; for a 400 px wide map that
				// is x from -300 to 700, one and a half screens beyond the edges.
				if(w > 100 && h > 100){
					GeoPoint lt = activity.mMapController.getGeoPoint(new ScreenPoint(-w*0.75f, -h*0.75f));
					GeoPoint rb = activity.mMapController.getGeoPoint(new ScreenPoint(w*1.75f, h*1.75f));
	
					activity.showPB(true, 0);
					
					// invoke AsyncTask
					
					
					if(activity.hasStrelka == 1){
						loadtask = new LoadTask(this, "parse", lt, rb, activity.currentZoom);
						SendStrelkaGetObjectsRequest(lt, rb, activity.currentZoom);						
						// The reply-driven task gets 3 s before LoadObjects may cancel it, and the
						// direct one gets 10 s.
						loadtaskMustStoppedAt = System.currentTimeMillis()+3000;
					} else{
						loadtask = new LoadTask(this, "getsm", lt, rb, activity.currentZoom);
						loadtask.execute();
						loadtaskMustStoppedAt = System.currentTimeMillis()+10000;
					}
				}
			}
		}
	}
	
	void scheduleLoad(long loadTimeMillis) {
		if(activity != null){
			Intent loadIntent = new Intent();
			loadIntent.setAction(LOADOBJECTS);
			PendingIntent pendingLoad = PendingIntent.getBroadcast(cont, 0, loadIntent, PendingIntent.FLAG_ONE_SHOT);
			AlarmManager alarmManager = (AlarmManager)cont.getSystemService(Context.ALARM_SERVICE);
			// The PendingIntent uses the same action and request code each time, so cancelling it
			// drops any earlier alarm and only the newest load time stays set.
			alarmManager.cancel(pendingLoad);
			alarmManager.set(AlarmManager.RTC, loadTimeMillis, pendingLoad);
		}
	}

}
