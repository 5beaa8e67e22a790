/*
 * Holds the child views of a normal file row, looked up once at inflation and reused on every bind
 * so rows avoid repeated findViewById calls.
 */
package com.calvibex.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class CustomerViewHolder {
	View iconView;
	ImageView cellIcon;
	public ImageView localIcon;
	public TextView nameTextView;
	
	public TextView descriptionTextView;
	
	TextView deletingTextView;
	public ProgressBar progress_bar;//上传下载进度框
	View checkbox_ll;
	CheckBox checkbox;
	View arrow;
}
