/*
 * Holds one map point's position, type code, speed, direction and comment, and turns it into a
 * GeoPoint, resource lookups, an Intent for editing, blocking or deleting it, and styled balloon
 * text. Resource names are built from the type code with an "r" prefix, so type "16" uses the
 * drawable and string "r16". RadarRender and RadarOverlayItem read its fields directly, and
 * _makeIntent can rewrite uuid, id, direction and dirtype in place.
 */
package com.solvalix.strelkamap;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.util.Locale;
import java.util.UUID;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class Radar 
{
	  	long id;
		String uuid;
		int optdist = 0;
		int rating = 0;
		int uptype = 0;
	    double lng;
	    double lat;
	    /**
	     * GeoPoint takes latitude first, so lat goes before lng; a new object is built on each
	     * call.
	     */
	    GeoPoint getGeoPoint() {return  new GeoPoint(lat, lng);}
	    String type;
	    int speed;
	    /**
	     * 1 means one wedge and "↑", 2 two opposite wedges and "↕"; any other value gets circles
	     * in RadarRender and "O" in the balloon.
	     */
	    int dirtype;
	    int direction;
	    String description;
	    
	    int distance = 0;
	   
	    int getIconId(Context c)
	    {
	    	// A null or empty type gives 0 at once; otherwise getIdentifier also returns 0 when no
	    	// drawable "r"+type exists.
	    	if(type==null || type.length()<1) return 0;
	    	return c.getResources().getIdentifier("r"+type, "drawable", c.getPackageName());
	    }
	    
	    String getTitle(Context c)
	    {
	    	int n = c.getResources().getIdentifier("r"+type, "string", c.getPackageName());
	    	if(n<1) return "";
	    	return  c.getResources().getString(n);
	    }
	    
	    static int ST_FUNC_EDIT=0;
		static int ST_FUNC_BLOCK=1;
		static int ST_FUNC_DEL=2;
	
	    /**
	     * Fills extras on the given Intent and returns it, and a null Intent comes back unchanged.
	     * Blocking a type without "b" sends type+"b" as a new point: a random uuid and id -1, with
	     * direction and dirtype cleared before the extras are written, so they go out as 0. Delete
	     * sends only del=1 plus the two ids.
	     */
	    Intent _makeIntent(Intent i,int func)
		{
		    if(i!=null)
		    {
		    	String st=type;
		    	if(func == ST_FUNC_BLOCK && !st.contains("b"))
		    	{
		    		st=st+"b";
		    		uuid=UUID.randomUUID().toString();
		    		id=-1;
		    		direction=0;
		    		dirtype=0;
		    	}
		    	if(func!=ST_FUNC_DEL)
		    	{
			    	i.putExtra("type", st);
			    	i.putExtra("speed", speed);
			    	i.putExtra("lng", lng);
			    	i.putExtra("lat", lat);
			    	i.putExtra("dir", direction);
			    	i.putExtra("dirtype", dirtype);
			    	i.putExtra("comment", description);
		    	}
		    	else
		    		i.putExtra("del", 1);
		    	i.putExtra("upointid", id);
		    	i.putExtra("upuid", uuid);
		    }
    		return i;
		}
	    
	    Intent makeIntent(String what,int func)
		{
	    	Intent i = new Intent(what);
	    	return _makeIntent(i,func);    
		}
		
		Intent makeIntent(Context packageContext,Class<?> cls,int func)
		{
			Intent i = new Intent( packageContext, cls);
			return _makeIntent(i,func);    
		}
		
		/**
		 * x is longitude and y latitude; a null description becomes "" so getBaloonInfo can call
		 * length() on it.
		 */
		Radar (long ID,String uuID, double x, double y, String type, int speed, int dirtype, int dir,int OptDist,int Rating,String description, int userPointtype )
	   	{ 
	    	id=ID;
	    	uuid=uuID;
	    	lng=x;
			 lat=y;
			 this.type=type;
			 this.speed=speed;
			 this.dirtype=dirtype;
			 direction=dir;
			 optdist = OptDist;
			 rating = Rating;
			 if(description!=null)
			 this.description=description;
			 else
				 this.description ="";
			 uptype=userPointtype;
	   	}

		Radar (long ID, double x, double y, String type, int speed, int dirtype, int dir, String description, int userPointtype)
		{
			this(ID, null, x, y, type, speed, dirtype, dir, 0, 0, description, userPointtype);
		}
	
	/**
	 * Type "950" yields only the rs_MulObjSummary line with direction as its argument, in 12 dip
	 * text. Other types yield a yellow name, a coordinate line, an italic comment when there is
	 * one, and with ext 1 a grey options line. A type with no "r"+type string yields "".
	 */
	CharSequence getBaloonInfo(Context c,int ext)
	{
		Resources resources = c.getResources();
		CharSequence ret="";
		if(type.equals("950"))
		{
			String summary = c.getString(R.string.rs_MulObjSummary,direction);
			SpannableStringBuilder styledSummary = new SpannableStringBuilder(summary);
			ret=styledSummary;
			styledSummary.setSpan(new AbsoluteSizeSpan(12,true),0, summary.length(), Spanned.SPAN_USER);
		}
		else
		{
			 int n = c.getResources().getIdentifier("r"+type, "string", c.getPackageName());		
			if(n<1) ret="";
			else	
			{
				SpannableStringBuilder typeName = new SpannableStringBuilder(c.getResources().getString(n));
				typeName.setSpan(new AbsoluteSizeSpan((int)resources.getDimension(R.dimen.baloonRadarFontSize), false), 0, typeName.length(), Spanned.SPAN_USER);
				typeName.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, typeName.length(), Spanned.SPAN_USER);
				String ds="O";
				if(dirtype==1) ds="↑";
				if(dirtype==2) ds="↕";
				String l="";
				// Locale.US keeps a dot as the decimal mark. E.g. lat 55.75, lng 37.62, speed 60,
				// direction 90, dirtype 1 gives "[55.75000, 37.62000], 60", the km/h string, then
				// ", 90°, ↑"; a speed of 0 or less drops the speed part.
				if(speed>0)
					l = String.format(Locale.US, "[%.5f, %.5f], %d%s, %d°, %s", lat,lng, speed,c.getResources().getString(R.string.st_kmh), direction,ds);
					else
						l = String.format(Locale.US, "[%.5f, %.5f], %d°, %s", lat,lng, direction,ds);
					
				SpannableString coordinate = new SpannableString(l);
				coordinate.setSpan(new AbsoluteSizeSpan((int)resources.getDimension(R.dimen.baloonLabelFontSize), false), 0, l.length(), Spanned.SPAN_USER);
				String sRadarOpts="";
				SpannableString sRadarOptions= new SpannableString(sRadarOpts);
				if(ext==1)
				{
					sRadarOpts=c.getResources().getString(R.string.baloonOptionsR);
					if(uptype==1)
						sRadarOpts=c.getResources().getString(R.string.baloonOptionsU);
					sRadarOpts="\n"+sRadarOpts;	
					sRadarOptions= new SpannableString(sRadarOpts);
					sRadarOptions.setSpan(new AbsoluteSizeSpan((int)resources.getDimension(R.dimen.baloonCommentFontSize), false), 0, sRadarOpts.length(), Spanned.SPAN_USER);
					sRadarOptions.setSpan(new ForegroundColorSpan(Color.parseColor("#AAAAAA")), 0, sRadarOpts.length(), Spanned.SPAN_USER);
				}
				if(description.length()>0)
				{
					SpannableStringBuilder comment = new SpannableStringBuilder(description);
					comment.setSpan(new AbsoluteSizeSpan((int)resources.getDimension(R.dimen.baloonCommentFontSize), false), 0, description.length(), Spanned.SPAN_USER);
					comment.setSpan(new StyleSpan(Typeface.ITALIC), 0, description.length(), Spanned.SPAN_USER);
					ret=TextUtils.concat(typeName, "\n", coordinate, "\n",comment,"\n",sRadarOptions);
					}
				else
				{
					ret=TextUtils.concat(typeName, "\n", coordinate, "\n",sRadarOptions);
				}
			}
		}
		return ret;
	}

}
