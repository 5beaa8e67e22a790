/*
 * Keeps one process-wide SQLiteOpenHelper and its opened database in static fields, creates the
 * schema from a raw SQL resource, and offers inserts, queries and batched location updates on the
 * filelist table. Callers must obtain the helper through getInstance before any other method,
 * because the instance methods work on the static database handle or on instance. close or
 * releaseInstance clears the helper, so the next getInstance builds and opens a new one. Each
 * update method runs its statements inside one transaction and marks it successful before ending
 * it, which commits them together.
 */
package com.calvibex.persistent;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvibex.activity.R;
import com.calvibex.model.FileFolder;
import com.calvibex.model.SimpleFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

/**
 * Android自带的数据库SQLite操作帮助类
 *
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Passed to SQLiteOpenHelper. onUpgrade has an empty body, so raising this number leaves the
     * existing schema unchanged.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String KEY_ID = "id";  
	/**
	 * Shared helper, null until getInstance runs and null again after close or releaseInstance.
	 */
	private static DBHelper instance = null;
	/**
	 * Handle used by insert, executeSQL and all the update methods. It is replaced by each new
	 * getInstance, and close shuts it but leaves the reference in place.
	 */
	private static SQLiteDatabase sqliteDatabase = null;
	
	/**
	 * Static, so each construction overwrites these names for the whole class.
	 */
	private static String dName;
	private static String tableName; 
	/**
	 * Needed by onCreate to open the raw ddl resource.
	 */
	private Context context;  
	
	/**
	 * 释放数据库对象
	 */
	public static void releaseInstance(){
			// Going through close() also clears instance. When no database was opened, the helper
			// is dropped without being closed.
			if(instance!=null && sqliteDatabase!=null){
				instance.close();
			}
			
			instance=null;
	}

	/**
	 * 
	 * initialize.
	 * 
	 * @param context
	 * @param dName
	 */
	public static DBHelper getInstance(Context context, String dName) {
		// An existing helper is returned as is, even when dName names another database. Only the
		// first call after a release chooses the database name, and the table name is always
		// "table".
		if (instance != null) {   
			return instance;
		}

		String tName = "table";
		return getInstance(context, dName, tName, DATABASE_VERSION);
	}
	
	/**
	 * String dName : 数据库名。
     * String tName：表名。
	 * @param context
	 * @param dName
	 * @param tName
	 * @param version
	 * @return DBHelper
	 */
	private static DBHelper getInstance(Context context, String dName, String tName, int version) { 
		// 创建或打开可读写的数据库
		try  {
			// instance is assigned before the open, so the readable fallback below can use it if
			// the writable open fails. If that also fails, sqliteDatabase keeps its previous
			// value, which is null on the first call.
			instance = new DBHelper(context, dName, tName, version); 
			sqliteDatabase = instance.getWritableDatabase();
		} catch (SQLiteException e) {
			try {
				sqliteDatabase = instance.getReadableDatabase();
			} catch (SQLiteException e2) {
			}
		}
		return instance;
	}

	/**
	 * String dName : 数据库名。
     * String tName：表名。
	 * @param context
	 * @param dName
	 * @param tName
	 * @param version
	 */
	private DBHelper(Context context, String dname, String tname, int version) {
		super(context, dname, null, version);

		dName = dname;
		tableName = tname;
		this.context = context;
	}

	/**
	 * Closes the helper's databases and then the static handle, and clears instance so that
	 * getInstance rebuilds the helper.
	 */
	@Override
	public synchronized void close() {
		super.close();
		if (instance != null) {
			sqliteDatabase.close();
			instance = null;
		}
	}

	/**
	 * Runs only when the database file is first created. Each line of the ddl resource is executed
	 * as one statement, so every SQL statement there must fit on a single line. An exception is
	 * printed and the remaining lines are skipped, which leaves a partial schema.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		InputStream inputStream = null;
		try{
			inputStream = context.getResources().openRawResource(R.raw.ddl);
			InputStreamReader inputStreamReader = new InputStreamReader(
					inputStream, "utf-8");
			BufferedReader reader = new BufferedReader(
					inputStreamReader);
			String str = reader.readLine();
			while (str != null) {
				v(" onCreate  sql: " + str);
				sqLiteDatabase.execSQL(str);
				str = reader.readLine();
			}
		}catch(Resources.NotFoundException e){
			e.printStackTrace();
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}catch(SQLException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			try {
				if (inputStream != null) inputStream.close();
			} catch (IOException e) {
			}
		}
		
	} 

	/**
	 * Version changes perform no migration.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqliteDatabase, int oldVersion,
			int newVersion) {
	}

	/**
	 * insert : 插入一条记录.
	 * 
	 * @param _table
	 * @param values
	 * @return
	 */
	public long insert(String _table, ContentValues values) {
		v(" insert : " + _table);
		// Returns the new row id, or -1 when SQLite reports an insert error.
		return sqliteDatabase.insert(_table, null, values);
	}

	// name是本地文件名  filelist表中存的是服务器文件名
	public void update(int location/*0:no down 1:down  4:server update to sync*/, String remotoPath, String filename) {
		v("DBHelper update " + remotoPath +filename+ " to location:" + location + " start ");
		// Matches on both folder and name, so only the one file inside remotoPath changes.
		String sql = "update filelist set location=? where remotefullpath=? and name=?";
		  sqliteDatabase.beginTransaction();
		sqliteDatabase.execSQL(sql, new Object[] { location, remotoPath, filename});
		  sqliteDatabase.setTransactionSuccessful();
		  sqliteDatabase.endTransaction();
		v("DBHelper update " + filename + " success ");
	}
	
	// name是服务器文件名
	public void update(int location, String filename) {
		v("DBHelper update " + filename + " to location:" + location + " start ");
		// Matches on name only, so files with the same name in different folders all get the new
		// location.
		String sql = "update filelist set location=? where name=?";
		  sqliteDatabase.beginTransaction();
		sqliteDatabase.execSQL(sql, new Object[] { location, filename});
		  sqliteDatabase.setTransactionSuccessful();
		  sqliteDatabase.endTransaction();
		v("DBHelper update " + filename + " success ");
	}
	
	public void update(Set<FileFolder> filefolders) {
		String sql = "update filelist set location=? , remark=? where name=? and remotefullpath=?";
		sqliteDatabase.beginTransaction();
		for(FileFolder fileFolder : filefolders){
			// Entries without a store path are skipped, so their rows keep the old location and
			// remark.
			if(fileFolder.getStorePath() == null) {
				v(fileFolder.getRemotefullpath() + "   /"+fileFolder.getName()+ " storePath is null to not update DB ");
				continue;
			}
			// The local store path is written into the remark column, and the row is found by name
			// and remote folder.
			sqliteDatabase.execSQL(sql, new Object[] {   fileFolder.getLocation(),
					                                     fileFolder.getStorePath(),
					                                     fileFolder.getName(),
					                                     fileFolder.getRemotefullpath() });
			v(fileFolder.getRemotefullpath() + "   /"+fileFolder.getName()+ " storePath to update DB ");
		}
		sqliteDatabase.setTransactionSuccessful();
		sqliteDatabase.endTransaction();
		
	}

	/**
	 * Logging sink with an empty body, so every v(...) call in this class only builds its message.
	 */
	public void v(String msg) {
	}


	// name是服务器文件名
	public void update(int location, Set<String> filenames) {
		// A null or empty set returns before any SQL is run.
		if(filenames==null||filenames.size()==0)return;
		String listString = "(";
		// 文件名通过绑定参数传入
		Object[] bindArgs = new Object[filenames.size() + 1];
		bindArgs[0] = location;
		int index = 1;
		for(String name:filenames){
			listString +="?, "; 
			bindArgs[index++] = name;
		}
		// Each name adds "?, ", which leaves a trailing comma, and this closing literal gives the
		// list a last element. For names {a, b} the SQL ends in name in (?, ?, "") and bindArgs is
		// [location, a, b].
		listString += "\"\")";
		String sql = "update filelist set location=? where name in " + listString;
		sqliteDatabase.beginTransaction();
		sqliteDatabase.execSQL(sql, bindArgs);
		sqliteDatabase.setTransactionSuccessful();
		sqliteDatabase.endTransaction();
	}

	/**
	 * @param location  修改成location。4目前定义为：服务器文件更新
	 * @param fileList  服务器更新文件列表
	 */
	public synchronized void update2redownload(int location, ArrayList<FileFolder> fileList) {
		// Returns at once for a null or empty list. Otherwise each file's row, found by folder and
		// name, gets the new location plus the given time, size and md5, all in one transaction.
		if(fileList==null||fileList.size()==0)return;
		sqliteDatabase.beginTransaction();
		for(FileFolder fileFolder:fileList){ // 批量修改服务器更新的同步状态，并修改时间戳，md5，size指定值
			String sql = "update filelist set location=?, time=?, size=?, md5=? where remotefullpath=? and name =? ";
			sqliteDatabase.execSQL(sql, new Object[] { location, fileFolder.getTimeModified(), fileFolder.getSize(), fileFolder.getMd5(), 
					                                   fileFolder.getRemotefullpath(), fileFolder.getName()});
		}
		sqliteDatabase.setTransactionSuccessful();
		sqliteDatabase.endTransaction();
	}
	
	/**
	 * @param location  修改成location。4目前定义为：服务器文件更新
	 * @param fileSet  服务器更新文件列表
	 */
	public synchronized void update2delete(int location, Set<SimpleFile> fileSet) {
		if(fileSet==null||fileSet.size()==0)return;
		
		// Groups the files by remote folder so that one UPDATE per folder covers all of its names.
		// Files x and y in "/a/" plus z in "/b/" yield two statements: folder "/a/" with two
		// names, and folder "/b/" with one.
		HashMap<String, Set<SimpleFile>> map = new HashMap<String, Set<SimpleFile>>();
		for(SimpleFile simpleFile:fileSet){
			Set<SimpleFile> set = map.get(simpleFile.remotefullpath);
			if(set==null){
				// TreeSet needs SimpleFile to be comparable, and it keeps only one of any files
				// that compare equal.
				set = new TreeSet<SimpleFile>();
				map.put(simpleFile.remotefullpath, set);
			}
			set.add(simpleFile);
		}
		
		sqliteDatabase.beginTransaction();
		for(String remotePath:map.keySet()){
			String listString = "(";
			// 文件名通过绑定参数传入
			ArrayList<Object> bindArgs = new ArrayList<Object>();
			bindArgs.add(location);
			bindArgs.add(remotePath);
			for(SimpleFile simpleFile : map.get(remotePath)){
				listString += "?, ";
				bindArgs.add(simpleFile.name);
			}
			listString +="\"\")"; 
			// The bind order follows the placeholders: location, then the folder, then one name
			// per "?". The list is closed the same way as in update(int, Set).
			String sql = "update filelist set location=? where remotefullpath=? and name in " + listString;
			sqliteDatabase.execSQL(sql, bindArgs.toArray());
		}
		
		sqliteDatabase.setTransactionSuccessful();
		sqliteDatabase.endTransaction();
	}

	/**
	 * executeSQL : 执行sql语句.
	 * 
	 * @param sql
	 */
	public void executeSQL(String sql) {
		// Runs a single raw statement with no bind arguments and no transaction.
		sqliteDatabase.execSQL(sql);
	}

	/**
	 * delete : 删除记录.
	 * 
	 * @param table
	 * @param whereClause
	 * @param whereArgs
	 */
	public void delete(String table, String whereClause, String[] whereArgs) {
		// Deletes through instance rather than the static handle, so a live helper is needed. The
		// deleted count goes only to the empty log.
		int i = instance.getReadableDatabase().delete(table, whereClause,
				whereArgs);
		v(" delete count : " + i);
	}

	/**
	 * query : 查询文件列表.
	 * 
	 * @param table
	 * @param whereClause
	 * @param whereArgs
	 * @return
	 */
	public synchronized ArrayList<FileFolder> query(String table, String whereClause, String[] whereArgs) {
		// A null column list selects every column. Each row becomes a FileFolder through
		// traversalCursor, and the cursor is closed before the list is returned.
		Cursor cursor = instance.getReadableDatabase().query(table, null,  whereClause, whereArgs, null, null, null);
		ArrayList<FileFolder> fileList = new ArrayList<FileFolder>();
		traversalCursor(fileList, cursor);
		cursor.close();
		return fileList;
	}

	/**
	 * query : 查询filelist中第一条记录的share值.
	 * 
	 * @param whereClause
	 * @param whereArgs
	 * @return
	 */
	public int query(String whereClause, String[] whereArgs) {
		// Reads the share column of the first matching filelist row as an int. With no matching
		// row the result stays 0.
		Cursor cursor = instance.getReadableDatabase().query("filelist", null,  whereClause, whereArgs, null, null, null);
		int folderWeight = 0;
		if (cursor.moveToNext())
		      folderWeight = cursor.getInt(cursor.getColumnIndex("share"));
		cursor.close();
		return folderWeight;
	}
	/**
	 * traversalCursor : 将游标中的记录转换为文件列表.
	 * 
	 * @param fileList
	 * @param cursor
	 */
	private void traversalCursor(ArrayList<FileFolder> fileList, Cursor cursor) {
		while (cursor.moveToNext()) {
			FileFolder fileFolder = new FileFolder();
			fileFolder.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
			fileFolder.setName(cursor.getString(cursor.getColumnIndex("name")));
			int isDir = cursor.getInt(cursor.getColumnIndex("dir"));
			// The stored dir value is 1 for folders and 0 for files.
			fileFolder.setDir(isDir == 1);// 0：文件 1：文件夹
			fileFolder.setLocation(cursor.getInt(cursor.getColumnIndex("location")));
			fileFolder.setTimeModified(cursor.getLong(cursor.getColumnIndex("time")));
			fileFolder.setSize(cursor.getLong(cursor.getColumnIndex("size")));
			fileFolder.setShare(cursor.getString(cursor.getColumnIndex("share")));
			fileFolder.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
			fileFolder.setRemotefullpath(cursor.getString(cursor.getColumnIndex("remotefullpath")));
			fileFolder.setMd5(cursor.getString(cursor.getColumnIndex("md5")));
			fileFolder.setRemark(cursor.getString(cursor.getColumnIndex("remark")));
			fileFolder.setStar(cursor.getInt(cursor.getColumnIndex("arg1"))); // 0:非收藏文件  1:星标文件
			fileFolder.setPath(cursor.getString(cursor.getColumnIndex("path")));
			// Every column read here must exist in filelist, because an unknown name gives the
			// getter index -1.
			fileFolder.setShareFolderFlag(cursor.getString(cursor.getColumnIndex("sharefolderflag")));
             
			fileList.add(fileFolder);
		}
	}
   
	/**
	 * Appends ten blank FileFolder entries with ids 1 to 10, and creates the list first when it is
	 * null.
	 */
	private ArrayList<FileFolder> existAddFileList(ArrayList<FileFolder> fileList) {
		if (fileList == null)
			fileList = new ArrayList<FileFolder>();

		int max = 10;
		for (int i = 0; i < max; i++) {
			FileFolder fileFolder = new FileFolder();
			fileFolder.setId(i + 1);
			fileList.add(fileFolder);
		}
		return fileList;
	}

}
