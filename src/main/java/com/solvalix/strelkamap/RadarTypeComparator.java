package com.solvalix.strelkamap;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders type codes by their RadarType.order, higher first. Codes of equal order are ordered by
 * the code itself, so two different codes never compare equal.
 */
public class RadarTypeComparator implements Comparator<String>
{
	Map<String, RadarType> base;

	RadarTypeComparator(Map<String, RadarType> base)
	{
		this.base = base;
	}

	@Override
	public int compare(String a, String b)
	{
		int byOrder = base.get(b).order - base.get(a).order;
		return (byOrder != 0) ? byOrder : a.compareTo(b);
	}
}
