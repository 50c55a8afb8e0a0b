/*
 * Describes one radar type code: its display names and drawable ids, looked up by resource name, a
 * sort order, and settings for alerts and the selection dialog.
 */
package com.solvalix.strelkamap;

import android.content.Context;
import android.view.View;

public class RadarType 
{
 	int order;
	/**
	 * Five fixed codes get orders 10 down to 6; any other code keeps order 0.
	 */
	protected RadarType(Context cont,String type)
	{
		Create(cont,  type);
		if(type.equals("15")) order=10;//ПОСТ
		if(type.equals("206")) order=9;//ДПС
		if(type.equals("192")) order=8;//МОБИЛЬНЫЕ
		if(type.equals("16")) order=7;//ПРИЦЕЛЬНЫЕ
		if(type.equals("68"))order=6;//ВЫСАДКА
	}
	protected RadarType(Context cont,String type,int rdpCount,int Order)
	{
		Create(cont,  type);
		order =Order;
	}
	protected RadarType(Context cont,String type,int rdpCount,int Order,int BeeperFreq,int distpriority)
	{
		Create(cont,  type);	
		order =Order;
		beeperFreq =BeeperFreq;
		distPriority= distpriority; 
	}
	
	
	
	
	Context cont;
	String type;
	String name;
	String shortName;
	int imgResId;
	int iconResId;
	int fbResId;
	/**
	 * Each lookup has its own try, so one failure does not stop the rest. A string that does not
	 * exist makes getString(0) throw, which is logged and leaves the name null.
	 */
	void Create(Context cont,String type)
	{
		this.cont=cont;
		this.type=type;
		try{
			name=cont.getString(cont.getResources().getIdentifier("r" + this.type, "string", cont.getPackageName()));
			} catch(Exception e) { myLog.elog(e); }
		try{
			shortName=cont.getString(cont.getResources().getIdentifier("rs"+ this.type, "string", cont.getPackageName()));
			} catch(Exception e) { myLog.elog(e); }
		try{
			// empty24 remains only if the lookup throws; a drawable that does not exist makes
			// getIdentifier return 0.
			iconResId=R.drawable.empty24;
			iconResId=cont.getResources().getIdentifier("rs" + this.type, "drawable", cont.getPackageName());
			} catch(Exception e) { myLog.elog(e); }
		try{
			imgResId=R.drawable.empty24;
			imgResId=cont.getResources().getIdentifier("r" + this.type, "drawable", cont.getPackageName());
			} catch(Exception e) { myLog.elog(e); }
		try{			
			fbResId=R.drawable.empty24;
			fbResId=cont.getResources().getIdentifier("br"+ this.type, "drawable", cont.getPackageName());
			} catch(Exception e) { myLog.elog(e); }
	}
	public CharSequence getName() {return name;}
	public CharSequence getShortName() {return shortName;}
	
	
	public int getImageResId() {return imgResId;}
	public int getFBImageResId() {return fbResId;}
	public int getIconResId() {return iconResId;}
	
	boolean checkedInDialog=true;
	void setCheckedInDialog(boolean ChekedInDialog) {checkedInDialog=ChekedInDialog;}
	boolean getCheckedInDialog() {return checkedInDialog;}
	
	int countInDB=0;
	
	/**
	 * The two- and four-argument constructors keep these defaults; only the six-argument one sets
	 * beeperFreq and distPriority.
	 */
	int beeperFreq=1000;
	
	int distPriority=0;
	View getOptionsLayout1(){return null;}
	View getPreviewLayout(){return null;}
	
	
	 
}
