/*
 * Base class whose i, d, w and e log methods do nothing, while each printE_ variant prints the
 * exception's stack trace through printE.
 */
package com.calvibex.util;

/**
 * 所有LOG记录管理
 * 
 *
 */
public class Logs {
	
	/** 日志输出已关闭，以下四个方法不做任何处理 */
	protected void i(String log){
	}

	protected void d(String log){
	}
	
	protected void w(String log){
	}
	
	protected void e(String log){
	}
	
	protected void printE_i(Exception e){
		printE(e);
	}
	
	protected void printE_d(Exception e){
		printE(e);
	}
	
	protected void printE_w(Exception e){
		printE(e);
	}
	
	protected void printE_e(Exception e){
		printE(e);
	}
	
	
	private void printE(Exception e){
		e.printStackTrace();
	}
}
