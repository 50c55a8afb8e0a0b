/*
 * Gathers the points of a map area into newradarlist. PrepareHttp posts the area bounds to the
 * points server, along with the saved account fields and up to five pending user points with their
 * photos, and keeps a status 200 reply in baos. Load then reads baos line by line, handling marker
 * lines and turning valid comma lines into Radar objects. Last, it appends the stored user points
 * inside lefttop and rightbtm, so baos and the bounds must both be set before it.
 */
package com.solvalix.strelkamap;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Loads the points: PrepareHttp asks the points server for the bounds, setBAOS takes the
 * companion app's bytes, and Load parses what either kept into newradarlist.
 */
public class DBSLoader
{
	String error = "";
	ArrayList<Radar> newradarlist = new ArrayList<Radar>(20);
	Context context;
	/**
	 * Load queries the stored points between lefttop and rightbtm, so both must be set first,
	 * lefttop with the larger latitude; reversed, the latitude range finds nothing.
	 */
	GeoPoint lefttop = null;
	GeoPoint rightbtm = null;
	GeoPoint center = null;
	/**
	 * Load reads it with no null check, so setBAOS or a PrepareHttp that got status 200 must come
	 * first.
	 */
	ByteArrayOutputStream baos = null;
	
	DBSLoader(Context context)
	{
		this.context = context;
	}

	/**
	 * Replaces any earlier answer with a copy of the whole array and always returns "",
	 * PrepareHttp's success value.
	 */
	String setBAOS(byte[] data)
	{
		baos = new ByteArrayOutputStream(data.length);
		baos.write(data, 0, data.length);
		return "";
	}

