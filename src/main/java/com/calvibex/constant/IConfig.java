/*
 * Collects app-wide constants: build switches, dialog and request codes, Handler message codes
 * named H_, upload piece and size limits, picture-quality values, preference and intent keys,
 * launcher shortcut actions, and the DP address, port, timeout and try count. Interface fields are
 * implicitly public static final, so an implementing class can use them unqualified.
 */
package com.calvibex.constant;

public interface IConfig {
	// 是否独立程序
	boolean ISMACHINES = true;
	int STATE_ERROR = -1;
	int STATE_FINISH = 1;

	int PROGRESS_DIALOG = 0;
	int SHARELIST_DIALOG = 2;
	int UPLOAD_DIALOG = 4;

	int REQUESTCODE_1 = 1;
	int REQUESTCODE_2 = 2;

	// 测试模式
	boolean ISTEST = false;
	int THREAD_SLEEP_TIME = 300;
	int H_ERROR = -1;// 网络异常或java块内存异常
	/**
	 * Works out to -2, the same value as REQUEST_ERROR.
	 */
	int H_EXCEPTION = H_ERROR - 1;
	int REQUEST_ERROR = -2;
	int H_GETDATA = 1;
	int H_REFRESH = 2;
	int H_UPDATE_FAVLIST = 3;
	int H_CREATE_FOLDER_SUCCESS = 4;
	int H_TOAST = 5;
	int H_STARTANIMATION = 8;
	int H_PROGRESSUPDATE = 9;
	int HJ_DEMO_PARSE = 10;
	int H_CONTACTS = 30;
	/**
	 * Works out to 31.
	 */
	int H_CALLLOG = H_CONTACTS + 1;
	int H_DOWNLOAD = 40;
	int H_DOWNLOADING = 41;
	int H_DOWNLOAD_DONE = 42;
	int H_DOWNLOAD_EXCEPTION = 43;
	int H_DOWNLOAD_SERVER = 44;
	int H_UPLOAD = 50;
	int H_UPLOADING = 51;
	int H_UPLOAD_DONE = 52;
	int H_UPLOAD_EXCEPTION = 53;
	int H_UPLOAD_IMAGESHOW = 55;
	int H_INIT = 60;
	int H_PAUSE = 61;
	int H_UPDATE_CLIENT = 70;
	int H_UPDATE_FAILED = 71;
	int HTTP_TIMEOUT = 6000;
	int SOCKET_TIMEOUT = 10000;
	int H_REMOVE_LIST_FOOTER = 20;
	int H_INSTALLSHAREDCUT = 99;
	int H_DIALOG_DISMISS = 90;
	int H_BACKPAGE = 95;
	int H_DEL_EXCEPTION = -3;
	int H_BATCH_DEL_EXCEPTION = -5;
	int H_API_CODE_EXCEPTION = -4;
	/**
	 * Shares the value -3 with H_DEL_EXCEPTION.
	 */
	int DATA_INTERRUPT_ERROR = -3;
	// 每片大小是 1.5M
	int UPLOAD_SECTIONLEN = 1572864;
	/**
	 * 512 × 1024 × 1024 bytes, that is 2^29.
	 */
	int UPLOAD_MAXSIZE = 536870912;// 512M

	// 图片质量类型
	int PICTURE_ORIGINAL = 0;
	/**
	 * These quality values (0, 640, 320) and UNKNOW_FILE 0 differ from the same-named constants in
	 * FileField (0, 1, 2 and -1), so the two sets cannot be swapped.
	 */
	int PICTURE_MEDIUM = 640;
	int PICTURE_INFERIOR = 320;
	int UNKNOW_FILE = 0;

	String SHAREDPREFERENCES = "S_INFOS";
	String INTENT_EXTRA_KEY = "extra_key";
	String ACTION_MAIN = "android.intent.action.MAIN";
	boolean VERIFY_USERINFO_LOGIN = true;
	// 是否显示主菜单选项
	boolean SHOWMENU = false;
	// 添加快捷方式
	String INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	String SHORTCUT_TABLE_7 = "content://com.android.launcher.settings/favorites?notify=true";
	// 删除快捷方式
	String UNINSTALL_SHORTCUT = "com.android.launcher.action.UNINSTALL_SHORTCUT";
	String SHORTCUT_INTENT = "android.intent.extra.shortcut.INTENT";
	String SHORTCUT_NAME = "android.intent.extra.shortcut.NAME";
	String ICON_RESOURCE = "android.intent.extra.shortcut.ICON_RESOURCE";

	String MESSAGE_MSG = "MSG";
	String MESSAGE_MSG_1 = "MSG1";
	String MESSAGE_URL = "URL";
	String MESSAGE_VERSION = "VERSION";
	String MESSAGE_EXECUTE = "EXECUTE";
	String EXECUTE_CLEARCACHE = "ClearCache";
	String EXECUTE_CREATEFOLDER = "CreateFolder";
	String EXECUTE_DELETEFILE = "DeleteFile";

	String DPSERVER = "255.255.255.255";
	int DPPORT = 9851;

	/** 超时自动放弃 */
	int DPTIMEOUT = 500;
	/** 发送指定次数 */
	int DPMAXTRIES = 3;

	String DAEMON_URL = "url";
	String DAEMON_FILENAME = "filename";
	String DAEMON_FILESIZE = "filesize";
	String DAEMON_REMOTE = "remote";
}
