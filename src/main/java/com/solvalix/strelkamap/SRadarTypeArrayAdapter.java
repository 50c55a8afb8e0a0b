/*
 * Builds the type chooser's rows, each showing one RadarType's image and name; a row view is
 * inflated only when no recycled one is passed in.
 */
package com.solvalix.strelkamap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of the type chooser: each type's image and name.
 */
public class SRadarTypeArrayAdapter extends ArrayAdapter<RadarType>
{
	SRadarTypeArrayAdapter(Context context, RadarType[] types)
	{
		super(context, R.layout.radartypedialogsitem, types);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		if (row == null)
			row = LayoutInflater.from(getContext()).inflate(R.layout.radartypedialogsitem, parent, false);
		// Image and label are set on every call, so a recycled row never keeps an earlier type.
		RadarType rt = getItem(position);
		((ImageView) row.findViewById(R.id.icon)).setImageResource(rt.getImageResId());
		((TextView) row.findViewById(R.id.label)).setText(rt.getName());
		return row;
	}
}
