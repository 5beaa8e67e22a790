/*
 * Builds an Intent that opens a local file: the file's type gets a leading dot and is looked up in
 * string-array resources of extensions, and the index of the first array that matches picks the
 * MIME type; the Intent views the stored file with that type.
 */
package com.calvibex.activity.util;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.calvibex.activity.ActivityManager;
import com.calvibex.activity.R;
import com.calvibex.model.FileFolder;

/**
 * 按扩展名(R.array 中的各组，如 ".jpg")生成打开本地文件的 Intent
 */
public class OpenFileUtil {
	/**
	 * TYPES and MIMES are parallel arrays, so index i of one pairs with index i of the other; both
	 * must keep the same length and order when a type is added.
	 */
	private static final int[] TYPES = { R.array.txt, R.array.pdf, R.array.ppt, R.array.doc,
			R.array.docs, R.array.rtf, R.array.xls, R.array.xlsx, R.array.bmp, R.array.gif,
			R.array.jpg, R.array.png, R.array.wav, R.array.mp3, R.array.ogg, R.array.wma,
			R.array.acc, R.array.mp4, R.array.mov, R.array.avi };
	private static final String[] MIMES = { "text/plain", "application/pdf",
			"application/vnd.ms-powerpoint", "application/msword",
			"application/vnd.openxmlformats-officedocument.wordprocessingml.document",
			"application/rtf", "application/vnd.ms-excel",
			"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "image/bmp",
			"image/gif", "image/jpeg", "image/png", "audio/x-wav", "audio/mpeg", "audio/ogg",
			"audio/x-ms-wma", "audio/aac", "video/mp4", "video/quicktime", "video/x-msvideo" };

	/** 未知类型返回null */
	public static Intent getFileIntent(FileFolder fileFolder) {
		// The stored type has no dot, so one is added; e.g. type "PDF" becomes ".PDF" and still
		// matches a ".pdf" entry because the comparison ignores case.
		String ext = "." + fileFolder.getFiletype();
		Resources res = ActivityManager.getCurrent().getResources();
		for (int i = 0; i < TYPES.length; i++) {
			for (String s : res.getStringArray(TYPES[i])) {
				if (s.equalsIgnoreCase(ext)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setDataAndType(Uri.fromFile(fileFolder.getStoreFile()), MIMES[i]);
					return intent;
				}
			}
		}
		// Reached when no array holds the extension, including an empty or unlisted type.
		return null;
	}
}
