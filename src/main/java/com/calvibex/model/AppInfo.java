/*
 * Holds one share-dialog entry: the icon and label the adapter shows, the Intent to launch, and
 * the op code that picks between copying a link and sending to another app.
 */
package com.calvibex.model;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * 分享对话框中的一项：op 0 复制链接，1 发给其他应用
 */
public class AppInfo {
	private Drawable appIcon;
	private String appLabel;
	private String pkgName;
	private Intent intent;
	private int op;

	public Drawable getAppIcon() {
		return appIcon;
	}

	public void setAppIcon(Drawable appIcon) {
		this.appIcon = appIcon;
	}

	public String getAppLabel() {
		return appLabel;
	}

	public void setAppLabel(String appLabel) {
		this.appLabel = appLabel;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public Intent getIntent() {
		return intent;
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}

	public int getOp() {
		return op;
	}

	public void setOp(int op) {
		this.op = op;
	}
}
