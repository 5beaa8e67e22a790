package com.calvibex.util;

/*
 * 文件下载器相关配置
 * 
 */
interface DownloadConfigs  {
	
	/**开始网络链接*/
	public static final int DOWNLOAD_CONNECT = 0;
	/**有网络链接，每次链接传送一次每次接收的状态*/
	public static final int DOWNLOAD_UPDATE = 1;
	/**有网络链接，链接完成最后一次传送的链接状态*/
	public static final int DOWNLOAD_COMPLETE = 2;
	/**网络链接异常，错误类型-1*/
	public static final int DOWNLOAD_ERROR = -1;
	/**本地读取文件不存在，错误类型-2*/
	public static final int FILE_NOEXIST_ERROR = -2;
	/**网络链接方式*/
	public static final String METHOD = "get";
	/**JSON数据长度超过40k后不再读取*/
	public static final int DOWNLOAD_JSON_MAXLENGTH = 40*1024;
	/**Json接收超时6秒后不再读取*/
	public static final int DOWNLOAD_TIMEOUT_JSON = 6000 ;
	/**图片接收超时15秒后不再读取*/
	public static final int DOWNLOAD_TIMEOUT_IMAGE = 15000 ;
	/**图片超过40kB后不再下载*/
	public static final int DOWNLOAD_IMG_MAXLENGTH = 40*1024 ;
	/**每4KB接收图片冲刷一把*/
	public static final int DOWNLOAD_PIECE_SIZE = 4096 ;

}
