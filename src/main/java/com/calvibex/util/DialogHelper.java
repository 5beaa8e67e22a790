/*
 * Shows a ProgressDialog with an empty title and returns it so the caller can dismiss it later;
 * the one-argument form uses the R.string.loading text.
 */
package com.calvibex.util;

import android.app.ProgressDialog;
import android.content.Context;

import com.calvibex.activity.R;

/** 
 * 弹出框工具类
 */
public class DialogHelper {
	
	/** 系统默认提示 */
	public static ProgressDialog getProgressBar(Context context){
		return getProgressBar(context, context.getString(R.string.loading));
	}
	
	/** context 上下文；msg 显示消息 */
	public static ProgressDialog getProgressBar(Context context,String msg){
		ProgressDialog pro=ProgressDialog.show(context, "",msg);
		pro.setCancelable(false);
		pro.setCanceledOnTouchOutside(true);
		return pro;
	}
}
