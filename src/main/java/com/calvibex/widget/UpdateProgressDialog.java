/*
 * A progress dialog whose setters can be called from any thread: each call posts a Runnable to the
 * Handler created in the constructor, and show writes the bar and a percent label.
 */
package com.calvibex.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvibex.activity.R;

/**
 * 新版本下载进度框；setDMax / setDProgress 可在下载线程中调用，界面更新投递到UI线程
 */
public class UpdateProgressDialog extends Dialog {
	private Handler handler = new Handler();
	private ProgressBar progressBar;
	private TextView tvProgress;

	public UpdateProgressDialog(Context context) {
		super(context);
		setTitle("正在下载新版本");
		setContentView(R.layout.update_progress_dialog);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		tvProgress = (TextView) findViewById(R.id.tvProgress);
	}

	public void setDMax(final int max) {
		handler.post(new Runnable() {
			public void run() {
				progressBar.setMax(max);
				// Setting a new max also resets the shown progress to zero.
				show(0);
			}
		});
	}

	public void setDProgress(final int progress) {
		handler.post(new Runnable() {
			public void run() {
				show(progress);
			}
		});
	}

	private void show(int progress) {
		progressBar.setProgress(progress);
		int max = progressBar.getMax();
		// progress * 100L uses long math, so e.g. 30,000,000 of 60,000,000 gives 50% instead of
		// overflowing int; a max of 0 shows 0%.
		tvProgress.setText((max > 0 ? (int) (progress * 100L / max) : 0) + "%");
	}
}
