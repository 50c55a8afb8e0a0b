/*
 * Lists the rows of the "upoints" table, opens a row in EditActivity when it is tapped, and
 * deletes a row after a confirmation dialog. onCreate opens the shared DBHelper, queries through
 * refreshCursor, and binds the cursor with a SimpleCursorAdapter whose MyViewBinder draws the
 * icon, speed badge, coordinates, status tint and delete button. The cursor field is shared by the
 * adapter and the item click listener, so every requery must swap it into the adapter. onPause
 * closes the database, onResume reopens it and requeries, and returning from the editor also
 * requeries.
 */
package com.solvalix.strelkamap;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class UPointsActivity extends Activity {
	DBHelper db;
	Cursor cursor;
	ListView upointlist;
	
	SimpleCursorAdapter scAdapter;
	 
	public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.upointlist);
	setTitle(getString(R.string.atitle) + " - " + getString(R.string.upointstitle)); 
		
	// The result is set to OK with the launching intent before anything else, so the caller
	// receives RESULT_OK however this screen is closed.
	setResult(Activity.RESULT_OK, getIntent());
		
	db = DBHelper.getInstance(this);
	if (!db.isOpen()) db.open();
	
	// scAdapter is still null here, so this call only assigns cursor, which getSCAdapter then
	// reads.
	refreshCursor();
	
	// Each column is bound to the view ID at the same position, so "_id" ends up on the delete
	// button.
	String[] from = new String[] { "ftype", "fspeed", "fx", "fy", "fsendstatus", "_id"}; 
	
	scAdapter = getSCAdapter(this, R.layout.upointlistitem, cursor, from, 
			new int[] { R.id.upointitemradar, R.id.upointitemspeed, R.id.upointitemLng, R.id.upointitemLat, R.id.upointitemStatus, R.id.upointitemdel });
		            
	scAdapter.setViewBinder(new MyViewBinder());			
	
    upointlist = (ListView) findViewById(R.id.upointlist);
    upointlist.setAdapter(scAdapter);
    
    upointlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
        	Intent intt = new Intent (UPointsActivity.this, EditActivity.class);
        	// The indices follow the projection order in refreshCursor, where 0 is _id and 1 to 9
        	// are ftype through fsendstatus. Reordering that projection changes what these reads
        	// return.
        	cursor.moveToPosition(position);
        	String type = cursor.getString(1);
        	int speed = cursor.getInt(2);
        	double x = cursor.getDouble(3);
        	double y = cursor.getDouble(4);
        	int dir = cursor.getInt(5);
        	int dirtype = cursor.getInt(6);
        	String comment = cursor.getString(7);
        	String uuid = cursor.getString(8);
        	int status = cursor.getInt(9);
        	
        	intt.putExtra("type", type);
        	intt.putExtra("speed", speed);
        	intt.putExtra("lng", x);
        	intt.putExtra("lat", y);
        	intt.putExtra("dir", dir);
        	intt.putExtra("dirtype", dirtype);
        	intt.putExtra("comment", comment);
        	intt.putExtra("upointid", id);
        	intt.putExtra("uuid", uuid);
        	intt.putExtra("status", status);
        	
        	// Only rows with status 0 or 1 open the editor, and clicks on rows with any other
        	// status are ignored.
        	if (status == 0 || status == 1 ) startActivityForResult(intt, 1001);
     
        }
    });
    
	this.registerForContextMenu(upointlist);
	}
	
	/**
	 * Builds the adapter from this activity, the fixed item layout and the cursor field. Below
	 * Honeycomb it uses the constructor without flags.
	 */
	SimpleCursorAdapter getSCAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) {
			return SimpleCursorAdapterOld(this, R.layout.upointlistitem, cursor, from, to);
		}
		else {
			return SimpleCursorAdapterNew(this, R.layout.upointlistitem, cursor, from, to);
		}
	}
	
	
	/**
	 * The flags argument of 0 means the adapter registers no content observer and does not requery
	 * by itself, so refreshCursor does that work.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	SimpleCursorAdapter SimpleCursorAdapterNew(Context context, int layout, Cursor c, String[] from, int[] to) {
		
		return new SimpleCursorAdapter(this, R.layout.upointlistitem, cursor, from, to, 0); 
	}
	
	SimpleCursorAdapter SimpleCursorAdapterOld(Context context, int layout, Cursor c, String[] from, int[] to) {
		
		return new SimpleCursorAdapter(this, R.layout.upointlistitem, cursor, from, to); 
	}
	
	
	/**
	 * Stops managing the old cursor, queries every upoint ordered by fsendstatus ascending so rows
	 * with lower status come first, then passes the new cursor to the adapter. If the query
	 * throws, the old cursor is kept and managed again.
	 */
	void refreshCursor() {
		stopManagingCursor(cursor);		
				
		try {
		if (db != null)
		  cursor = db.query("upoints",
					new String[] {"_id", "ftype", "fspeed", "fx", "fy",
					"fdirection", "fdirtype", "ftext", "uuid", "fsendstatus"}, 
					null, null, null, null, "fsendstatus ASC");
		
		if (scAdapter != null)
			  scAdapter.changeCursor(cursor);
		} catch (Exception e) {myLog.elog(e);}
		
		startManagingCursor(cursor);
	}
	 
	 private class MyViewBinder implements SimpleCursorAdapter.ViewBinder {
		 
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) 
		{
		
		// Returning true tells the adapter this view is fully bound, and false lets it apply its
		// default text binding.
		switch (view.getId()) {
		case R.id.upointitemradar: 
		  {
          String type = cursor.getString(columnIndex);
          
          try {
          RadarType rt = new RadarType(UPointsActivity.this, type);
          
          if (rt != null && view != null) {
        	
        	  int resid = rt.getIconResId();
        	  ((ImageView)view).setBackgroundColor(Color.TRANSPARENT);
        	  // A non-positive resource ID leaves only the transparent background, with no icon.
        	  if (resid > 0) {
        	    ((ImageView)view).setBackgroundResource(resid);
        	  }
          }
          } catch (Exception e) {myLog.elog(e);}
          return true;
		  }

		case R.id.upointitemspeed: {
			int speed = cursor.getInt(columnIndex);
			try {
				
				((TextView)view).setBackgroundColor(Color.TRANSPARENT);
			  
				int resid = R.drawable.spbkg;
				
        	  // A speed of 0 or below shows empty text and no badge.
        	  if (speed > 0 && resid > 0) {
        	    ((TextView)view).setBackgroundResource(resid);
        	    ((TextView)view).setText(String.valueOf(speed));
        	  } else
        	    ((TextView)view).setText("");
          } catch (Exception e) {myLog.elog(e);}
          return true;
		}
		
		// Formats with five decimals in the default locale, so 37.6173 becomes "37.61730", or
		// "37,61730" where the comma is the decimal separator.
		case R.id.upointitemLng: ((TextView)view).setText( String.format("%.5f", cursor.getDouble(columnIndex))); return true;
		case R.id.upointitemLat: ((TextView)view).setText( String.format("%.5f", cursor.getDouble(columnIndex))); return true;
		
		case R.id.upointitemStatus: 
			  int color = Color.TRANSPARENT;
			  int st = cursor.getInt(columnIndex);
	          // The tint goes on the parent row, with alpha 80 of 255: status 1 is red, 2 and 3
	          // are green, and any other status stays transparent.
	          if (st == 1) color = Color.argb(80, 200, 40, 40);
	          if (st == 2) color = Color.argb(80, 40, 200, 40);  
	          if (st == 3) color = Color.argb(80, 40, 200, 40);
			
	          ( (RelativeLayout)(view.getParent()) ).setBackgroundColor(color);
		 
		  return true;
		case R.id.upointitemdel:
			  // The row's _id is stored in the button tag so the click handler does not depend on
			  // the cursor's position. The button is made non-focusable so the list row still
			  // receives item clicks.
			  int pointId = cursor.getInt(columnIndex);
			  
			  ((ImageButton)view).setTag(pointId);
			  ((ImageButton)view).setFocusable(false);
			  ((ImageButton)view).setOnClickListener(new View.OnClickListener() {
					  public void onClick(View v) {
						 final int radarid = (Integer)v.getTag();
						 
						 // IDs of 0 or below skip the dialog.
						 if (radarid > 0) {
							 AlertDialog.Builder adb = new AlertDialog.Builder(UPointsActivity.this);
							 adb.setIcon(android.R.drawable.ic_dialog_alert);
					    
							 adb.setTitle(getString(R.string.db_UpointDelObjTitle));
							 adb.setMessage(R.string.db_UpointDelObjSummary);
							 adb.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							 public void onClick(DialogInterface dialog, int which) 
							 {	
								 DBHelper db = null;
								 try {
							        // The database is opened, the row deleted and the list
							        // requeried, all before the finally block closes the database.
							        db = DBHelper.getInstance(UPointsActivity.this);
							        db.open();
							        
							        db.delUserPoint(radarid);
							        
							        refreshCursor();
							        
							 } catch (Exception e) {myLog.elog(e);}
									finally  {if (db != null) db.close();}

							 } });
							 adb.setNegativeButton(android.R.string.no, null);
							 adb.show();
						 }
					  }
			  });
	
		  return true;
		  
		}
		
		
		// Views with any other ID fall back to default binding.
		return false;
	  }
        }


	@Override
	protected void onDestroy() {
		if (cursor != null) cursor.close();
		if (db != null) db.close();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releases the cursor from activity management and closes the database while in the
		// background, and onResume reverses both.
		stopManagingCursor(cursor);		
		if (db != null) 
			db.close();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The database is reopened before refreshCursor, because the query needs it open.
		if (db != null) {
			db.open();
		}
		refreshCursor();	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// 1001 matches the request started on item click, and the list is requeried whatever the
		// result code is.
		if (requestCode == 1001) { //EditRequest
			refreshCursor();
		}
			
	    super.onActivityResult(requestCode, resultCode, data);
	}

}
