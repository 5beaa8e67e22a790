/*
 * Keeps download resume points in one SQLite table keyed by URL. Downloader reads the stored byte
 * count before a transfer and writes it back as bytes arrive, and the md5 decides whether an old
 * record still applies.
 */
package com.calvibex.util.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 下载进度记录（断点续传用）：每个下载地址一行，记下文件的md5和已写入本地的字节数。
 * md5 不同（服务器上的文件已更新）时记录无效，下载从头开始。每次操作后关闭数据库。
 */
public class Dao extends SQLiteOpenHelper {

	public Dao(Context context) {
		super(context, "download.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// url is the primary key, so each URL has at most one row, which replace into overwrites.
		db.execSQL("create table downinfo (url text primary key, md5 text, done integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * @return 已下载的字节数，无记录或md5不同时返回 -1
	 */
	public long getDone(String url, String md5) {
		Cursor cursor = getReadableDatabase().rawQuery("select done from downinfo where url=? and md5=?",
				new String[] { url, md5 });
		// No row, from an unknown URL or a changed md5, gives -1, which Downloader treats as a
		// fresh start.
		long done = cursor.moveToNext() ? cursor.getLong(0) : -1;
		cursor.close();
		close();
		return done;
	}

	public void save(String url, String md5, long done) {
		// replace into drops any row with the same url before inserting, so the md5 and count
		// change together.
		getWritableDatabase().execSQL("replace into downinfo (url, md5, done) values (?, ?, ?)",
				new Object[] { url, md5, done });
		close();
	}

	public void delete(String url) {
		getWritableDatabase().execSQL("delete from downinfo where url=?", new Object[] { url });
		close();
	}

	public void deleteAll() {
		getWritableDatabase().execSQL("delete from downinfo");
		close();
	}
}
