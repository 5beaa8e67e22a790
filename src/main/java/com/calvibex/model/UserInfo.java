/*
 * Holds the signed-in user's name, cookie, token and password in static fields shared across the
 * whole process.
 */
package com.calvibex.model;

public class UserInfo {

	public static String username=null;
	public static String cookie=null;
	public static String token=null;
	private static String passwd=null;
	
	
	/**
	 * Turns null into the empty string, while putPwd stores its argument unchanged, including
	 * null.
	 */
	public static void setPasswd(String pwd) {
		if(pwd==null||pwd.equals("")){
			passwd = "";
		}
		else {
			passwd = pwd;
		}
	}
	
	public static void putPwd(String pwd) {
		passwd = pwd;
	}


	public static String getPasswd() {
		return passwd;
	}
	
	
}
