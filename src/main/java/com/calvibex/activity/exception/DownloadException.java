/*
 * Checked exception for download failures that carries a numeric error code, -2 unless one is
 * given, and prints as "code : message".
 */
package com.calvibex.activity.exception;

public class DownloadException extends Exception{

	private static final long serialVersionUID = 1L;
	public int errorcode = -2;
	public DownloadException(int errorcode, String msg) {
		super(msg);
		this.errorcode = errorcode;
	}
	public DownloadException(String msg) {
		super(msg);
	}
	public String toString(){
		return errorcode+" : "+super.getMessage();
	}
}
