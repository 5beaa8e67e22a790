/*
 * Copies the text passed in the intent's EXTRA_TEXT to the clipboard, shows a long toast
 * confirming the shared link, and finishes at once without setting any layout.
 */
package com.calvibex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.widget.Toast;

public class CopyLinkToClipboardActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//得到剪切板管理器
		ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		Intent intent = getIntent();
		String msg = intent.getStringExtra(Intent.EXTRA_TEXT);
		cmb.setText(msg);
		String actionString = getString(R.string.sharelink_success);
		Toast.makeText(this,actionString, Toast.LENGTH_LONG).show();
		finish();
	}

}
