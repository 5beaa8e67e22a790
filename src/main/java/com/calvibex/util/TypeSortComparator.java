/*
 * A raw Comparator, so it works on any list but throws ClassCastException for elements that are
 * not FileFolder; it sorts directories before files, then files by type, then by name.
 */
package com.calvibex.util;

import com.calvibex.model.FileFolder;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

@SuppressWarnings("unchecked")
public class TypeSortComparator implements Comparator {
	@Override
	public int compare(Object obj1, Object obj2) {
		FileFolder f1 = (FileFolder) obj1;
		FileFolder f2 = (FileFolder) obj2;
		// 文件夹在前，文件按扩展名，同类再按名称(中文排序规则)
		if (f1.isDir() != f2.isDir())
			return f1.isDir() ? -1 : 1;
		if (!f1.isDir()) {
			// Types compare as plain Strings, so case matters: "PDF" sorts before "doc".
			int ret = f1.getFiletype().compareTo(f2.getFiletype());
			if (ret != 0)
				return ret;
		}
		return Collator.getInstance(Locale.CHINESE).compare(f1.getName(), f2.getName());
	}

}
