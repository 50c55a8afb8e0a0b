/*
 * Keeps user-entered points in the SQLite table upoints through a single shared helper. open()
 * must run first to fill db, and every other method checks that db is open and otherwise does
 * nothing, returns null or returns an error string. Points are inserted or updated together with a
 * send status. getUserPointsForUpload packs the rows with status 1 into multipart parts, and
 * setUserPointsUploadStatusOK moves the acknowledged uuids to status 3. GetRadarList reads the
 * points inside a coordinate box back as Radar objects.
 */
package com.solvalix.strelkamap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class DBHelper extends SQLiteOpenHelper
{
	public static final String USERTABLE = "upoints";
	public static final String TEMPTABLE = "_temp";
	public static final String IDX = "fid";
	public static final String X = "fx";
	public static final String Y = "fy";
	public static final String TYPE = "ftype";
	public static final String SPEED = "fspeed";
	public static final String DIRTYPE = "fdirtype";
	public static final String DIRECTION = "fdirection";
	public static final String UPSENDSTATUS = "fsendstatus";
	public static final String FTEXT = "ftext";
	public static final String REGION = "fregion";
	public static final String UUID = "uuid";
	private static final String DATABASE_NAME = "radars.db"; 
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade, and that method handles only the
	 * move to version 3.
	 */
	private static final int DATABASE_VERSION = 3;
	/**
	 * Column order matters: getUserPointsForUpload reads a query with no column list by position,
	 * so 0 is _id, 1 uuid, 2 fx, 3 fy, 4 ftype, 5 fspeed, 6 fdirtype, 7 fdirection and 8 ftext.
	 */
	private static final String UPOINTS_TABLE_CREATE = "CREATE TABLE upoints (_id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT, fx FLOAT,fy FLOAT,ftype TEXT,fspeed INT,fdirtype INT,fdirection INT,ftext TEXT, fregion TEXT, fsendstatus INT)";
	private static DBHelper mInstance = null;

	/**
	 * Handle shared by all methods. It stays null until open() succeeds and is reset to null by
	 * close().
	 */
	SQLiteDatabase db = null;
	public Context cont;
	/**
	 * Turns on the log line in ClearDatabase.
	 */
	boolean IsTest = true;
	boolean IsTest2 = false;
	
  private DBHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION); 
        cont = context;
    }
	  
  /**
   * The first call creates the instance from the application context, and ctx on later calls is
   * ignored.
   */
  public static DBHelper getInstance(Context ctx)
  {
    if (mInstance == null)
      mInstance = new DBHelper(ctx.getApplicationContext());

    return mInstance;
  }
 

    @Override
    public void onCreate(SQLiteDatabase db) {
    	db.execSQL(UPOINTS_TABLE_CREATE);      
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Copies the old rows to utmp, recreates upoints and copies back the shared columns. _id
    	// is therefore renumbered, and fregion and fsendstatus are left null, so these rows never
    	// match the status-1 upload query.
    	if ((oldVersion < 3) && (newVersion == 3))
    	{
        	if (db != null)
        	{
        		db.execSQL("CREATE TABLE utmp AS SELECT * FROM upoints");
        		db.execSQL("DROP TABLE IF EXISTS upoints");
        		db.execSQL(UPOINTS_TABLE_CREATE);
        		db.execSQL("INSERT INTO upoints (uuid, fx,fy,ftype,fspeed,fdirtype,fdirection,ftext) SELECT uuid, fx,fy,ftype,fspeed,fdirtype,fdirection,ftext FROM utmp");
        		db.execSQL("DROP TABLE IF EXISTS utmp");
        	}
    	}
    }
    
	/**
	 * On failure the error is logged and any handle left from before is closed, so isOpen() then
	 * reports false.
	 */
	public void open()
	{
		try
		{
			db = this.getWritableDatabase();
		}
		catch(Exception ex)
		{
			myLog.elog(ex);
			if (db != null)
				db.close();
		}
	}
  
	public boolean isOpen()
	{
		return (db == null)?false:db.isOpen();
	}
	
	@Override
	public void close()
	{
		// db is cleared at the end, so every other method treats the helper as closed until open()
		// is called again.
		super.close();
		if ((db != null) && db.isOpen())
		{
			if (db.inTransaction())
				db.endTransaction();
			db.close();
			db.releaseReference();
		}
		db = null;
	}

	/**
	 * Returns null instead of a cursor when db is not open, so callers must check for null.
	 */
	Cursor query(String table, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having,
            String orderBy, String limit)
	{
		Cursor ret = null;
		if ((db != null) && db.isOpen())
			ret = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		return ret;
	}

	Cursor query(String table, String[] columns, String selection,String[] selectionArgs, String groupBy, String having,String orderBy)
	{
		Cursor ret = null;
		if ((db != null) && db.isOpen())
			ret = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
		return ret;
	}
	
	/**
	 * Any transaction still open is ended first, committing only if it was marked successful, so
	 * transactions never nest.
	 */
	void beginTransaction()
	{
		if ((db != null) && db.isOpen())
		{
			if (db.inTransaction())
				db.endTransaction();
			db.beginTransaction();
		}
	}
		  
	void setTransactionSuccessful()
	  {
	   	if ((db != null) && db.inTransaction())
	   		db.setTransactionSuccessful();
	  }

	void endTransaction()
	{
		if ((db != null) && db.inTransaction())
			db.endTransaction();
	}

	/**
	 * Only tabletype 1 has an effect: upoints is dropped and recreated empty. Errors are logged
	 * and not rethrown.
	 */
	public void ClearDatabase(int tabletype)
	{
		  try
		  {
			  if ((db != null) && db.isOpen())
			  {
				  if (tabletype == 1)
				  {
					  db.execSQL("DROP TABLE IF EXISTS upoints");
					  if (IsTest)
						  myLog.log("Clear userpoints t="+tabletype);
					  db.execSQL(UPOINTS_TABLE_CREATE);
				  }
			  }
		  }
		  catch(Exception ex)
		  {
			  myLog.elog(ex);
		  }
	}
	
	/**
	 * A pid above 0 updates the row with that _id and any other pid inserts a new row. The method
	 * returns "" on success, including an update that matches no row, and "Database Error" when db
	 * is closed or the write throws. fregion is always reset to "".
	 */
	public String EditUserPoint(long pid, String uuid, double x, double y, String type,int speed, int dirtype,int direction,String comment, int status)
	{	
		String ret = "";
		if ((db != null) && db.isOpen())
		{
			ContentValues val = new ContentValues();
			val.put(REGION, "");
			val.put(UUID, uuid);
			val.put(X, x);
			val.put(Y, y);
			val.put(TYPE, type);
			val.put(SPEED, speed);
			val.put(DIRECTION, direction);
			val.put(FTEXT, comment);
			val.put(DIRTYPE, dirtype);
			val.put(UPSENDSTATUS, status);
			try
			{
				if (pid > 0)
				{
					db.update(USERTABLE, val, "_id="+pid, null);
				}
				else
				{
					db.insert(USERTABLE, null, val);
				}
			}
			catch(Exception ex)
			{
				myLog.elog(ex);
				ret = "Database Error";
			}
		}
		else
			ret = "Database Error";
		return ret;
	}
	
	/**
	 * Adds one string part per unsent row, except those with type '999'.
	 */
	public void getUserPointsForUpload(MultipartEntity entity)
	{
		Cursor cur = null;
		try 
		{
			if ((db != null) && db.isOpen() && (entity != null))
			{
				cur = db.query(USERTABLE,null, TYPE+" NOT LIKE '999' AND "+UPSENDSTATUS+"=1", null, null, null, null);
				if (cur != null)
				{
					// Skips an empty result.
					if (!cur.isAfterLast())
					{
						int idx = 0;
						// Stops after 50 parts named up0 to up49. Further status-1 rows stay
						// unsent for a later call.
						while(cur.moveToNext() && (idx<50))
						{
							int upid = cur.getInt(0);
							String uuid = cur.getString(1);
							// Example: _id 7, fx 37.5, fy 55.7, type "2", speed 60, dirtype 1,
							// direction 90, uuid "a" and a null ftext give
							// "7,37.5,55.7,2,60,1,90,a,".
							String uppart = upid+","+cur.getFloat(2)+","+cur.getFloat(3)+","+cur.getString(4)+","+cur.getInt(5)+","+cur.getInt(6)+","+cur.getInt(7)+","+uuid;
							if (cur.getString(8) != null)
							{
								uppart += ","+cur.getString(8);
							}
							else
							{
								uppart += ",";
							}
							entity.addPart("up"+idx, new StringBody(uppart));
							idx++;
						}
						cur.close();
					}
				}
			}
		} 
		catch (Exception e) 
		{
			myLog.elog(e);
		}
		finally
		{
			if (cur != null)
				cur.close();
		}
	}

	/**
	 * Takes a comma-separated uuid list. Each item is trimmed, one pair of matching quotes is
	 * removed and empty items are dropped, so "'a', \"b\",,c" binds a, b and c to "?,?,?". Only
	 * rows still at status 1 move to 3. A null argument throws inside the try and is only logged.
	 */
	public void setUserPointsUploadStatusOK(String uuids)
	{
		try
		{
			if ((uuids.length() > 0) && (db != null) && db.isOpen())
			{
				ArrayList<String> args = new ArrayList<String>();
				StringBuilder placeholders = new StringBuilder();
				for (String part : uuids.split(","))
				{
					String v = part.trim();
					if ((v.length() >= 2) && ((v.startsWith("'") && v.endsWith("'")) || (v.startsWith("\"") && v.endsWith("\""))))
						v = v.substring(1, v.length() - 1);
					if (v.length() > 0)
					{
						if (placeholders.length() > 0)
							placeholders.append(",");
						placeholders.append("?");
						args.add(v);
					}
				}
				if (!args.isEmpty())
					db.execSQL("UPDATE "+USERTABLE+" SET "+UPSENDSTATUS+"=3 WHERE "+UPSENDSTATUS+"=1 AND uuid IN ("+placeholders+")", args.toArray());
			}
		}
		catch(Exception ex)
		{
			myLog.elog(ex);
		}
	}

	/**
	 * Ids of zero or less are ignored.
	 */
	public void delUserPoint(int upid)
	{
		try
		{
			if ((db != null) && db.isOpen() && (upid > 0))
			{
				db.delete(USERTABLE, "_id="+upid, null);
			}
		}
		catch(Exception ex)
		{
			myLog.elog(ex);
		}
	}
	
	/**
	 * Bounds are inclusive on both axes. The method returns null when db is closed or any read
	 * fails, and partial results are then discarded.
	 */
	public ArrayList<Radar> GetRadarList(double fromX, double toX,  double fromY, double toY)
	{
		ArrayList<Radar> ret = null;
		Radar rd;
		String query = "";
		Cursor cur = null;
		boolean success = false;

		if ((db != null) && db.isOpen())
		{
			try
			{
				ret = new ArrayList<Radar>(20);
				// The bounds are written into the SQL text as decimal numbers rather than bound as
				// arguments.
				query = "SELECT _id, "+X+", "+Y+", "+TYPE+", "+SPEED+", "+DIRTYPE+", "+DIRECTION+", "+FTEXT+","+UPSENDSTATUS+" FROM "+USERTABLE+" WHERE "+X+">="+fromX+" AND "+X+"<="+toX+" AND "+Y+">="+fromY+" AND "+Y+"<="+toY;
				try
			    {
					cur  = db.rawQuery(query, null);

					while (cur.moveToNext())
					{
						// user point type from send status: 1 - not sent yet, 3 - sent
						int uptype = 1;
						if (cur.getInt(8) == 1)
							uptype = 2;
						if (cur.getInt(8) == 3)
							uptype = 3;
						rd = new Radar(cur.getLong(0), cur.getFloat(1), cur.getFloat(2), cur.getString(3), cur.getInt(4), cur.getInt(5), cur.getInt(6), cur.getString(7),uptype);
						ret.add(rd);
					}
					success = true;
				} 
				catch (Exception ex)
				{
					myLog.elog(ex);
				}
				finally
				{
					if (cur != null)
						cur.close();
				}
				
			}
			catch(Exception ex)
		    {
				myLog.elog(ex);
		    }
		}

		if (!success)
		{
			if (ret != null)
				ret.clear();
			ret = null;
		}
		return ret;
	}
}
