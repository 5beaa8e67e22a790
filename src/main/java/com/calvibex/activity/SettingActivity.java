/*
 * Runs the settings screen: account name, storage usage, upload status, image quality and
 * lock-screen state, with every row routed through one click listener to another screen, a dialog
 * or an action. Storage usage is fetched by a SleepTask started with "getSpace". downloadData
 * posts the username and keeps the raw reply in space, and notifyTask turns that reply into
 * "used/total" and caches it as user_space. Cache clearing and logout share clearCacheTempFolder,
 * whose reach depends on deleteAllData. Handler message 10 reports cache-clear progress, and
 * message 2 refreshes the upload status text.
 */
package com.calvibex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvibex.activity.exception.JiekException;
import com.calvibex.model.UserInfo;
import com.calvibex.util.Tools;
import com.calvibex.util.download.Dao;
import com.obtalor.device.DeviceManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SettingActivity extends BaseJiekActivity {
	private LinearLayout uploadLayout;
	private LinearLayout spaceLayout;
	private LinearLayout logoutLayout;
	private LinearLayout feedbackLayout;
	private LinearLayout cleartmpLayout;
	private LinearLayout qualityLayout;
	private LinearLayout lockScreenLayout;
	private LinearLayout aboutLayout;

	private TextView     uploadStatusView;
	private TextView     accountView;
	private TextView     qualityViw;
	private TextView     spaceView;
	/**
	 * Holds the raw server reply until notifyTask replaces it with the formatted "used/total"
	 * text; if parsing fails, the raw reply is what gets shown and cached.
	 */
	private String       space = "";
	/**
	 * Index into R.array.upload_quality; it is also the pre-checked item when the quality dialog
	 * opens.
	 */
	private int          _quality = 0;
	/**
	 * Set only by exitTransaction; it makes clearCacheTempFolder wipe all of the user's data
	 * instead of just temp and cache.
	 */
	protected boolean    deleteAllData = false;
	
	private ProgressBar  spaceProgressbar;
	
	//listener : setting item click
	private View.OnClickListener listener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(v instanceof LinearLayout){
				if(v.getId() == R.id.setting_upload_layout) {
					jumpIntent(UploadListActivity.class);
				} else if(v.getId() == R.id.setting_space_layout) {
					// Unlike doResearch, this path leaves the progress bar and the old text as
					// they are while the request runs.
					new SleepTask().execute(new String[]{"getSpace"}); 
				} else if(v.getId() == R.id.setting_feedback_layout) {
					doFeedback();
				} else if(v.getId() == R.id.setting_cleartmp_layout) {
					// Clears at once, without the confirmation dialog that clearTempData shows.
					clearCacheTempFolder();
					HallTabActivity.refreshTab1 = true; 
				} else if(v.getId() == R.id.setting_lockscreen_layout) {
					jumpIntent(SettingLockActivity.class);
					// Returning here skips the status refresh below, so opening the lock screen
					// settings does not post message 2.
					return;
				}  else if(v.getId() == R.id.setting_quality_layout) {
					 AlertDialog.Builder builder = new AlertDialog.Builder(context);
					 builder.setTitle(R.string.s_item_imgquality);
					 DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								changeQuality(which);
								dialog.dismiss();
							}
					 };
					 // The dialog passes the chosen index as which, so it lines up directly with
					 // _quality and the array.
					 builder.setSingleChoiceItems(R.array.upload_quality, _quality, listener);
					 
					 dialog = builder.create();
					 dialog.show();
					 
				} else if(v.getId() == R.id.setting_about_layout){
					jumpIntent(AboutActivity.class);
				} else if(v.getId() == R.id.setting_logout_layout){
					ActivityManager.add(SettingActivity.this);
					exit();
				}
				// Reached after every row except the lock-screen row; message 2 re-reads the
				// upload status in handlerDoSomething.
				handler.sendEmptyMessage(2);
			}
		}
		
	};
	
	
	/**
	 * Null while the first PIN entry is pending; after that entry it holds the four joined digits
	 * so the second entry can be compared against it.
	 */
	private String tmpLockPwd = null;
	private View lockView_s = null;
	
	private EditText editview_passwd_s_1 = null;
	private EditText editview_passwd_s_2 = null;
	private EditText editview_passwd_s_3 = null;
	private EditText editview_passwd_s_4 = null;
	
	private TextWatcher textListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			// Acts only when a field holds exactly one character, so the setText("") resets, which
			// leave fields empty, never move focus or re-trigger verification.
			if(s.toString().length() == 1){
				if(editview_passwd_s_1.isFocused()){
					editview_passwd_s_2.requestFocus();  
				}else if(editview_passwd_s_2.isFocused()){
					editview_passwd_s_3.requestFocus();  
				}else if(editview_passwd_s_3.isFocused()){
					editview_passwd_s_4.requestFocus();
				}else if(editview_passwd_s_4.isFocused()){
					editview_passwd_s_4.clearFocus();
					verifySettingLockPwd();
				}
			}
		}
	};
	
	
	/**
	 * Reuses the overlay if one already exists and just clears its fields; otherwise inflates it,
	 * adds it to the window and wires up the listeners once.
	 */
	private void showSetLockScreenNotify(){
		tmpLockPwd = null;
		if(lockView_s != null){
			
			showView(lockView_s);
			
			editview_passwd_s_1.setText("");
			editview_passwd_s_2.setText("");
			editview_passwd_s_3.setText("");
			editview_passwd_s_4.setText("");
		} else {
			lockView_s = View.inflate(this, R.layout.lock_passwd_s, null);
			getWindowManager().addView(lockView_s, 
			   new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT, 
					            5, 
					      WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT));
			
			// Alpha runs from 0 to 255, so 128 makes the background about half transparent.
			lockView_s.getBackground().setAlpha(128);
			
			editview_passwd_s_1 = (EditText)lockView_s.findViewById(R.id.passwd_s1);
			editview_passwd_s_2 = (EditText)lockView_s.findViewById(R.id.passwd_s2);
			editview_passwd_s_3 = (EditText)lockView_s.findViewById(R.id.passwd_s3);
			editview_passwd_s_4 = (EditText)lockView_s.findViewById(R.id.passwd_s4);
			
			lockErrMsgView = (TextView)lockView_s.findViewById(R.id.unlock_err_msg);
			
			editview_passwd_s_1.addTextChangedListener(textListener);
			editview_passwd_s_2.addTextChangedListener(textListener);
			editview_passwd_s_3.addTextChangedListener(textListener);
			editview_passwd_s_4.addTextChangedListener(textListener);
			
			lockView_s.findViewById(R.id.cancel_lockpwd).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Cancel only hides the overlay and keeps lockView_s, so the next call takes
					// the reuse branch.
					hideView(lockView_s);
				}
			});
		} 
	}
	
	
	/*
	 *  两次输入的密码一致则保存为锁屏密码，否则显示错误提示
	 */
	private void verifySettingLockPwd(){
		
		TextView pwdMsg = (TextView)lockView_s.findViewById(R.id.setting_lockpwd);
		
		// First pass: digits 1, 2, 3, 4 become "1234" and wait for the confirming entry.
		if(tmpLockPwd == null){
			tmpLockPwd = editview_passwd_s_1.getText().toString() + 
					editview_passwd_s_2.getText().toString() +
					editview_passwd_s_3.getText().toString()+
					editview_passwd_s_4.getText().toString(); 
			hideView(pwdMsg);
		}else if(tmpLockPwd.length() == 4){
			String _tmpLockPwd = editview_passwd_s_1.getText().toString() + 
					editview_passwd_s_2.getText().toString()+
					editview_passwd_s_3.getText().toString()+
					editview_passwd_s_4.getText().toString(); 
			if(_tmpLockPwd.equals(tmpLockPwd)){
				setSession("lockpwd", tmpLockPwd);
				hideView(lockView_s);
				// Dropping the reference means the next showSetLockScreenNotify inflates a fresh
				// overlay.
				lockView_s = null;
			} else {
				showView(pwdMsg);
				pwdMsg.setText(R.string.s_lock_err_msg);
			}
			// Reset after either outcome, so a mismatch makes the user start again from the first
			// entry.
			tmpLockPwd = null;
		}else { 
			tmpLockPwd = null;
			// A first entry that was not four characters long clears the stored PIN instead of
			// saving it.
			setSession("lockpwd", "");
		}
		editview_passwd_s_1.setText("");
		editview_passwd_s_2.setText("");
		editview_passwd_s_3.setText("");
		editview_passwd_s_4.setText("");
	}
	
	
	@Override
	protected void confirmJAlert() {
		sendCreateShortCut();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// fillView must run before doResearch, because doResearch uses spaceView and
		// spaceProgressbar, which fillView looks up.
		context = this;
		ActivityManager.add(this);
		bindMyService();
		setContentView(R.layout.setting);
		fillView();
		doResearch();
	}
	
	//fill view
	private void fillView(){
		uploadStatusView = (TextView) findViewById(R.id.setting_uploadstatus);
		accountView      = (TextView) findViewById(R.id.setting_account);
		spaceView        = (TextView) findViewById(R.id.setting_space);
		qualityViw       = (TextView) findViewById(R.id.setting_imgquality);
		spaceProgressbar = (ProgressBar)findViewById(R.id.setting_item_progressbar);
		
		// Cached session values are shown until the fresh space request finishes.
		accountView.setText(getSession("NAME"));
		spaceView.setText(getSession("user_space"));
		
		_quality = (Integer)getSession("quality", 3);
		String items[] = getResources().getStringArray(R.array.upload_quality);
		// An out-of-range stored index falls back to 0, so items[_quality] cannot go out of
		// bounds.
		if( _quality < 0 || _quality >= items.length) {
			_quality = 0;
		}
		qualityViw.setText(items[_quality]);
		
		uploadLayout    = (LinearLayout) findViewById(R.id.setting_upload_layout);
		spaceLayout     = (LinearLayout) findViewById(R.id.setting_space_layout);
		feedbackLayout  = (LinearLayout) findViewById(R.id.setting_feedback_layout);
		cleartmpLayout  = (LinearLayout) findViewById(R.id.setting_cleartmp_layout);
		lockScreenLayout =(LinearLayout) findViewById(R.id.setting_lockscreen_layout);
		qualityLayout   = (LinearLayout) findViewById(R.id.setting_quality_layout);
		aboutLayout     = (LinearLayout) findViewById(R.id.setting_about_layout);
		logoutLayout    = (LinearLayout) findViewById(R.id.setting_logout_layout);
		
		uploadLayout.setOnClickListener(listener);
		spaceLayout.setOnClickListener(listener);
		feedbackLayout.setOnClickListener(listener);
		cleartmpLayout.setOnClickListener(listener);
		lockScreenLayout.setOnClickListener(listener);
		qualityLayout.setOnClickListener(listener);
		aboutLayout.setOnClickListener(listener);
		logoutLayout.setOnClickListener(listener);
		
		handler.sendEmptyMessage(2);
	}
	
	public void changeQuality(int _quality){
		String items[] = getResources().getStringArray(R.array.upload_quality);
		// Same clamp as fillView, e.g. index 5 with three items becomes 0; the result is saved to
		// the session and shown.
		if( _quality < 0 || _quality >= items.length) {
			_quality = 0;
		}
		this._quality = _quality;
		setSession("quality", _quality);
		qualityViw.setText(items[_quality]);
	}
	@Override
	protected void downloadData(String[] param)
			throws JiekException, IllegalArgumentException {
		// The loading guard blocks overlapping requests; notifyTask and notifyTaskError reset it.
		if(!loading){
			loading = true;
			String url =  getString(R.string.api_domain) + getString(R.string.api_du);
			Map<String,String> params = new HashMap<String,String>();
			params.put("username", UserInfo.username);
			try {
				space = this.doPost(url, params);
			} catch (IOException e) {
				// An IO failure is turned into the declared JiekException.
				throw new JiekException("");
			}
		}
	}

	@Override
	protected void notifyTask(String[] msg) {
		super.notifyTask(msg);
		
		String regex = "\n";
		int index1=0;
		int index2=0;
		// The reply is read line by line: line one is the used bytes, line two the total, and any
		// later lines are ignored. Example: "1048576\n2097152\nok" gives used 1048576, then
		// "2097152\nok" is cut at its newline to 2097152, and both numbers are formatted with
		// Tools.getSizeAndUnitByLong. index2 > 0 requires a non-empty first line.
		index2 = space.indexOf(regex);
		if(index2 > 0){
			long used=0;
			long allspace=0;
			try{
				used = Long.valueOf(space.substring(index1, index2).trim()).longValue();
				String sallspace = space.substring(index2+1).trim();
				index1=sallspace.indexOf(regex);
				if(index1>0){
					sallspace = sallspace.substring(0,index1);
				}
				allspace = Long.valueOf(sallspace).longValue();
				space   = Tools.getSizeAndUnitByLong(used) + "/" + Tools.getSizeAndUnitByLong(allspace);
			} catch(NumberFormatException e){}
		}
		try {
			spaceView.setText(space); 
			spaceProgressbar.setVisibility(View.GONE);
		}catch(Exception e){}
		// Caching the text lets fillView and notifyTaskError show it without a new request.
		setSession("user_space", space);
		loading = false;
	}

	

	@Override
	protected void notifyTaskError(String[] msg) {
		super.notifyTaskError(msg);
		// On failure the last cached value is shown again.
		spaceView.setText(getSession("user_space"));
		spaceProgressbar.setVisibility(View.GONE);
		loading = false;
	}

	@Override
	protected void exitTransaction() {
		DisplayFileManagerActivity.trackList.clear();
		// Must be set before clearCacheTempFolder so the full wipe runs. Because that branch never
		// sends the completion message, logout shows no "cleared" toast.
		deleteAllData = true; 
		clearCacheTempFolder();
		initUserSession();
		setSession("last_uploadcount", 0);
		// An empty lockpwd reads as lock off in onResume, so the next user starts without a lock.
		setSession("lockpwd", ""); 
		System.gc();
		Intent intent = new Intent();
		intent.setClass(this, AuthActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP brings AuthActivity up with any activities above an existing
		// instance of it removed.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		unbindMyService();
	}
	
	private void clearTempData(){
		// The dialog is built on the current activity from ActivityManager, and the actual
		// clearing runs only on confirm.
		AlertDialog.Builder builder = new AlertDialog.Builder(ActivityManager.getCurrent());
		builder.setMessage(R.string.clearcache_prompt);
		builder.setIcon(R.drawable.icon);
		builder.setTitle(R.string.prompt_title);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clearCacheTempFolder();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	private void doFeedback(){
		// A chooser over a text/plain ACTION_SEND lets the user pick the mail app; the subject
		// carries DeviceManager.getfeedbackArgument().
		Intent email = new Intent(android.content.Intent.ACTION_SEND);
		email.setType("text/plain");
		email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getString(R.string.support_email) });
		email.putExtra(android.content.Intent.EXTRA_SUBJECT, DeviceManager.getfeedbackArgument());
		startActivity(Intent.createChooser(email, getString(R.string.chooser_email)));
	}
	
	/**
	 * Checked before sending the start message, and set back to false when the completion message
	 * is handled.
	 */
	boolean clearFlag = false;
	
	private void clearCacheTempFolder(){
		if(!clearFlag) { 
			sendClearCacheMessage(true);
		}
		initDBHelper();
		// Full mode deletes the user's filelist rows and the temp, cache and local directories,
		// then stops the service's tasks. Partial mode only resets rows with location 2 to 0 and
		// clears temp and cache.
		if(deleteAllData){
			dbHelper.delete("filelist","userkey = ? ", new String[]{UserInfo.username});
			clearFiles(new File(getLocalTempDirectory()));
			clearFiles(new File(getLocalCacheDirectory())); 
			clearFiles(new File(getLocalDirectory())); 
			myService.killAllTast(); 
		}else{
			// double quotes in the user name are doubled so it stays one quoted literal
			String userkey = String.valueOf(UserInfo.username).replace("\"", "\"\"");
			dbHelper.executeSQL("update filelist set location = 0 where location = 2 and userkey = \"" + userkey + "\"");
			clearFiles(new File(getLocalTempDirectory()));
			clearFiles(new File(getLocalCacheDirectory())); 
		}
		new Dao(ActivityManager.getCurrent()).deleteAll();
		// Only partial clears post the completion message, which triggers the success toast.
		if(!deleteAllData) {
			sendClearCacheMessage(false);
		}
	}

	private void sendClearCacheMessage(boolean flag){
		Message msg = new Message();
		// what 10 carries EXECUTE: true marks the start of a clear, false marks its end, and only
		// false is acted on.
		msg.what = 10;
		Bundle data = new Bundle();
		data.putBoolean("EXECUTE", flag);
		msg.setData(data);
		handler.sendMessage(msg);
	}
	
	@Override
	protected void handlerDoSomething(Message msg){
		Bundle data = msg.getData();
		switch(msg.what){
		case 2:
			d("handler 中检测 myService是否为空 ： " + (myService == null));
			// Wrapped because myService may still be null here; the null check above is only
			// logged.
			try { 
				d("handler 中检测 myService 上传状态 ： " + myService.isUploading());
			} catch (Exception e) {
				e.printStackTrace(); 
			}
			// A recorded upload error takes priority. Otherwise the text changes only when
			// last_uploadcount > 0 and the service is bound; if not, the current text stays.
			boolean isUploadError = (Boolean)getSession("upload_miss", 1); 
			if (isUploadError == true) { 
				uploadStatusView.setText(R.string.uploading_error); 
			} else { 
				int uploadcount = (Integer)getSession("last_uploadcount", 3);
				if(uploadcount>0 && myService != null){ 
					uploadStatusView.setText(myService.isUploading()?R.string.uploading:R.string.upload_done);
				}
			}
			break;
		case 10:
			// Only the completion message (EXECUTE false) shows the toast and resets clearFlag.
			if(!data.getBoolean("EXECUTE")){
				toast(R.string.clearcache_success); 
				clearFlag = false;
			}
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		String lckpwd = "";
		int i_lckpwd = -1; 
		// Runs on every resume, so returning from SettingLockActivity refreshes the label. A PIN
		// counts as set when it parses into 0..9999: "0042" gives 42 (on), an empty value stays -1
		// (off), and non-numeric text hits the caught exception and stays -1 (off).
		lckpwd = getSession("lockpwd");
		if(!isEmpty(lckpwd)){
			try {
				i_lckpwd = Integer.parseInt(lckpwd);
			} catch(NumberFormatException e) { e.printStackTrace(); }
		}
		if(i_lckpwd >= 0 && i_lckpwd < 10000){
			((TextView)findViewById(R.id.setting_lockstatus)).setText(R.string.s_open_lockscreen);
		}else{
			((TextView)findViewById(R.id.setting_lockstatus)).setText(R.string.s_close_lockscreen);
		}
	}
	
	public void doResearch(){
		d("  get space ....   doResearch  ");
		try {
			spaceView.setText("");
			// The progress bar stays visible until notifyTask or notifyTaskError hides it.
			spaceProgressbar.setVisibility(View.VISIBLE);
			new SleepTask().execute(new String[]{"getSpace"});
		} catch (Exception e) {}
	}

	/**
	 * Same logic as handler message 2, but the uploading state comes from the argument, so no
	 * service is needed.
	 */
	public void refrushUploadStatus(boolean doing){
		boolean isUploadError = (Boolean)getSession("upload_miss", 1); 
		if (isUploadError == true) { 
			uploadStatusView.setText(R.string.uploading_error); 
		} else { 
			int uploadcount = (Integer)getSession("last_uploadcount", 3);
			if(uploadcount>0 ){
				uploadStatusView.setText(doing?R.string.uploading:R.string.upload_done);
			}
		}
		
	}
}