	/**
	 * Returns "" when the answer is kept, else the error text.
	 */
	String PrepareHttp(String func, GeoPoint leftTop, GeoPoint rightBtm, float zoom)
	{
		lefttop = leftTop;
		rightbtm = rightBtm;
		// For lefttop (56, 37) and rightbtm (55, 38) the center is (55.5, 37.5).
		center = new GeoPoint((lefttop.getLat() + rightbtm.getLat()) / 2, (lefttop.getLon() + rightbtm.getLon()) / 2);
		{
			error = "";
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// With no active network that is connected or connecting, no request is made.
			if ((cm != null) && (cm.getActiveNetworkInfo() != null) && cm.getActiveNetworkInfo().isConnectedOrConnecting()) 
			{
				String url = "http://radarmap.example/points.php";
				HttpClient httpclient = new DefaultHttpClient();
			    HttpParams httpParameters = httpclient.getParams();
			    HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
			    HttpConnectionParams.setSoTimeout(httpParameters, 61000);
			    String ga = "";
			    String pwd = "";
			    String rdnick = "";
			    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				if (prefs != null)
				{
				    try
				    {
				    	ga = prefs.getString("account","");
				    	pwd = prefs.getString("pwd","");
				    	rdnick = prefs.getString("rdnick","");
				    	
				    }
				    catch(Exception ex)
				    {
				    	myLog.elog(ex);
				    }
				}
						    
			    HttpPost httppost = new HttpPost(url);
			    MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			    try 
			    {
			    	// Locale.US keeps a dot as decimal mark in any default locale, and %.5f turns
			    	// 37.5 into "37.50000"; x carries longitudes, y latitudes.
			    	entity.addPart("x", new StringBody(String.format(Locale.US, "%.5f",center.getLon())));
			    	entity.addPart("y", new StringBody(String.format(Locale.US, "%.5f",center.getLat())));
			    	entity.addPart("ltx", new StringBody(String.format(Locale.US, "%.5f",lefttop.getLon())));
			    	entity.addPart("lty", new StringBody(String.format(Locale.US, "%.5f",lefttop.getLat())));
			    	entity.addPart("rbx", new StringBody(String.format(Locale.US, "%.5f",rightbtm.getLon())));
			    	entity.addPart("rby", new StringBody(String.format(Locale.US, "%.5f",rightbtm.getLat())));
			    	if (ga != null && (ga.length() > 0))
			    		entity.addPart("ga0", new StringBody(ga));
			    	if (pwd != null && (pwd.length() > 0))
			    		entity.addPart("pwd", new StringBody(pwd));
			    	if (rdnick != null && (rdnick.length() > 0))
			    		entity.addPart("rdnick", new StringBody(rdnick));
			    	
					DBHelper db = null;
					Cursor cur = null;
					try
					{
						db = DBHelper.getInstance(context);
						if (!db.isOpen())
							db.open();
						
						if ((db != null) && db.isOpen() && (entity != null))
						{
							// Rows with send status 1 whose type is not 999; the columns are read
							// by position below, so this rests on the table's column order.
							cur = db.query(DBHelper.USERTABLE,null, DBHelper.TYPE+" NOT LIKE '999' AND "+DBHelper.UPSENDSTATUS+"=1", null, null, null, null);
							if (cur != null)
							{
								if (!cur.isAfterLast())
								{
									int idx = 0;
									// moveToNext runs before the count test, so at most five rows
									// become parts up0 to up4 and the rest wait for a later
									// request.
									while(cur.moveToNext() && (idx<5))
									{
										int upid = cur.getInt(0);
										String uuid = cur.getString(1);
										String uppart = upid+","+cur.getFloat(2)+","+cur.getFloat(3)+","+cur.getString(4)+","+cur.getInt(5)+","+cur.getInt(6)+","+cur.getInt(7)+","+uuid;
										if (cur.getString(8) != null)
										{
											uppart += ","+cur.getString(8);
										}
										else
										{
											uppart += ",";
										}
										entity.addPart("up"+idx, new StringBody(uppart,Charset.forName("UTF-8")));
										// Photos <uuid>-1.jpg and <uuid>-2.jpg in the StrelkaMap
										// folder of external storage are attached under <uuid>-1
										// and <uuid>-2 when present.
										File trydl = new File(Environment.getExternalStorageDirectory()+File.separator+"StrelkaMap"+File.separator+uuid+"-1"+".jpg");
										if (trydl.exists())
										{
											entity.addPart(uuid+"-1", new FileBody(trydl));
										}
										trydl = new File(Environment.getExternalStorageDirectory()+File.separator+"StrelkaMap"+File.separator+uuid+"-2"+".jpg");
										if (trydl.exists())
										{
											entity.addPart(uuid+"-2", new FileBody(trydl));
										}
										idx++;
									}
									cur.close();
								}
							}
						}
					}
					catch(Exception ex)
					{
						// A failure while collecting user points is only logged; the request still
						// goes out with the parts added so far.
						myLog.elog(ex);
					}
					finally
					{
						if (cur != null)
							cur.close();
						if (db != null)
							db.close();
					}

			    	
			    	
			    	httppost.setEntity(entity);
			    	HttpResponse response = httpclient.execute(httppost);
			    	int status = response.getStatusLine().getStatusCode();
			    	// Only status 200 replaces baos, after the whole body is buffered; other
			    	// statuses leave baos as it was.
			    	if (status == 200)
			    	{
			    		HttpEntity ht = response.getEntity();
			    		BufferedHttpEntity buf = new BufferedHttpEntity(ht);
			    		baos = new ByteArrayOutputStream();
			    		buf.writeTo(baos);
			    	}
			    	else
			    	{
			    		if (context != null)
			    			error = context.getString(R.string.st_LoadFromInternetError);
			    	}
				} 
			    catch (Exception ex)
			    {
			    	// Any exception while building or sending, a timeout included, counts as no
			    	// connection.
			    	if (context != null)
			    		error = context.getString(R.string.st_NoConnectionError);
				}
			    httpclient.getConnectionManager().shutdown();
			}
			else
			{
				if (context != null)
					error = context.getString(R.string.st_NoConnectionError);
			}
		}
		return error;
	}

