/*
 * Key names for session-held values such as login state, device identifiers, paging, sorting and
 * upload history, plus two int defaults. Most keys are lowercase, but USERNAME, PASSWORD, PAGEON
 * and PAGESIZE are uppercase, and key matching is case-sensitive.
 */
package com.calvibex.constant;

public interface SessionConfigs {
	// 各种多线程标记
	String FLAG = "flag";
	String LAST_TIME = "last_time";
	String NETWORK_STATE = "networkState";
	// 安全状态（有用 和通用）
	String SECURITY_STATE = "securityState";
	// 各种加密标记
	String LOCKPWD = "lockpwd";
	String USERNAME = "NAME";

	String USER_SPACE = "user_space";
	String AVAILABLE_STORE = "availableStore";
	String PASSWORD = "PASSWORD";
	String PAGEON = "PAGEON";
	/**
	 * Default page number paired with the PAGEON key.
	 */
	int PAGEON_VALUE = 1;
	String PAGESIZE = "PAGESIZE";
	String UPLOAD_COUNT = "upload_count";
	String UPLOAD_MISS = "upload_miss";
	/**
	 * Default page size paired with the PAGESIZE key.
	 */
	int PAGESIZE_VALUE = 100;
	String PHONE = "phone";
	String IMEI = "imei";
	String IMSI = "imsi";
	String SIM_SSN = "simssn";
	String AUTHOR = "author";
	String CHANNEL = "channel";
	String VERSION = "version";
	// 是否是初次登入
	String FIRST_TIME = "first_time";
	String SORT_TYPE = "sorttype";
	String TAB_KEY = "tabspec";
	String LAST_REFRETIME = "last_refreshtime";
	String CLEANCACHE_TIME = "clearcachetime";
	String FORCE_REFRESH = "force";
	String SCREEN_RESOLUTION = "screen_resolution";
	// 图片用户期待质量参数
	String UPLOAD_IMGQUALITY = "quality";
	// 接受服务器的cookie
	String SET_COOKIE = "set-cookie";
	String LAST_UPLOADCOUNT = "last_uploadcount";
	String LAST_UPLOADFOLDER = "last_uploadfolder";
	String LAST_UPLOADTIME = "last_uploadtime";
	
	String UPLOADTIME = "upload_time";

}
