/*
 * Keeps RadarType objects keyed by type code, built from a fixed list of 19 codes plus "1000" when
 * FastButtons is set, and serves them by key or as a sorted dialog adapter.
 */
package com.solvalix.strelkamap;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.HashMap;
import java.util.TreeMap;

public class RadarTypeList 
{
	  private HashMap <String, RadarType> list;
	  Context cont;
	  RadarTypeList(Context localcont,boolean isUserPointEnable,boolean FastButtons)
	  {
		this.cont=localcont;
		
		list = new HashMap<String, RadarType>();
		String[] alltypes = new String[]{"192","206","15","227","927","16","68","193","194","197","198","199","200","201","202","203","204","155","156"};
		for (String item : alltypes)
		{
			RadarType rt=new RadarType(localcont,item);
			if(rt!=null)
			list.put(item, rt);
		}
		if(FastButtons)
		{
			alltypes =new String[] {"1000"};
			for (String item : alltypes)
			{
				RadarType rt=new RadarType(localcont,item);
				if(rt!=null)
				list.put(item, rt);
			}
		}
		
	  }
	  
	  RadarType get(String key)
	  {
		  // Gives null for a code not in the map, and for every code after clear().
		  return  list.get(key);
	  };

	  ArrayAdapter<RadarType> getSingleDialogAdapter()
	  {       
	      // The TreeMap orders keys with RadarTypeComparator, which is given the map itself; the
	      // values come out in that order for the adapter.
	      RadarTypeComparator comparator =  new RadarTypeComparator(list);
	      TreeMap<String,RadarType> sorted_map = new TreeMap<String,RadarType>(comparator);
	      sorted_map.putAll(list);
	      RadarType[] sortedTypes= sorted_map.values().toArray(new RadarType[0]);    
	      return new SRadarTypeArrayAdapter(cont, sortedTypes);
	  }
	  
	  
	  void clear()
	  {
		  list.clear();
	  }

}
