/*
 * Static helpers: URL encoding, readable sizes and dates, file-name checks, file MD5 hashing,
 * media-store path lookup, and permission-bit tests on folder share values.
 */
package com.calvibex.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Tools {

	/** URL编码(UTF-8) */
	public static String u8encode(String str) throws UnsupportedEncodingException {
		return URLEncoder.encode(str, "UTF-8");
	}

	/** 字节数转为带单位的大小，如 1536 -> 1.5KB */
	public static String getSizeAndUnitByLong(long size) {
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		double d = size;
		int i = 0;
		// Divides by 1024 until the value is below 1024 or the unit is TB; e.g. 1536 becomes 1.5
		// KB, and 2^50 bytes stops at TB as 1024TB.
		while (d >= 1024 && i < units.length - 1) {
			d /= 1024;
			i++;
		}
		// The pattern drops trailing zeros and keeps at most two decimals, so 1024 gives 1KB and
		// 1500 gives 1.46KB.
		return new DecimalFormat("0.##").format(d) + units[i];
	}

	/** 毫秒时间转为 yyyy-MM-dd HH:mm */
	public static String getDateFormat(long time) {
		// A new formatter is made on each call, since SimpleDateFormat is not thread-safe; the
		// device's default time zone and locale apply.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
	}

	/** 文件名含有 / \ : * ? " < > | 之一时返回false */
	public static boolean fileNameFilter(String name) {
		for (int i = 0; i < name.length(); i++) {
			if ("/\\:*?\"<>|".indexOf(name.charAt(i)) >= 0)
				return false;
		}
		return true;
	}

	/** 文件的MD5，32位小写十六进制 */
	public static String getFileMD5(String path) throws IOException, NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(path);
		try {
			byte[] buffer = new byte[8192];
			int len;
			// Reads in 8 KB chunks, so large files are hashed without loading them whole.
			while ((len = in.read(buffer)) != -1) {
				md.update(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		// Signum 1 reads the digest as a positive number, and %032x restores leading zeros that
		// plain hex conversion would drop.
		return String.format("%032x", new BigInteger(1, md.digest()));
	}

	/** 媒体库URI对应的文件路径，查不到时返回URI本身 */
	public static String queryMedia(Context context, Uri uri) {
		String path = uri.toString();
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		// query can return null; then, or with no row or a null DATA value, the URI string is
		// returned unchanged.
		if (cursor != null) {
			if (cursor.moveToFirst() && cursor.getString(0) != null)
				path = cursor.getString(0);
			cursor.close();
		}
		return path;
	}

	/*
	 * 文件夹权限值是 DBHelper.query 用 getInt 读出的 share 列：""(全部权限)读作0；
	 * 以0开头的18位0/1权限串按八进制读出(CursorWindow 以 strtoll 基数0转换)，
	 * 第8位(上传)是第27位二进制位，第10位(新建)是第21位。
	 */
	public static boolean isCreatable(int weight) {
		// A weight of 0 passes with no bits checked; any other value must have the create bit set.
		return weight == 0 || (weight & 1 << 21) != 0;
	}

	public static boolean isUploadable(int weight) {
		// Same rule as isCreatable, with the upload bit.
		return weight == 0 || (weight & 1 << 27) != 0;
	}
}
