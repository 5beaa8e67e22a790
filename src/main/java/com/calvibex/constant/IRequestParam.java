/*
 * Parameter names for server requests; USERID is sent under the key "email", and USER_AGENT is the
 * HTTP header name.
 */
package com.calvibex.constant;

public interface IRequestParam {
	String AUTH = "auth";
	String MD5 = "md5";
	String PATH = "path";
	String PASSWORD = "password";
	String ISCIPHER = "isCipher";
	String ISSAFE = "isSafe";
	String REMOVEFILE = "removedFile";
	String UPLOADEDFILE = "uploadedFile";
	String ISSHARED = "isshared";
	String ALL = "all";
	String NEWDIR = "newDir";
	String DEADLINE = "deadline";

	String USERID = "email";
	String USERNAME = "username";

	String CLIENTID = "clientid";
	String TYPE = "type";
	String PRODUCT = "product";
	String USER_AGENT = "User-Agent";
}
