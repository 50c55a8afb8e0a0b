/*
 * Handles app logging: writes error stack traces and text lines to a log file on external storage,
 * mirrors them to logcat, and shows a custom toast. As an uncaught-exception handler it records
 * the crash to the file and then passes it on to the handler it wraps. Output is steered by the
 * static flag isTest, which gates logcat output in most helpers and all file writing in log.
 */
package com.solvalix.strelkamap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;

public class myLog implements Thread.UncaughtExceptionHandler {
	
    private static String fname = "strelkamap.log";
	public static String myemail = "";
    /**
     * Shared by every helper: while false, log writes nothing, and elog, gpslog and v skip their
     * logcat output.
     */
    public static boolean isTest = true; // mode to write log to file and output at logcat
    public static boolean isTest2 = false;
    
	private Thread.UncaughtExceptionHandler defaultHandler;
	
    /**
     * Inflates the toast layout; a non-positive IconResId hides the icon and an empty title hides
     * the header. Errors while filling the view are printed, and the toast is still shown.
     */
    static void myToast(Context context, int IconResId, String title, String message, int Duration){
    	Toast t = new Toast(context);
    	View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.toast, null, false);
    	try{
		    TextView msg = (TextView)view.findViewById(R.id.textView2);
		    msg.setText(message);
		    ImageView icn = (ImageView)view.findViewById(R.id.iconView);
		    if(IconResId > 0){
		    	icn.setImageResource(IconResId);
		    }else{
		    	icn.setVisibility(View.GONE);
			}
		    TextView hdr = (TextView)view.findViewById(R.id.textView1);
		    if(title.length()>0){
			    hdr.setText(title);
			}else{
				hdr.setVisibility(View.GONE);
			}
		}catch(Exception err){
    		if(err != null){
    			err.printStackTrace();
    		}
		}
        
        t.setView(view);
        t.setDuration(Duration);
        t.show();
    }
    
    /**
     * Writes the stack trace to the log file whether or not isTest is set; nothing is written
     * unless external storage is mounted, and failures while writing are only printed.
     */
    static void elog(Exception e){
    	if(e != null){
    		String stackTrace = Log.getStackTraceString(e);
    		if(isTest){
    			e.printStackTrace();
    		}
    		 
    		try{
    	        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
    	            String sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    	            Calendar cal = Calendar.getInstance();
    	            String s = String.format("", cal, cal);
    	            File file = new File(sdDir, fname);
    	            FileWriter fw;
    	            // Missing file is created, while an existing one is opened in append mode so
    	            // earlier entries stay.
    	            if(!file.exists()) {
    	                fw = new FileWriter(file);
    	            } else fw = new FileWriter(file,true);
    	        	
    	            fw.write(s+"\n---------------- ERROR ---------------------\n");

    	            fw.write(stackTrace);

    	            fw.write(s+"");
    							
    	            fw.flush();
    	            fw.close();
    	        }
    		}catch(Exception err){
        		if(err != null){
        			err.printStackTrace();
        		}
    		}
    	}
    }

    /**
     * Same as the Exception version, but marks the entry as unhandled; uncaughtException passes
     * its Throwable here.
     */
    static void elog(Throwable e){
    	if(e != null){
    		String stackTrace = Log.getStackTraceString(e);
    		if(isTest){
    			e.printStackTrace();
    		}
    		 
    		try{
    	        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
    	            String sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    	            Calendar cal = Calendar.getInstance();
    	            String s = String.format("", cal, cal);
    	            File file = new File(sdDir, fname);
    	            FileWriter fw;
    	            if(!file.exists()) {
    	                fw = new FileWriter(file);
    	            } else fw = new FileWriter(file,true);
    	        	
    	            fw.write(s+"\n----------- UNHANDLED ERROR ----------------\n");
    	            
    	            fw.write(stackTrace);
    	            
    	            fw.write(s+"");
    							
    	            fw.flush();
    	            fw.close();
    	        }
    		}catch(Exception err){
        		if(err != null){
        			err.printStackTrace();
        		}
    		}
    	}
    }

    /**
     * Nothing at all is written while isTest is false; when storage is not mounted the line still
     * goes to logcat.
     */
    static void log(String text){
        if(isTest){
        	try {
                Calendar cal = Calendar.getInstance();
                String s = String.format("", cal, cal);
    	        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                    String sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();

                    File file = new File(sdDir, fname);
                    FileWriter fw;
                    if(!file.exists()) {
                        fw = new FileWriter(file);
                    } else fw = new FileWriter(file,true);
                	
            		fw.write(s+" "+text+"\n");
            		fw.flush();
            		fw.close();
    	        }
				
				Log.v("StrelkaMap", s+" " + text);
			} catch (IOException e) {
				if(e != null){
        			e.printStackTrace();
        		}
			}
	    }
    }

    /**
     * File output needs a "strelka" folder on external storage that already exists, since this
     * method never creates it; the text goes to logcat only while isTest is set.
     */
    static void gpslog(String text){
        try {
        	Calendar cal = Calendar.getInstance();
            String s = String.format("", cal, cal);
	        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                String sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        		sdDir = sdDir+File.separator+"strelka"+File.separator;
        		if(sdDir.length() > 0){
            		File vdir = new File(sdDir);
            		if(vdir.exists() && vdir.isDirectory()){
                        File file = new File(sdDir, "strelkagps_"+String.format("", cal)+ ".log");
                        FileWriter fw;
                        if(!file.exists()) {
                            fw = new FileWriter(file);
                        } else fw = new FileWriter(file,true);
                    	
                		fw.write(s+" "+text+"\n");
                		fw.flush();
                		fw.close();
            		}
        		}
	        }
			
		} catch (IOException e) {
			if(e != null){
				e.printStackTrace();
			}
		}
        if(isTest){
			Log.v("Strelka GPS",  text);
        }
    }

    static void v(String text){
        if(isTest){
			Log.v("StrelkaMap V",  text);
        }
    }

	/**
	 * Keeps the handler that was in place before, so crashes still reach it after being logged.
	 */
	public myLog(Thread.UncaughtExceptionHandler defHandler){
		defaultHandler = defHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.v("", "Caught " + ex.toString() + ""+thread.toString() +"\n"+Log.getStackTraceString(ex));
		elog(ex);		
		// Passing the crash on lets the wrapped handler's own behaviour still happen after the
		// file entry is written.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
	
	/**
	 * Dumps every extra of the intent to logcat as key and value, and logs a marker when the
	 * intent or its bundle is null.
	 */
	static void extras(Intent intent){
		if(intent != null){
			Bundle bundle = intent.getExtras();
			if(bundle != null){
				Set<String> keys = bundle.keySet();
				Iterator<String> it = keys.iterator();
				while (it.hasNext()) {
					String key = it.next();
					Log.v("",key + " : " + (bundle.get(key)));
				}
			} else{
				Log.v("", "NULL Bundle");
			}
		} else{
			Log.v("", "NULL Intent");
		}
	}

}