	void Load()
	{
		BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(baos.toByteArray())));
		{
			try
			{
				String data;
				while ((data = br.readLine()) != null)
				{
					// The text after the nine marker characters, e.g. "uuid-a" from
					// "#RLOADED=uuid-a", goes to setUserPointsUploadStatusOK, which moves those
					// still at status 1 to 3; the stored points read after the loop already show
					// this.
					if (data.indexOf("#RLOADED=") > -1)
					{
						String rloaded = data.substring(9).trim();
						DBHelper db = null;
						try
						{
							db = DBHelper.getInstance(context);
							if (db != null)
							{
								if (!db.isOpen())
									db.open();
							}
							db.setUserPointsUploadStatusOK(rloaded);
						}
						catch(Exception ex)
						{
							myLog.elog(ex);
						}
						finally
						{
							if (db != null)
								db.close();
						}
						continue;
					}
					
					if ((data.indexOf("#REG=1") > -1) && (context != null))
					{
						MainActivity.noads = true;
						continue;
					}
					
					try
					{
						// StringTokenizer skips empty fields, so "1,,37.5" gives two tokens and
						// later fields shift left; a comment containing commas keeps only its
						// first piece.
						StringTokenizer st = new StringTokenizer(data, ",");
						
						// Missing fields keep these sentinels, which fail the check below, so a
						// point needs at least seven fields.
						int id = -1;
						float X=-999, Y=-999;
						String type="";
						int speed=-1;
						int dirtype = -1;
						int dir=-1;
						String comment = "";

						// A non-number throws, the catch below logs it, and the line, e.g.
						// "garbage", is skipped.
						if (st.hasMoreTokens())
							id = Integer.parseInt(st.nextToken());
						if (st.hasMoreTokens())
							X = Float.parseFloat(st.nextToken());
						if (st.hasMoreTokens())
							Y = Float.parseFloat(st.nextToken());
						if (st.hasMoreTokens())
							type = st.nextToken();
						if (st.hasMoreTokens())
							speed = Integer.parseInt(st.nextToken());
						if (st.hasMoreTokens())
							dirtype = Integer.parseInt(st.nextToken());
						if (st.hasMoreTokens())
							dir = Integer.parseInt(st.nextToken());
						if (st.hasMoreTokens())
							comment = st.nextToken();
						
						// Coordinates must lie strictly between -300 and 300, so 300 is refused;
						// the type needs at least two characters, so "9" fails; speed, dirtype and
						// dir must not be negative.
						if ((newradarlist != null) && (X>-300) && (X<300) && (Y>-300) && (Y<300) && (type != null) && (type.length()>1) && (speed>=0) && (dirtype >= 0) && (dir >=0))
							newradarlist.add(new Radar(0, X, Y, type, speed, dirtype, dir, comment, 0));
					}
					catch(Exception ex)
					{
						myLog.elog(ex);
					}
				}
			}
			catch(Exception ex)
			{
				myLog.elog(ex);
			}
			if (br != null) 
			{
				try 
				{
					br.close();
				} 
				catch (Exception ex) 
				{
					myLog.elog(ex);
				}
			}
			
			if ((context != null))
			{
				DBHelper db = null;
				try
				{
					db = DBHelper.getInstance(context);
					db.open();
					// Longitudes run from lefttop to rightbtm, latitudes from rightbtm up to
					// lefttop: for (56, 37) and (55, 38), 37 to 38 and 55 to 56.
					ArrayList<Radar> rlist = db.GetRadarList(lefttop.getLon(), rightbtm.getLon(), rightbtm.getLat(), lefttop.getLat());
					if ((newradarlist != null) && (rlist != null))
					{
						newradarlist.addAll(rlist);
					}
					rlist.clear();
				}
				catch(Exception ex)
				{
					myLog.elog(ex);
				}
				finally
				{
					if (db != null)
						db.close();
				}
			}
		}
	}
}
