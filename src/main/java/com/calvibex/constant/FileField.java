/*
 * Holds the key names for file records and the int codes for where a file lives, thumbnail size
 * class, and download and upload states. Several stored names differ from their constant names:
 * STAR is stored under "arg1", FILTER under "process" and LOCALPATH under "remark". Code must
 * therefore go through the constants, not the visible field names. The codes fall into ranges:
 * file location uses -1 to 2, thumbnail size 0 to 2, download 11 to 15 plus 98, and upload 21 to
 * 24 plus 99.
 */
package com.calvibex.constant;

/**
 * Declared abstract with only static members, so it cannot be instantiated.
 */
public abstract class FileField {

	/** 键值名：主键（服务器） */
	public final static String ID = "id";
	/** 键值名：版本号 */
	public final static String VERSION = "version";
	/** 键值名：时间 */
	public final static String TIME = "time";
	/** 键值名：上级目录ID */
	public final static String LOCATION = "location";
	/** 键值名：文件名 */
	public final static String NAME = "name";
	/** 键值名：文件MD5 */
	public final static String MD5 = "md5";
	/** 键值名：文件大小 */
	public final static String SIZE = "size";
	/** 键值名：用户名（唯一） */
	public final static String USERKEY = "userkey";
	/** 键值名：远程全路径（startWith "/" 文件夹 不包括文件名称，以"/"结尾） */
	public final static String REMOTEFULLPATH = "remotefullpath";
	/** 键值名：是否分享（0表示不分享） */
	public final static String SHARE = "share";
	/** 键值名：是否标注文件 */
	public final static String STAR = "arg1";

	/** 键值名：是否删除 */
	public static final String FILTER = "process";

	/** 键值名：备注（本地全路径） */
	public static final String LOCALPATH = "remark";

	/** 值：文件夹类型 */
	public final static String DIR = "dir";
	/**
	 * Table name "filelist" for records keyed by the names above.
	 */
	public final static String FILE_TABLE = "filelist";

	/** 文件在云盘 */
	public static final int FILE_CALVIBEX = 0;

	/** 文件不在云盘(分享端) **/
	public static final int FILE_LOCAL = 1;

	/** 文件不在云盘（接收端） **/
	public static final int FILE_TEMPLOCAL = 2;

	/** 文件未知 **/
	public static final int UNKNOW_FILE = -1;

	/** 文件缩略图类型:大图 **/
	public static final int PICTURE_ORIGINAL = 0;
	/** 文件缩略图类型:中图 **/
	public static final int PICTURE_MEDIUM = 1;
	/** 文件缩略图类型:小图 **/
	public static final int PICTURE_INFERIOR = 2;

	/** 下载准备 **/
	public static final int DOWNLOADING_READY = 11;
	/** 下载中 **/
	public static final int DOWNLOADING = 12;
	/** 下载暂停 **/
	public static final int DOWNLOADING_PAUSE = 13;
	/** 下载异常 **/
	public static final int DOWNLOADING_EXCEPTION = 14;
	/** 下载欠费 **/
	public static final int DOWNLOADING_NOWEIGHT = 15;

	/** 添加到下载 **/
	public static final int DOWNLOAD_REMOVE = 98;

	/** 上传准备 **/
	public static final int UPLOADING_READY = 21;
	/** 上传中 **/
	public static final int UPLOADING = 22;
	/** 上传暂停 **/
	public static final int UPLOADING_PAUSE = 23;
	/** 上传异常 **/
	public static final int UPLOADING_EXCEPTION = 24;

	/** 添加到上传 **/
	public static final int UPLOAD_REMOVE = 99;

	/**
	 * Lowercase file extensions without a leading dot, 81 in all, in nearly alphabetical order.
	 */
	public static final String FILE_TYPES[] = { "3gp", "7z", "aac", "ai",
			"ape", "apk", "arj", "asf", "asx", "avi", "bmp", "bz2", "bzip2",
			"cab", "cpio", "dat", "deb", "dmg", "doc", "docx", "eps", "flac",
			"flv", "fpx", "gif", "gz", "gzip", "hfs", "iso", "jpeg", "jpg",
			"lha", "lzh", "lzma", "md", "mid", "mkv", "mov", "mod", "mpeg",
			"mpe", "mpg", "mp3", "mp4", "m4a", "m4v", "ogg", "pcx", "pdf",
			"png", "ppt", "pptx", "psd", "rar", "rm", "rmvb", "rpm", "rtf",
			"split", "svg", "swf", "swm", "tar", "taz", "tbz", "tbz2", "tga",
			"tgz", "tiff", "tpz", "txt", "vob", "wav", "wim", "wma", "wmv",
			"xar", "xls", "xlsx", "z", "zip" };
	/**
	 * Holds the same extensions as FILE_TYPES except "apk", in grouped order: documents first,
	 * then images, audio and video, with archives last.
	 */
	public static final String[] SORTFILE_TYPES = { "doc", "docx", "pdf",
			"ppt", "pptx", "rtf", "txt", "xls", "xlsx", "ai", "bmp", "eps",
			"fpx", "gif", "jpeg", "jpg", "pcx", "png", "psd", "svg", "tiff",
			"tga", "aac", "ape", "flac", "m4a", "md", "mid", "mod", "mp3",
			"ogg", "wav", "wma", "3gp", "asf", "asx", "avi", "dat", "flv",
			"m4v", "mkv", "mov", "mp4", "mpe", "mpeg", "mpg", "rm", "rmvb",
			"swf", "vob", "wmv", "7z", "arj", "bz2", "bzip2", "cab", "cpio",
			"deb", "dmg", "gz", "gzip", "hfs", "iso", "lha", "lzh", "lzma",
			"rar", "rpm", "split", "swm", "tar", "taz", "tbz", "tbz2", "tgz",
			"tpz", "wim", "xar", "z", "zip" };
	/** 虚拟文件夹名称 */
	public static final String[] VIRTUAL_FOLDERS = { "星标文件", "我的共享文件夹" };
}
