/*
 * Orders FileFolder items newest first by getTimeModified; equal times compare as 0, and other
 * element types throw ClassCastException.
 */
package com.calvibex.util;

import com.calvibex.model.FileFolder;

import java.util.Comparator;

@SuppressWarnings("unchecked")
public class TimeSortComparator implements Comparator {
	@Override
	public int compare(Object obj1, Object obj2) {
		FileFolder f1 = (FileFolder) obj1;
		FileFolder f2 = (FileFolder) obj2;
		
		int ret = 0;		
		if (f1.getTimeModified() > f2.getTimeModified())
			ret = -1;
		else if (f1.getTimeModified() < f2.getTimeModified())
			ret = 1;
	    return ret;
	}

}
