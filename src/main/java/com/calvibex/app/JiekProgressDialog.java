/*
 * Adds no behaviour to ProgressDialog; it only passes the context through.
 */
package com.calvibex.app;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 项目通用的进度对话框
 */
public class JiekProgressDialog extends ProgressDialog {

	public JiekProgressDialog(Context context) {
		super(context);
	}
}
