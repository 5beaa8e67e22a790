/*
 * Entry screen for uploads: a button opens a dialog of upload types, and picking one starts the
 * matching picker activity for a result with "/" as the remote path. A history row links to
 * UploadListActivity only when the stored upload count is positive.
 */
package com.calvibex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calvibex.constant.IConfig;

public class UploadbarActivity extends BaseJiekActivity {
	private View selectBtn, history_btn;
	private View r_arrow;
	private TextView r_msg;
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.uploadbar_btn:
				showDialog(IConfig.UPLOAD_DIALOG);
				break;
			case R.id.upload_history_btn_layout:
				jumpIntent(UploadListActivity.class);
				break;
			}
		}
	};
	Dialog dialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityManager.add(this);
		setContentView(R.layout.uploadbar_layout);
		selectBtn = findViewById(R.id.uploadbar_btn);
		history_btn = findViewById(R.id.upload_history_btn_layout);
		r_msg = (TextView) findViewById(R.id.r_msg);
		r_arrow = findViewById(R.id.r_arrow);
		selectBtn.setOnClickListener(listener);
		// With nothing stored, the default 3 is positive, so the history link is shown.
		int count = (Integer) getSession("last_uploadcount", 3);
		if (count > 0) {
			showHistoryArrow();
		} else {
			r_msg.setText(R.string.never_uploaded);
			hideView(r_arrow);
			// A null listener makes the history row ignore taps.
			history_btn.setOnClickListener(null);
		}
	}

	/**
	 * 显示上传历史按钮
	 */
	public void showHistoryArrow() {
		r_msg.setText(R.string.uploadbar_his_btn);
		showView(r_arrow);
		history_btn.setOnClickListener(listener);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case IConfig.UPLOAD_DIALOG:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.upload_type);

			builder.setItems(R.array.upload_type,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							chooserUploadType(which);

						}
					});
			dialog = builder.create();
			return dialog;

		default:
			break;
		}

		return null;
	}
	
	/**
	 * which is the index into R.array.upload_type: 0 images, 1 videos, 2 files; any other index
	 * does nothing.
	 */
	public void chooserUploadType(int type){
		switch(type){
		case 0:
			uploadImages();
			break;
		case 1:
			uploadVideo();
			break;
		case 2:
			uploadFiles();
		default:
			break;
		}
		
		
	}
	protected void uploadImages(){
		jumpUploadIntent(UploadImagesActivity.class);
	}
	
	protected void uploadVideo(){
		jumpUploadIntent(UploadVideosActivity.class);
	}
	
	protected void uploadFiles(){
		jumpUploadIntent(UploadFileActivity.class);
	}
	
	protected void jumpUploadIntent(Class activityClass){
		// Uses getParent() as the Intent's context, so this activity is expected to sit inside a
		// parent activity; request code 1.
		Intent myIntent = new Intent(getParent(), activityClass);
		myIntent.putExtra("extra_key", "/");
		startActivityForResult(myIntent, 1);
	}
	
	@Override
	protected void dismissDialog() {
		super.dismissDialog();
		if(dialog != null){
			dialog.dismiss();
		}
	}
}
