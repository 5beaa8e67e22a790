/*
 * Describes one queued transfer. It holds a direction code (40 download, 50 upload), the source
 * url, local and display file names, the size, the intent strings to send while running and on
 * completion, and optionally the FileFolder being moved.
 */
package com.calvibex.model;

public class TaskInfo {
	/**
	 * Defaults to 40, so a TaskInfo built with the empty constructor reports isDownload.
	 */
	private Integer handleType=40;
	private String url;
	private String localfile; // /storage/extsd/@HOME/downloadCache/a(3).html_
	private String filename; // a(3).html
	private Integer filesize;
	private String handlingIntent; // 執行中的intent
	private String completeIntent; // 執行完成(成功或失敗)的intent
	private FileFolder fileFolder;
	private int imageQuality = 0; //图片质量 0为原画 1为适合屏幕 2为缩略图

	public TaskInfo() {
	}

	public TaskInfo(int handleType, String urlstr, String localfile, String filename,
			Integer filesize, String handlingIntent, String completeIntent,FileFolder ff) {
		this.handleType = handleType;
		this.url = urlstr;
		this.localfile = localfile;
		this.filename = filename;
		this.filesize = filesize;
		this.handlingIntent = handlingIntent;
		this.completeIntent = completeIntent;
		this.fileFolder = ff;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLocalfile() {
		return localfile;
	}

	public void setLocalfile(String localfile) {
		this.localfile = localfile;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public Integer getFilesize() {
		return filesize;
	}

	public void setFilesize(Integer filesize) {
		this.filesize = filesize;
	}

	public String getHandlingIntent() {
		return handlingIntent;
	}

	public void setHandlingIntent(String handlingIntent) {
		this.handlingIntent = handlingIntent;
	}

	public String getCompleteIntent() {
		return completeIntent;
	}

	public void setCompleteIntent(String completeIntent) {
		this.completeIntent = completeIntent;
	}

	public Integer getHandleType() {
		return handleType;
	}
	
	/**
	 * Compares by unboxing, so a null handleType set through setHandleType makes this and isUpload
	 * throw NullPointerException.
	 */
	public boolean isDownload() {
		return handleType==40;
	}
	
	public boolean isUpload() {
		return handleType==50;
	}

	public void setHandleType(Integer handleType) {
		this.handleType = handleType;
	}

	public FileFolder getFileFolder() {
		return fileFolder;
	}

	public void setFileFolder(FileFolder fileFolder) {
		this.fileFolder = fileFolder;
	}
	
	/**
	 * Prefers the FileFolder size narrowed to int, so sizes above Integer.MAX_VALUE wrap. Without
	 * a FileFolder it unboxes filesize, which throws when that is null.
	 */
	public int getMax(){
		return fileFolder!=null ? (int)fileFolder.getSize() : filesize;
	}

	public void setImageQuality(int quality) {
		this.imageQuality = quality;
	}

	/**
	 * 取得传输图片的质量
	 */
	public int getImageQuality() {
		// setImageQuality stores any value, so unknown ones are mapped here: 1 and 2 pass through,
		// and e.g. 5 or -1 reads as 0.
		switch (this.imageQuality) {
		case 1:
		case 2:
			return this.imageQuality;
			
		default:
			return 0;
		}
	}
}
