/*
 * Key names read from JSON replies; USERID here is "user_id", unlike IRequestParam.USERID, which
 * is "email".
 */
package com.calvibex.constant;

public abstract class JsonKey {
	// 键值名：邮箱
	public final static String EMAIL = "email";
	// 键值名：成功
	public final static String SUCCESS = "success";
	// 键值名：返回
	public final static String RETURN = "return";
	// 键值名：昵称
	public final static String NICKNAME = "nickname";
	public final static String USERID = "user_id";
	public final static String MUSTMODIFYPASSWD = "must_modify_password";
}
