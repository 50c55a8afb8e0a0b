/*
 * Runs a DBSLoader off the UI thread for one map region and reports the outcome to a
 * StrelkaReceiver on the UI thread. The region is the two corner points and the zoom. Depending on
 * func, it either prepares an HTTP request for that region or parses the bytes given through
 * setData, which must be set before execute. A non-empty string from the loader is kept as the
 * error, and an empty one lets Load run. The receiver can be swapped or cleared while the task
 * runs, so each callback checks it for null first.
 */
package com.solvalix.strelkamap;

import android.os.AsyncTask;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class LoadTask extends AsyncTask<Void, Integer, Void> {
    StrelkaReceiver sr;
    String error = "",user;
    String func;
    boolean showPB=false;
    int en0, en300;
    byte[] ba;
    DBSLoader loader = null;
    GeoPoint center;
    GeoPoint lefttop,rightbtm;
    float zoom;
    LoadTask(StrelkaReceiver Sr, String func, GeoPoint leftTop,GeoPoint rightBtm,float Zoom) {
        super();
        this.sr = Sr;
        this.func = func;
        this.lefttop=leftTop;
        this.rightbtm=rightBtm;
        this.zoom=Zoom;
    }

    void linkSR(StrelkaReceiver Sr) {
        this.sr = Sr;
    }
    void unlinkActivity() {
    	this.sr = null;
    }

    void setData(byte[] data) {
        this.ba  = data;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Reads the receiver field into a local once, so that an unlink on the UI thread cannot
        // null it between the check and the use.
        StrelkaReceiver r = sr;
        if( r != null ) {
            loader = new DBSLoader(r.cont);
            if (loader != null) {
                String res = "No Command";
                if (func == "getsm")
                    res = loader.PrepareHttp(func,lefttop,rightbtm,zoom);
                else if (func == "parse" && ba != null) {
                    loader.lefttop = lefttop;
                    loader.rightbtm = rightbtm;
                    // Parsing needs the region bounds on the loader before the bytes are handed
                    // over.
                    res = loader.setBAOS(ba);
                }
                // An empty result means the preparation or parse succeeded, so the actual load
                // runs.
                if (res.length()<1) loader.Load();
                else error = res;
            }
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        showPB = false;
        if( sr != null ) {
            sr.taskCancelled();
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        showPB = false;
        // A recorded error takes precedence. Success is reported only when both a receiver and a
        // loader exist, and anything else is reported as an error.
        if (error!=null && error.length()>0) {
	        if( sr != null ) {
	            sr.taskError();
	        }
        } else {
            if( sr != null && loader != null) {
                // Hands over the loader's new radar list together with the same bounds that were
                // requested.
                sr.taskFinished(loader.newradarlist,lefttop,rightbtm);
            } else {
	            if( sr != null ) {
	            	sr.taskError();
	            }
            }
        }
    }
}
