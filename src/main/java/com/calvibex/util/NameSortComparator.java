/*
 * Orders FileFolder items by name using a Collator for Locale.CHINESE; any other element type
 * throws ClassCastException.
 */
package com.calvibex.util;

import com.calvibex.model.FileFolder;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

@SuppressWarnings("unchecked")
public class NameSortComparator implements Comparator {
	@Override
	public int compare(Object obj1, Object obj2) {
		FileFolder f1 = (FileFolder) obj1;
		FileFolder f2 = (FileFolder) obj2;
		Collator coll=Collator.getInstance(Locale.CHINESE);//使用中文排序规则来比较名字
	    return coll.compare(f1.getName(), f2.getName());
	}

}
