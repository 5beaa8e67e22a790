/*
 * Base activity that its subclasses extend for shared plumbing: preferences-backed session values,
 * a per-user database helper, HTTP GET and POST with cookie tracking, dialogs and toasts, a
 * forced-update download, and a four-digit lock screen. Background work reports back through the
 * shared handler, which shows alerts, toasts, the update flow and API errors, and then passes
 * every message to handlerDoSomething. The static screenOffFlag is set on screen-off when a
 * four-character password is stored, and on every onStop. It is checked in onResume, so the lock
 * view covers the screen until the stored password is entered. Ten wrong entries wipe local data
 * and return to AuthActivity.
 */
package com.calvibex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvibex.activity.exception.JiekException;
import com.calvibex.activity.util.OpenFileUtil;
import com.calvibex.adapter.ShareToAppAdapter;
import com.calvibex.constant.IConfig;
import com.calvibex.model.AppInfo;
import com.calvibex.model.FileFolder;
import com.calvibex.model.UserInfo;
import com.calvibex.persistent.DBHelper;
import com.calvibex.persistent.SharePersistent;
import com.calvibex.service.MyService;
import com.calvibex.util.HttpUtils;
import com.calvibex.util.Tools;
import com.calvibex.widget.UpdateProgressDialog;
import com.obtalor.device.DeviceManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * <p>
 * 项目基本Activity类
 * </p>
 * 
 */

public abstract class BaseJiekActivity extends Activity {

	/**
	 * Compared in queryServiceState against the class names of running services, so it must stay
	 * equal to MyService's fully qualified name.
	 */
	private static final String SERVICE_ACTION = "com.calvibex.service.MyService";

	/**
	 * 主机名校验，交由系统默认校验器处理
	 */
	static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			// The platform default verifier is looked up on each call, so a verifier installed
			// later as the default is used too.
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(
					hostname, session);
		}
	};

	public SharedPreferences sharedPreferences;

	protected Context context;

	protected DBHelper dbHelper;

	protected boolean loading = false;
	protected boolean showChecked = false;
	protected String dbName = "databasefilename.dat";

	protected NotificationManager manager = null;

	protected File apkSetup = null;

	public boolean isFirstLoading = true;

	Button unlockBtn;

	/**
	 * Created when the activity is constructed, so its messages run on that thread; background
	 * code posts here instead of touching views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();

			// Each code only adds its own UI step; handlerDoSomething below still runs for every
			// message, including codes not listed here.
			switch (msg.what) {

			case 1:
				jalert(data.getString("MSG"));
				break;
			case IConfig.H_TOAST:
				toast(data.getString("MSG"));
				break;
			case -2:
				toast(data.getString("MSG"));
				break;
			case 70:

				// Code 70 expects a Bundle holding both "URL" and "VERSION"; the version only
				// builds the local file name, and the URL is handed to the download thread.
				final String url = data.getString("URL"), version = data
						.getString("VERSION");

				// The dialog can't be cancelled, so the user must pick a button; the positive
				// "later" button closes every activity through ActivityManager.removeAll rather
				// than leaving the old version running.
				Dialog updateDialog = new AlertDialog.Builder(context)
						.setMessage("您的版本过低，升级后才能正常使用")
						.setPositiveButton("稍后再说",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										ActivityManager.removeAll();
									}
								}).setNegativeButton("立即更新",

								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
										// The expected package is the update directory plus a
										// fixed prefix, the version and ".apk"; for version "3.2"
										// the file name ends in "_3.2.apk".
										apkSetup = new File(
												getUpdatePackageDirectory(),
												"tongbupan_android_"
														+ version + ".apk");
										// A package already downloaded is installed straight away,
										// but only if isSignedLikeThisApp accepts it; otherwise it
										// is downloaded again.
										if (apkSetup.exists()
												&& isSignedLikeThisApp(apkSetup)) {
											Intent intent = new Intent();
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											intent.setAction(Intent.ACTION_VIEW);
											intent.setDataAndType(
													Uri.fromFile(apkSetup),
													"application/vnd.android.package-archive");
											startActivity(intent);
											ActivityManager.removeAll();
										} else {
											// Every file already in the update directory is
											// deleted first, so packages from earlier versions
											// don't pile up; a missing directory is created
											// instead.
											if (apkSetup.getParentFile()
													.exists()) {
												File[] subFiles = apkSetup
														.getParentFile()
														.listFiles();
												for (File file : subFiles) {
													file.delete();
												}
											} else {
												apkSetup.getParentFile()
														.mkdirs();
											}

											try {
												apkSetup.createNewFile();
											} catch (IOException e) {
												e.printStackTrace();
											}
											// The progress dialog is stored in the field because
											// DownloadNewVersionThread updates and dismisses it,
											// and code 71 dismisses it on failure.
											updateProgressDialog = new UpdateProgressDialog(
													context);
											updateProgressDialog
													.setCancelable(false);
											updateProgressDialog.show();
											new DownloadNewVersionThread(url)
													.start();
										}
									}
								}).setCancelable(false).create();
				updateDialog.show();

				break;
			case 71:
				// Sent only by DownloadNewVersionThread, after it has deleted the partial package.
				updateProgressDialog.dismiss();
				Dialog faileddialog = new AlertDialog.Builder(context)
						.setMessage("下载安装包失败...")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).setCancelable(false).create();
				faileddialog.show();
				break;
			case IConfig.H_API_CODE_EXCEPTION:
				// The "errorCode" and "message" keys match the Bundle that SleepTask builds when
				// downloadData throws.
				int errorCode = data.getInt("errorCode");
				String errorMsg = data.getString("message");
				Log.i("responseCode", "code:" + errorCode + ";message:"
						+ errorMsg);
				Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
				break;
			}
			handlerDoSomething(msg);
		}

	};

	/**
	 * Hook that subclasses override to react to any handler message after the built-in cases
	 * above.
	 */
	protected void handlerDoSomething(Message msg) {
	}

	/**
	 * 校验安装包与当前应用的包名及签名是否一致
	 */
	private boolean isSignedLikeThisApp(File apk) {
		// Any failure, such as an unreadable archive or a missing package, is caught and reported
		// as a mismatch.
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(
					apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			// The archive must carry at least one signature and declare this app's own package
			// name before the signatures are compared.
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (installed.signatures == null) {
				return false;
			}
			// The signatures are compared as sets, so order is ignored but both sides must hold
			// exactly the same signatures; one extra or missing signature fails.
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays
							.asList(installed.signatures)));
		} catch (Exception e) {
			return false;
		}
	}

	protected SleepTask sleepTask;

	/**
	 * 获取异步任务 SleepTask 对象，已存在且未取消的任务会先被取消
	 * 
	 * 方法 downloadData(String[] param) 在异步任务中执行
	 * 
	 * notifyTask(String[] msg) / notifyTaskError(String[] msg) 任务完成回调方法
	 */
	protected SleepTask getSleepTaskInstance() {
		// A running task that isn't cancelled is cancelled with interruption, and the recursive
		// call then builds a fresh task, so callers never execute the old one a second time.
		if (sleepTask == null) {
			sleepTask = new SleepTask();
		} else if (!sleepTask.isCancelled()) {
			sleepTask.cancel(true);
			sleepTask = null;
			getSleepTaskInstance();
		}
		return sleepTask;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resets the cached SharePersistent before anything reads the session.
		initSharedPreferences();
		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The receiver registered here is released in both finish and onDestroy, and each
		// unregister swallows the error from a second call.
		registerScreenOff();
	}

	/**
	 * 强制升级
	 */
	public void forced2Upgrade() {
		View view = LinearLayout.inflate(this, R.layout.notify_updater, null);
		showServerNotify(view);
	}

	/**
	 * 服务器维护
	 */
	public void serverMaintain() {
		LinearLayout maintain = (LinearLayout) LinearLayout.inflate(this,
				R.layout.server_maintain, null);
		showServerNotify(maintain);
	}

	/**
	 * view 与 window 层做绑定
	 * 
	 * @param cview
	 */
	private void showServerNotify(View cview) {
		WindowManager windowManager = getWindowManager();
		// A default WindowManager.LayoutParams fills the activity window, so the inflated notice
		// covers the whole screen.
		windowManager.addView(cview, new WindowManager.LayoutParams());
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Only the first DOWN of a back press is handled here; repeats and UP events fall
			// through to the default dispatch.
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getRepeatCount() == 0) {
				// While loading, back is consumed and ignored; when the lock flag is armed, back
				// opens the exit prompt instead of going back.
				if (loading)
					return true;
				else if (screenOffFlag) {
					exit();
					return true;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Static, so all activities share one lock state: onStop of any activity arms it and
	 * unlockScreen of any activity clears it.
	 */
	protected static boolean screenOffFlag = false;

	/**
	 * 初始化解锁屏幕
	 */
	protected void initLockScreen() {
		// The flag alone doesn't lock: the stored password must parse as an integer from 0 to
		// 9999. "0042" parses to 42 and locks; "abcd" leaves -1 and disarms the flag.
		if (screenOffFlag) {
			String lckpwd = getSession("lockpwd");
			int i_lckpwd = -1;
			if (!isEmpty(lckpwd)) {
				try {
					i_lckpwd = Integer.parseInt(lckpwd);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			if (i_lckpwd >= 0 && i_lckpwd < 10000) {
				lockScreen();
			} else
				screenOffFlag = false;
		}
	}

	View lockView;
	EditText editview_passwd1;
	EditText editview_passwd2;
	EditText editview_passwd3;
	EditText editview_passwd4;
	TextView lockErrMsgView;

	/**
	 * 显示锁屏
	 */
	private void showLockScreenNotify() {
		// The lock view is added to the window manager only once and kept in the field; later
		// locks just make it visible and empty the four boxes.
		if (lockView != null) {
			showView(lockView);
			editview_passwd1.setText("");
			editview_passwd2.setText("");
			editview_passwd3.setText("");
			editview_passwd4.setText("");
		} else {
			// A first lock inflates the view, finds the boxes and error text, and wires the text
			// listener and number pad.
			lockView = LinearLayout.inflate(this, R.layout.lock_passwd, null);
			WindowManager windowManager = getWindowManager();
			windowManager.addView(lockView, new WindowManager.LayoutParams());
			editview_passwd1 = (EditText) lockView.findViewById(R.id.passwd1);
			editview_passwd2 = (EditText) lockView.findViewById(R.id.passwd2);
			editview_passwd3 = (EditText) lockView.findViewById(R.id.passwd3);
			editview_passwd4 = (EditText) lockView.findViewById(R.id.passwd4);
			lockErrMsgView = (TextView) lockView
					.findViewById(R.id.unlock_err_msg);

			// 设置TextChangedListener
			editview_passwd1.addTextChangedListener(textListener);
			editview_passwd2.addTextChangedListener(textListener);
			editview_passwd3.addTextChangedListener(textListener);
			editview_passwd4.addTextChangedListener(textListener);

			// Input type 0 stops the soft keyboard from opening, so digits come only from the
			// on-screen number pad.
			editview_passwd1.setInputType(0);
			editview_passwd2.setInputType(0);
			editview_passwd3.setInputType(0);
			editview_passwd4.setInputType(0);

			initKeyBoard(lockView);
		}
	}

	/**
	 * Keeps the buttons in fields because lock_kbListener maps a click to a digit by comparing the
	 * clicked view against each of them.
	 */
	private void initKeyBoard(View lockView2) {
		nkb_l_0 = (Button) lockView2.findViewById(R.id.nkb_l_0);
		nkb_l_1 = (Button) lockView2.findViewById(R.id.nkb_l_1);
		nkb_l_2 = (Button) lockView2.findViewById(R.id.nkb_l_2);
		nkb_l_3 = (Button) lockView2.findViewById(R.id.nkb_l_3);
		nkb_l_4 = (Button) lockView2.findViewById(R.id.nkb_l_4);
		nkb_l_5 = (Button) lockView2.findViewById(R.id.nkb_l_5);
		nkb_l_6 = (Button) lockView2.findViewById(R.id.nkb_l_6);
		nkb_l_7 = (Button) lockView2.findViewById(R.id.nkb_l_7);
		nkb_l_8 = (Button) lockView2.findViewById(R.id.nkb_l_8);
		nkb_l_9 = (Button) lockView2.findViewById(R.id.nkb_l_9);
		nkb_l_del = (ImageButton) lockView2.findViewById(R.id.nkb_l_del);
		lockpwd_back = (Button) lockView2.findViewById(R.id.lockpwd_back);

		nkb_l_0.setOnClickListener(lock_kbListener);
		nkb_l_1.setOnClickListener(lock_kbListener);
		nkb_l_2.setOnClickListener(lock_kbListener);
		nkb_l_3.setOnClickListener(lock_kbListener);
		nkb_l_4.setOnClickListener(lock_kbListener);
		nkb_l_5.setOnClickListener(lock_kbListener);
		nkb_l_6.setOnClickListener(lock_kbListener);
		nkb_l_7.setOnClickListener(lock_kbListener);
		nkb_l_8.setOnClickListener(lock_kbListener);
		nkb_l_9.setOnClickListener(lock_kbListener);
		nkb_l_del.setOnClickListener(lock_kbListener);
		lockpwd_back.setOnClickListener(lock_kbListener);
	}

	private Button nkb_l_0;
	private Button nkb_l_1;
	private Button nkb_l_2;
	private Button nkb_l_3;
	private Button nkb_l_4;
	private Button nkb_l_5;
	private Button nkb_l_6;
	private Button nkb_l_7;
	private Button nkb_l_8;
	private Button nkb_l_9;
	private ImageButton nkb_l_del;
	private Button lockpwd_back;

	/**
	 * ImageButton doesn't extend Button, so the delete key takes the second branch; each Button
	 * click either enters a digit or handles back.
	 */
	View.OnClickListener lock_kbListener = new View.OnClickListener() {
		public void onClick(View btn) {
			if (btn instanceof Button) {
				int i;
				if (btn == nkb_l_0) {
					i = 0;
				} else if (btn == nkb_l_1) {
					i = 1;
				} else if (btn == nkb_l_2) {
					i = 2;
				} else if (btn == nkb_l_3) {
					i = 3;
				} else if (btn == nkb_l_4) {
					i = 4;
				} else if (btn == nkb_l_5) {
					i = 5;
				} else if (btn == nkb_l_6) {
					i = 6;
				} else if (btn == nkb_l_7) {
					i = 7;
				} else if (btn == nkb_l_8) {
					i = 8;
				} else if (btn == nkb_l_9) {
					i = 9;
				} else if (btn == lockpwd_back) {
					// Back only closes the prompt raised to clear or modify the password; it does not
					// unlock, so the wrong-entry count and an armed lock stay.
					beforeUnlockScreen();
					hideView(lockView);
					return;
				} else {
					return;
				}
				lock_editText_setpwd(i);
			} else if (btn instanceof ImageButton) {
				lock_editText_delpwd();
			}
		}
	};

	protected void beforeUnlockScreen() {
	}

	/**
	 * An empty box clears that box and every box after it, moves focus there and still counts as a
	 * failed attempt. Four filled boxes are joined and compared with the stored "lockpwd": boxes
	 * 1, 2, 3, 4 give "1234", which must match exactly.
	 */
	public void verifyLockPwd() {
		if (editview_passwd1.getText().toString().equals("")) {
			clearPwd(0);
			editview_passwd1.requestFocus();
		} else if (editview_passwd2.getText().toString().equals("")) {
			clearPwd(1);
			editview_passwd2.requestFocus();
		} else if (editview_passwd3.getText().toString().equals("")) {
			clearPwd(2);
			editview_passwd3.requestFocus();
		} else if (editview_passwd4.getText().toString().equals("")) {
			clearPwd(3);
			editview_passwd4.requestFocus();
		} else if ((editview_passwd1.getText().toString()
				+ editview_passwd2.getText().toString()
				+ editview_passwd3.getText().toString() + editview_passwd4
				.getText().toString()).equals(getSession("lockpwd"))) {
			// Returns before the error count is raised, so a correct password never counts as a
			// failure.
			unlockScreen();
			return;
		} else {
			// A wrong four-digit code empties all boxes so the next attempt starts from the first
			// box.
			clearPwd(0);
		}
		showView(lockErrMsgView);
		// The count is raised before it is shown, so the first failure shows 1 in front of the
		// error text.
		lockErrMsgView.setText(++errLockPwdcount
				+ getString(R.string.unlock_err_msg));

		// On the tenth failure, local files and database rows are wiped before initUserSession
		// clears "NAME", because the local directories are built from that stored name.
		if (errLockPwdcount >= 10) {
			DisplayFileManagerActivity.trackList.clear();
			clearAllData();
			setSession("lockpwd", "");
			initUserSession();
			setSession("last_uploadcount", 0);
			Intent intent = new Intent();
			intent.setClass(this, AuthActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	int errLockPwdcount = 0;

	/**
	 * Moves focus on after any box gets exactly one character; once the fourth box is filled it
	 * gives up focus and runs verifyLockPwd.
	 */
	private TextWatcher textListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s.toString().length() == 1) {
				if (editview_passwd1.isFocused()) {
					editview_passwd1.clearFocus();
					editview_passwd2.requestFocus();
				} else if (editview_passwd2.isFocused()) {
					editview_passwd2.clearFocus();
					editview_passwd3.requestFocus();
				} else if (editview_passwd3.isFocused()) {
					editview_passwd3.clearFocus();
					editview_passwd4.requestFocus();
				} else if (editview_passwd4.isFocused()) {
					editview_passwd4.clearFocus();
					verifyLockPwd();
				}
			}
		}
	};

	/**
	 * setText also fires textListener, which moves focus in the same way, so the explicit
	 * requestFocus calls only repeat that step. Filling the fourth box starts verification through
	 * the listener.
	 */
	protected void lock_editText_setpwd(int i) {
		if (editview_passwd1.isFocused()) {
			editview_passwd1.setText(i + "");
			editview_passwd2.requestFocus();
		} else if (editview_passwd2.isFocused()) {
			editview_passwd2.setText(i + "");
			editview_passwd3.requestFocus();
		} else if (editview_passwd3.isFocused()) {
			editview_passwd3.setText(i + "");
			editview_passwd4.requestFocus();
		} else if (editview_passwd4.isFocused()) {
			editview_passwd4.setText(i + "");
		}
	}

	/**
	 * Focus has already moved past the last digit entered, so delete empties the previous box
	 * together with the focused one and steps back. After entering "12", focus is on box 3, so
	 * boxes 2 and 3 are emptied and box 2 gets focus.
	 */
	protected void lock_editText_delpwd() {
		if (editview_passwd1.isFocused()) {
			editview_passwd1.setText("");
			editview_passwd1.requestFocus();
		} else if (editview_passwd2.isFocused()) {
			editview_passwd1.setText("");
			editview_passwd2.setText("");
			editview_passwd1.requestFocus();
		} else if (editview_passwd3.isFocused()) {
			editview_passwd2.setText("");
			editview_passwd3.setText("");
			editview_passwd2.requestFocus();
		} else if (editview_passwd4.isFocused()) {
			editview_passwd3.setText("");
			editview_passwd4.setText("");
			editview_passwd3.requestFocus();
		}
	}

	/**
	 * initDBHelper runs first so the helper is open for the signed-in user before the filelist
	 * rows are deleted; the temporary and cache folders, which sit inside the local directory, are
	 * cleared before it.
	 */
	private void clearAllData() {
		initDBHelper();
		dbHelper.delete("filelist", null, null);
		clearFiles(new File(getLocalTempDirectory()));
		clearFiles(new File(getLocalCacheDirectory()));
		clearFiles(new File(getLocalDirectory()));
	}

	/**
	 * A missing path is created as a directory rather than skipped; an existing directory loses
	 * its direct children and is then deleted itself.
	 */
	protected void clearFiles(File file) {
		d(" clear files dir: " + file.getAbsoluteFile() + " : "
				+ file.getName());
		if (!file.exists()) {
			file.mkdirs();
		} else if (file.isDirectory()) {
			try {
				for (File f : file.listFiles()) {
					f.delete();
				}
				file.delete();
			} catch (Exception e) {
				// The exception is read but neither logged nor rethrown, so a failed deletion
				// passes silently.
				e.getStackTrace();
			}
		}
	}

	/**
	 * Hides the error text and lock view, runs the onShake hook, and resets both the wrong-entry
	 * count and the shared flag.
	 */
	protected void unlockScreen() {
		hideView(lockErrMsgView);
		hideView(lockView);
		onShake();
		errLockPwdcount = 0;
		screenOffFlag = false;
	}

	/**
	 * Clears from box i+1 through box 4 using a 0-based index: clearPwd(0) empties all four,
	 * clearPwd(2) empties only the third and fourth.
	 */
	private void clearPwd(int i) {
		if (i < 4)
			editview_passwd4.setText("");
		if (i < 3)
			editview_passwd3.setText("");
		if (i < 2)
			editview_passwd2.setText("");
		if (i < 1)
			editview_passwd1.setText("");
	}

	/**
	 * 小键盘隐藏
	 */
	protected void hideSoftInput() {
		// getCurrentFocus can return null when nothing has focus; the catch turns that
		// NullPointerException into a logged no-op.
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 当前实现同样是隐藏小键盘
	 */
	protected void showSoftInput() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds only doPost's connection, since doGet uses a local variable; disConnecting can
	 * therefore abort a POST but never a GET.
	 */
	HttpURLConnection httpcon;

	/**
	 * 使用系统默认的证书校验作为HTTPS默认SSL配置
	 */
	private static void useDefaultTrust() {
		// Sets the process-wide default socket factory, so every later HttpsURLConnection in the
		// app, not just this one, uses trust managers from the system key store.
		try {
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, tmf.getTrustManagers(), new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null URL throws before any network work. A 200 or 301 response is read one character at a
	 * time with the platform charset; any other status throws JiekException carrying that status
	 * and an empty message.
	 */
	protected String doGet(String httpurl) throws JiekException {
		if (httpurl == null) {
			throw new JiekException("url is null");
		}

		String backString = "";
		try {
			HttpURLConnection httpcon;
			if (httpurl.startsWith("https://")) {
				useDefaultTrust();
				httpcon = (HttpURLConnection) new URL(httpurl).openConnection();
				((HttpsURLConnection) httpcon).setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
			} else {
				httpcon = (HttpURLConnection) new URL(httpurl).openConnection();
			}

			httpcon.setRequestProperty("User-Agent",
					DeviceManager.getClientParameter());
			// http 网络连接 6秒超时
			httpcon.setConnectTimeout(6000);
			// 设置从主机读取数据超时到6秒
			httpcon.setReadTimeout(6000);
			httpcon.setRequestProperty("Cookie", UserInfo.cookie);
			int status = httpcon.getResponseCode();

			if (status == 200 || status == 301) {
				InputStreamReader insr = new InputStreamReader(
						httpcon.getInputStream());
				int respInt = insr.read();
				while (respInt != -1) {
					backString = backString + (char) respInt;
					respInt = insr.read();
				}
				httpcon.disconnect();
			} else {
				// The byte stream is never written to, so the message passed with the status code
				// is always an empty string.
				ByteArrayOutputStream ostream = new ByteArrayOutputStream();
				httpcon.disconnect();
				backString = ostream.toString();
				throw new JiekException(status, backString);
			}
		} catch (JiekException e) {
			throw e;
		} catch (ClientProtocolException e) {
			throw new JiekException(e.getMessage());
		} catch (IllegalStateException e) {
			throw new JiekException(e.getMessage());
		} catch (Exception e) {
			// Exceptions not caught above, such as timeouts and I/O errors, become JiekException
			// with code -3, so callers see one exception type.
			throw new JiekException(-3, e.getMessage());
		}
		return backString;
	}

	
	protected String doPost(String httpurl) throws JiekException,
			IOException {
		// A null params map sends a POST with no body and no Content-Type header.
		return doPost(httpurl,null);
	}
	
	/**
	 * 中断请求
	 */
	public void disConnecting() {
		if (httpcon != null) {
			try {
				httpcon.disconnect();
			} catch (Exception e) {
				e("disConnect was wrong!!!");
				e.printStackTrace();
			}
		} else {
			e("didnt to disconnecting");
		}

	}

	/**
	 * 提交POST请求
	 * 
	 * @param httpurl
	 *            POST服务器地址
	 * @return POST返回内容
	 * @throws JiekException
	 *             自定义网络请求异常
	 * @throws IOException
	 *             网络读取异常
	 */
	protected String doPost(String httpurl, Map<String, String> params)
			throws JiekException, IOException {
		// Opens the connection on the httpcon field so disConnecting can abort it from another
		// thread while the request runs.
		StringBuilder rsb = new StringBuilder();
		/*
		 * 建立连接并设置参数
		 */
		if (httpurl.startsWith("https://")) {
			useDefaultTrust();
			httpcon = (HttpURLConnection) new URL(httpurl).openConnection();
			((HttpsURLConnection) httpcon).setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
		} else {
			httpcon = (HttpURLConnection) new URL(httpurl).openConnection();
		}
		httpcon.setDoOutput(true);
		httpcon.setDoInput(true);
		httpcon.setRequestProperty("Charset", "UTF-8");

		httpcon.setRequestMethod("POST");
		httpcon.setInstanceFollowRedirects(true);

		httpcon.setRequestProperty("User-Agent",
				DeviceManager.getClientParameter());

		httpcon.setRequestProperty("Cookie", UserInfo.cookie);

		// Entries are written as key=value joined by "&", without percent-encoding; a map {a=1,
		// b=2} becomes "a=1&b=2", in the map's iteration order.
		if (params != null) {
			httpcon.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			DataOutputStream out = new DataOutputStream(
					httpcon.getOutputStream());
			StringBuilder sb = new StringBuilder();

			// flag is false only for the first entry, which sets it to true without appending a
			// separator; every later entry adds "&" first.
			boolean flag = false;
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// 第一个参数前不加 "&"
				if (!flag) {
					if (flag)
						flag = false;
					else
						flag = true;
				} else {
					sb.append("&");
				}

				sb.append(entry.getKey() + "=" + entry.getValue());
			}
			out.writeBytes(sb.toString());
			out.flush();
			out.close();
		}

		// Success means status 200 or 206 as decided by getConnectionState; any other status
		// throws JiekException with that status.
		if (getConnectionState(httpcon)) {
			// 取回set-cookie的值
			String _cookie = HttpUtils.getSetCookie(httpcon);
			// A new Set-Cookie value replaces the in-memory cookie and is also saved under
			// "set-cookie", where initDBHelper reads it back after a restart.
			if (!isEmpty(_cookie) && !_cookie.equals(UserInfo.cookie)) {
				setSession("set-cookie", _cookie);
				UserInfo.cookie = _cookie;
			}

			InputStreamReader insr = new InputStreamReader(
					httpcon.getInputStream());
			int respInt = insr.read();

			String backString = "";
			while (respInt != -1) {
				backString = backString + (char) respInt;
				respInt = insr.read();
			}
			rsb.append(backString);
		} else {
			int status = httpcon.getResponseCode();
			httpcon.disconnect();
			throw new JiekException(status, "");
		}
		httpcon.disconnect();
		return rsb.toString();
	}

	/**
	 * Only 200 and 206 count as success, and 206 is also logged as a warning. The codes listed
	 * with an empty case return false just like any other code.
	 */
	protected boolean getConnectionState(HttpURLConnection con)
			throws IOException {
		int code = con.getResponseCode();
		boolean b = false;
		switch (code) {
		case 206:
			w(" error 206: " + con.getURL().getPath());
			b = true;
			break;
		case 403:
		case 412:
		case 415:
		case 453:
			break;
		default:
			if (code == 200)
				b = true;
		}
		return b;
	}

	/**
	 * Clears the stored name and password and resets the tab to the first one; the "set-cookie"
	 * value stays saved.
	 */
	protected void initUserSession() {
		setSession("tabspec", getString(R.string.tab1));
		setSession("NAME", "");
		setSession("PASSWORD", "");
		UserInfo.username = "";
		UserInfo.setPasswd("");
	}

	/**
	 * 解析响应信息
	 * 
	 * @param response
	 *            HttpResponse对象
	 * @return 返回响应的信息
	 * @throws IllegalStateException
	 *             非法状态
	 * @throws IOException
	 *             网络异常
	 */
	public static String getResponseBody(HttpResponse response)
			throws IllegalStateException, IOException {
		// Returns null when the response has no entity. Each line is followed by "\n", so "a\r\nb"
		// becomes "a\nb\n", with a trailing newline.
		String content = null;
		HttpEntity entity = response.getEntity();
		String regex = "\n";
		if (entity != null) {
			InputStream is = entity.getContent();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line + regex);
			}
			br.close();
			content = sb.toString();
		}
		return content;
	}

	protected void handler_toast(int r_value) {
		handler_toast(getString(r_value));
	}

	/**
	 * Safe to call from a worker thread: the text is posted to the handler, which shows it through
	 * toast on the handler's thread.
	 */
	protected void handler_toast(String value) {
		Message msg = Message.obtain();
		msg.what = IConfig.H_TOAST;
		Bundle b = new Bundle();
		b.putString("MSG", value);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	protected void toast(int r_string_key) {
		toast(getString(r_string_key));
	}

	protected void toast(String msg) {
		i(" msg : " + msg);
		Toast t = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		// Placed 60 pixels above the bottom edge.
		t.setGravity(Gravity.BOTTOM, 0, 60);
		t.show();
	}

	/**
	 * 警示对话框
	 * 
	 * @param msg
	 *            对话类容
	 */
	protected void jalert(String msg) {
		i(" msg : " + msg);
		// Built on the activity returned by ActivityManager.getCurrent(), not on this one, so it
		// appears on whichever screen is in front.
		new AlertDialog.Builder(ActivityManager.getCurrent()).setMessage(msg)
				.setNeutralButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).show();
	}

	protected void initSharedPreferences() {
		// Nulling spInstance makes the next session read or write fetch a new SharePersistent
		// instance.
		SharePersistent.clearSP();
		spInstance = null;
	}

	/**
	 * 写入值
	 * 
	 * @param key
	 *            写入Key
	 * @param value
	 *            写入值
	 */
	protected void setSession(String key, Object value) {
		// Null is stored as an empty string, so later reads get "" rather than null.
		if (value == null)
			value = "";
		if (spInstance == null) {
			spInstance = SharePersistent
					.getInstance(getString(R.string.sharedpreferences_filename));
		}
		spInstance.savePreference(this, key, value);
	}

	private SharePersistent spInstance;

	/**
	 * 读取值
	 * 
	 * @param key
	 *            读取Key
	 * @return 读取值
	 */
	protected String getSession(String key) {
		if (spInstance == null) {
			spInstance = SharePersistent
					.getInstance(getString(R.string.sharedpreferences_filename));
		}
		// Type 5 is the read type used whenever no type is given; the result is turned into a
		// String.
		return spInstance.getPerference(key, 5).toString();
	}

	protected Object getSession(String key, int type) {
		if (spInstance == null) {
			spInstance = SharePersistent
					.getInstance(getString(R.string.sharedpreferences_filename));
		}
		// Types outside 1 to 5 fall back to type 5 rather than failing.
		if (type >= 1 && type <= 5)
			return spInstance.getPerference(key, type);
		else
			return spInstance.getPerference(key, 5);
	}

	protected void initSession() {
		if (spInstance == null) {
			spInstance = SharePersistent
					.getInstance(getString(R.string.sharedpreferences_filename));
		}
		spInstance.initSession();
	}

	protected void initStatusSession() {
		if (spInstance == null) {
			spInstance = SharePersistent
					.getInstance(getString(R.string.sharedpreferences_filename));
		}
		spInstance.initStatusSession();
	}

	protected void initDBHelper() {
		// When the in-memory user is missing, the name, password and cookie are restored from the
		// session before a database is opened for that user. The log masks the password.
		if (UserInfo.username == null || ("").equals(UserInfo.username)) {
			i(getClass().getSimpleName()
					+ "  showDbFileFolderList 前 before >> UserInfo ["
					+ UserInfo.username + " :" + "******" + "]");
			UserInfo.username = getSession("NAME");
			UserInfo.putPwd(getSession("PASSWORD"));
			UserInfo.cookie = getSession("set-cookie");
			i(getClass().getSimpleName()
					+ "  showDbFileFolderList 后 after >> UserInfo ["
					+ UserInfo.username + " :" + "******" + "]");
		}

		// Releasing and nulling the helper first means getDBHelperInstance always opens it again,
		// even if one was already open.
		DBHelper.releaseInstance();
		dbHelper = null;
		getDBHelperInstance();
	}

	private synchronized DBHelper getDBHelperInstance() {
		dbName = getString(R.string.database_filename);
		// The database is opened against the activity returned by ActivityManager.getCurrent(),
		// with the file name from resources.
		dbHelper = DBHelper.getInstance(ActivityManager.getCurrent(), dbName);
		return dbHelper;
	}

	protected long insert(String table, ContentValues values) {
		if (dbHelper == null) {
			dbHelper = getDBHelperInstance();
		}
		i("insert into " + table);
		return dbHelper.insert(table, values);
	}

	/**
	 * Searches only the "filelist" table and returns the first match, or null when nothing
	 * matches.
	 */
	protected FileFolder query(String whereClause, String[] whereArgs) {
		if (dbHelper == null) {
			dbHelper = getDBHelperInstance();
		}
		List<FileFolder> list = dbHelper.query("filelist", whereClause,
				whereArgs);
		return list.isEmpty() ? null : list.get(0);
	}

	protected boolean isEmpty(String str) {
		// Whitespace-only strings count as empty, so "  " is empty.
		return (str == null || str.trim().equals(""));
	}

	protected void exit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				ActivityManager.getCurrent());
		builder.setMessage(R.string.quit_prompt);
		builder.setTitle(R.string.prompt_title);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// On confirm, the status session is reset and the database closed before
						// all activities are removed; exitTransaction then lets a subclass finish
						// its own cleanup before this activity finishes.
						initStatusSession();
						if (dbHelper != null)
							dbHelper.close();
						ActivityManager.removeAll();
						dialog.dismiss();
						exitTransaction();
						finish();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		// Kept in the dialog field so dismissDialog can close it when the screen locks.
		dialog = builder.create();
		dialog.show();
	}

	protected void exitTransaction() {
	}

	protected void t(String msg) {
		d("  ********    " + msg);
		tt(msg).show();
	}

	protected Toast tt(String msg) {
		Activity _this = ActivityManager.getCurrent();
		// The toast text starts with the current activity's class name, followed by a new line and
		// the message.
		Toast toast = Toast.makeText(_this, _this.getClass().getName() + "\n"
				+ msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.BOTTOM, 0, 60);
		return toast;
	}

	/**
	 * 警示提示
	 * 
	 * @param msg
	 *            警示文字
	 */
	protected void jAlert(String msg) {
		// Shows straight away; alert returns the same dialog without showing it.
		jAlert(null, msg).show();
	}

	/**
	 * 警示提示
	 * 
	 * @param msg
	 *            警示文字
	 */
	protected AlertDialog alert(String msg) {
		return jAlert(null, msg);
	}

	protected AlertDialog jAlert(String title, String msg) {
		return jAlert(title, msg, R.string.confirm);
	}

	protected AlertDialog jAlert(String title, String msg, int r_string) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				ActivityManager.getCurrent());
		// Both buttons go to the hooks confirmJAlert and cancelJAlert, which do nothing here;
		// subclasses override them to react.
		builder.setInverseBackgroundForced(true);
		if (null != title)
			builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(r_string,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						confirmJAlert();
					}
				});
		builder.setNeutralButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						cancelJAlert();
					}
				});
		return builder.create();
	}

	protected void cancelJAlert() {
	}

	protected void confirmJAlert() {
	}

	protected boolean jConfirm(String msg) {
		return false;
	}

	protected String jPrompt(String msg) {
		return "";
	}

	/**
	 * i, d and w discard their text unless a subclass overrides them, so calls to them produce no
	 * log output here; only e writes to Log, tagged with the class name.
	 */
	protected void i(String log) {
	}

	protected void d(String log) {
	}

	protected void w(String log) {
	}

	protected void e(String log) {
		Log.e(getClass().getName(), log);
	}

	protected void sysout(String log) {
		d(getClass().getName() + "       " + log);
	}

	public class SleepTask extends AsyncTask<String, Void, Integer> {
		public String[] arg0;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Integer doInBackground(String... datas) {
			// When datas is null, downloadData is skipped and 1 is returned, so notifyTask runs
			// with a null argument array.
			if (datas != null) {
				try {
					arg0 = datas;
					downloadData(datas);
				} catch (JiekException e) {
					// Codes 400 and 410 also clear the stored login, close every activity and open
					// AuthActivity; the error message is sent to the handler for every code.
					if (e.errorcode == 400 || e.errorcode == 410) {
						initUserSession();
						ActivityManager.removeAll();
						Intent myIntent = null;
						myIntent = new Intent(context, AuthActivity.class);
						myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(myIntent);
					}
					Message msg = Message.obtain();
					msg.what = IConfig.H_API_CODE_EXCEPTION;
					Bundle bundle = new Bundle();
					bundle.putInt("errorCode", e.errorcode);
					bundle.putString("message", e.getMessage());
					msg.setData(bundle);
					handler.sendMessage(msg);
					// Only JiekException is caught here; any other exception thrown by
					// downloadData escapes the background task.
					return -1;
				}
			}
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the main thread and passes the original arguments to notifyTask on success
			// or notifyTaskError on failure.
			switch (result) {
			case -1:
				notifyTaskError(arg0);
				break;
			case 1:
				notifyTask(arg0);
				break;
			}
		}
	}

	/**
	 * 下载动态数据
	 * 
	 * @param param
	 * @throws JiekException
	 *             网络请求异常定义
	 */
	protected void downloadData(String[] param) throws JiekException {
		// Runs on the SleepTask background thread, so overrides must not touch views and should
		// report UI work through the handler.
		i(" Async downJson: " + param);
	}

	protected void notifyTask(String[] msg) {
		i(" Async sleep a short time is complete. " + msg);
	}

	protected void notifyTaskError(String[] msg) {
		i(" phone running is so slow. ");
	}

	protected void jumpIntent(Class cla) {
		jumpIntent(cla, null);
	}

	protected void jumpIntent(Class cla, Bundle obj) {
		// The intent starts from the activity returned by ActivityManager.getCurrent(), while the
		// fade animation applies to this activity.
		Intent intent = new Intent(ActivityManager.getCurrent(), cla);
		if (obj != null)
			intent.putExtras(obj);
		startActivity(intent);
		this.overridePendingTransition(R.anim.fade, R.anim.hold);
	}

	protected String getAppID() {
		// Produces the package name, a dot, then the class name relative to that package.
		StringBuilder sb = new StringBuilder();
		sb.append(this.getPackageName() + ".");
		d(sb.toString());
		sb.append(this.getLocalClassName());
		return sb.toString();
	}

	protected void loginLog() {
	}

	/**
	 * 检查SDcard
	 * 
	 * @return SDCard 状态
	 */
	public File getExtStorageDirectory() {
		// Uses external storage when it is mounted, and falls back to the data directory
		// otherwise.
		return (getExtStorageState()) ? Environment
				.getExternalStorageDirectory() : Environment
				.getDataDirectory();
	}

	/**
	 * 检查SDcard
	 * 
	 * @return SDCard 状态
	 */
	protected boolean getExtStorageState() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * 取得软件更新存储的PATH
	 * 
	 * @return String
	 */
	public String getUpdatePackageDirectory() {
		return getExtStorageDirectory().toString() + "/"
				+ getString(R.string.file_path) + "/update/";
	}

	/**
	 * 取得软件存储本地文件主目录的PATH
	 * 
	 * @return String
	 */
	public String getLocalDirectory() {
		// Shape of the path: storage root, the app's resource folder name, then the stored "NAME"
		// and a slash; temporary and cache folders are built inside it, so they change when the
		// user changes.
		return getExtStorageDirectory().toString() + "/"
				+ getString(R.string.file_path) + "/"
				+ getSession("NAME") + "/";
	}

	/**
	 * 取得软件存储临时文件主目录的PATH
	 * 
	 * @return String
	 */
	public String getLocalTempDirectory() {
		return getLocalDirectory() + getString(R.string.file_path_temp) + "/";
	}

	/**
	 * 取得软件存储缓存文件主目录的PATH
	 * 
	 * @return String
	 */
	public String getLocalCacheDirectory() {
		return getLocalDirectory() + getString(R.string.file_path_cache) + "/";
	}

	/** 打开本地文件 **/
	protected void openLocalFile(FileFolder fileFolder) {
		// Missing files show the resource message; with an existing file, the intent from
		// OpenFileUtil is started for result with request code 1.
		File file = fileFolder.getStoreFile();
		if (file != null && file.exists()) {
			Intent intent = OpenFileUtil.getFileIntent(fileFolder);
			if (intent != null) {
				try {
					// When no installed app handles the intent, a toast tells the user so instead
					// of the activity crashing.
					startActivityForResult(intent, 1);
				} catch (ActivityNotFoundException e) {
					toast("手机中没有能打开该文件的应用");
				}
			} else {
				if (fileFolder.getStoreFile().exists())
					toast(" can not to open [ " + fileFolder.getName() + " ] .");
				else
					toast(" open [ " + fileFolder.getName()
							+ " ] is not exist.\n please to download.");
			}
		} else
			toast(R.string.file_unexist);
	}

	/**
	 * 服务相关方法
	 */
	public void queryService() {
		PackageManager packageManager = getPackageManager();
		Intent intent = new Intent(SERVICE_ACTION);
		List<ResolveInfo> resolveInfos = packageManager
				.queryIntentServices(intent, 32);
		if (resolveInfos.size() > 0) {
			ResolveInfo info = resolveInfos.get(0);
		}
	}

	public void queryServiceState() {
		android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<android.app.ActivityManager.RunningServiceInfo> runningServices = am
				.getRunningServices(100);
		int i = 0;
		for (; i < runningServices.size(); i++) {
			if (SERVICE_ACTION.equals(runningServices.get(i).service
					.getClassName())) {
				break;
			}
		}
	}

	protected Intent serviceIntent;
	protected MyService myService;

	/**
	 * Binds through the application context, so unbindMyService must also unbind through it;
	 * myService is set only after onServiceConnected runs.
	 */
	public void bindMyService() {
		serviceIntent = new Intent(context, MyService.class);
		getApplicationContext().bindService(serviceIntent, serviceConnection,
				Context.BIND_AUTO_CREATE);
	}

	public void unbindMyService() {
		// Unbinding a connection that isn't bound throws, and that error is ignored here.
		try {
			getApplicationContext().unbindService(serviceConnection);
		} catch (Exception e) {
		}
	}

	/**
	 * Casting to MyService.MyServiceBinder works only for a binder coming from MyService itself.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			myService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			myService = ((MyService.MyServiceBinder) service).getService();
		}
	};

	protected void sendCreateShortCut() {
		Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		// 快捷方式的标题
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				getString(R.string.app_name));
		// Passes false for "duplicate" so the launcher doesn't add a second icon if one exists;
		// the shortcut opens AuthActivity.
		intent.putExtra("duplicate", false);
		// 快捷方式的动作
		Intent pIntent = new Intent(Intent.ACTION_MAIN);
		pIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		pIntent.setComponent(new ComponentName(this, AuthActivity.class));
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, pIntent);
		// 快捷方式的图标
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(this, R.drawable.icon));
		sendBroadcast(intent);
	}

	protected boolean detectNetworkStatus() {
		// Any failure while asking the connectivity service is treated as offline.
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnectedOrConnecting()) {
				return true;
			}
		} catch (Exception e) {

		}
		e("Network available:" + false);
		return false;
	}

	protected boolean isWifi() {
		ConnectivityManager connectivityManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// Only an active network of type Wi-Fi counts; no active network returns false.
		if (activeNetInfo != null
				&& activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		}
		return false;
	}

	/**
	 * 判断是否完全联网，无延迟
	 * 
	 * @return TRUE/FALSE
	 */
	public boolean doComplete() {
		return false;
	}

	protected void buttonEnable(Button btn, boolean enable) {
		// Disabled buttons stop taking clicks and are drawn with their background at alpha 127 of
		// 255, about half opaque; null buttons are ignored.
		if (btn != null) {
			btn.setClickable(enable);
			if (enable) {
				btn.getBackground().setAlpha(255);
				btn.setTextColor(Color.WHITE);

			} else {
				btn.getBackground().setAlpha(127);
				btn.setTextColor(this.getResources().getColor(
						R.color.darkwhite));
			}
		}
	}

	/**
	 * 锁屏：关闭对话框后显示锁屏界面view
	 */
	protected void lockScreen() {
		// Closes the share and exit dialogs before the lock view appears.
		dismissDialog();
		showLockScreenNotify();
	}

	protected void dismissDialog() {
		if (sdialog != null)
			sdialog.dismiss();
		if (dialog != null)
			dialog.dismiss();
	}

	IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
	/**
	 * Arms the shared lock only when the stored password is four characters long; the lock itself
	 * is raised in onResume through initLockScreen.
	 */
	BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String lockPwd = getSession("lockpwd");
			if (lockPwd != null && lockPwd.length() == 4)
				screenOffFlag = true;
			d("screen off: "
					+ ActivityManager.getCurrent().getClass()
							.getSimpleName());
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume, including the first after a stop, checks whether the lock screen must be
		// shown.
		initLockScreen();
	}

	protected void registerScreenOff() {
		registerReceiver(screenOffReceiver, filter);
	}

	protected void onShake() {

	}

	Dialog dialog;

	ProgressDialog progressDialog;

	private Dialog sdialog;

	public void showView(View view) {
		if (view != null)
			view.setVisibility(View.VISIBLE);
	}

	public void hideView(View view) {
		if (view != null)
			view.setVisibility(View.GONE);
	}

	public String u8encode(String key) throws UnsupportedEncodingException {
		return Tools.u8encode(key);
	}

	@Override
	protected void onStop() {
		// Any stop, not only a screen-off, arms the lock, so leaving and coming back to the app
		// asks for the password once one is stored.
		screenOffFlag = true;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Clearing the shared flag here means destroying one activity also disarms the lock for
		// the others.
		screenOffFlag = false;
		// Destroyed without finish (e.g. on rotation), the receiver is released here.
		try {
			unregisterReceiver(screenOffReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public void finish() {
		// Unbinds only once the service has connected.
		if (myService != null)
			unbindMyService();
		try {
			if (screenOffReceiver != null)
				unregisterReceiver(screenOffReceiver);
		} catch (Exception e) {
		}

		// A second finish (after ActivityManager.removeSelf finished this one) must not remove
		// the activity beneath, which is current by then.
		if (!isFinishing())
			ActivityManager.removeSelf();
		// The flag is cleared whenever an activity finishes, so finishing through exit doesn't
		// leave the lock armed.
		screenOffFlag = false;

		super.finish();
	}

	protected void intentTransition() {
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	}

	protected void intentTransition_2() {
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	public void downUpdateApk() {
		if (detectNetworkStatus()) {
			Uri uri = Uri.parse("http://static.filesync.example/client/android/FileSync.apk");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} else {
			toast(R.string.network_disconnect);
		}
	}

	protected UpdateProgressDialog updateProgressDialog = null;

	protected class DownloadNewVersionThread extends Thread {
		private String url = null;

		public DownloadNewVersionThread(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			// Each download opens its own connection, separate from the httpcon field.
			HttpURLConnection httpcon = null;
			InputStream is = null;
			RandomAccessFile raf = null;
			try {
				if (url.startsWith("https://")) {
					HttpUtils.useDefaultTrust();
					httpcon = (HttpURLConnection) new URL(url).openConnection();
					((HttpsURLConnection) httpcon)
							.setHostnameVerifier(HttpUtils.DEFAULT_HOSTNAME_VERIFIER);
				} else if (url.startsWith("http://")) {
					httpcon = (HttpURLConnection) new URL(url).openConnection();
				}

				// http 网络连接6秒超时
				httpcon.setConnectTimeout(6000);
				// 设置从主机读取数据超时到10秒
				httpcon.setReadTimeout(10000);
				httpcon.setRequestProperty("User-Agent",
						DeviceManager.getClientParameter());
				httpcon.setRequestProperty("Cookie", UserInfo.cookie);

				// Any status other than 200 deletes the empty package file and sends 71, which
				// closes the progress dialog and shows the failure message.
				if (httpcon.getResponseCode() != HttpURLConnection.HTTP_OK) {
					httpcon.disconnect();
					apkSetup.delete();
					handler.sendEmptyMessage(71);
				} else {
					is = httpcon.getInputStream();
					raf = new RandomAccessFile(apkSetup, "rw");
					int buffsize = 8 * 1024, length;
					byte[] buffer = new byte[buffsize];
					// 获取文件长度
					int contentLength = httpcon.getContentLength();
					// Without a Content-Length the progress maximum can't be set, so the download
					// is abandoned as a failure.
					if (contentLength == -1) {
						raf.close();
						is.close();
						httpcon.disconnect();
						apkSetup.delete();
						handler.sendEmptyMessage(71);
					} else {
						updateProgressDialog.setDMax(contentLength);
						long startTime = System.currentTimeMillis();
						long endTime;
						int readed = 0;
						while ((length = is.read(buffer)) != -1) {
							raf.write(buffer, 0, length);
							readed += length;

							endTime = System.currentTimeMillis();
							// startTime is set only once, so progress is first reported after one
							// second and then after every buffer read from then on.
							if ((endTime - startTime) >= 1000) {
								// 实现进度条
								updateProgressDialog.setDProgress(readed);
							}
						}
						raf.close();
						is.close();
						httpcon.disconnect();
						// The finished package is installed only if it has this app's package name
						// and signatures; otherwise it is deleted and reported like any other
						// failure.
						if (!isSignedLikeThisApp(apkSetup)) {
							apkSetup.delete();
							handler.sendEmptyMessage(71);
						} else {
							updateProgressDialog.dismiss();
							Intent intent = new Intent();
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setAction(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(apkSetup),
									"application/vnd.android.package-archive");
							startActivity(intent);
							// All activities are closed once the installer is started.
							ActivityManager.removeAll();
						}
					}
				}
			} catch (MalformedURLException e) {
				apkSetup.delete();
				httpcon.disconnect();
				handler.sendEmptyMessage(71);
				e.printStackTrace();
			} catch (IOException e) {
				// Streams are closed quietly before the partial package is deleted, so the next
				// attempt starts from an empty file.
				try {
					if (raf != null)
						raf.close();
					if (is != null)
						is.close();
				} catch (IOException e1) {
				}
				apkSetup.delete();
				httpcon.disconnect();
				handler.sendEmptyMessage(71);
				e.printStackTrace();
			}
		}
	}

	/** 等待，传值范围1到10000毫秒，超出范围则等待500毫秒 **/
	protected void waiting(long time) {
		try {
			// An interrupt ends the wait early and is swallowed, so callers can't tell a full wait
			// from an interrupted one.
			Thread.sleep(time > 10000 || time < 1 ? 500 : time);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Reads code and message from the first element of the "data" array; missing keys or an empty
	 * array throw JSONException. Code 0 shows a success toast and returns true; any other code
	 * shows the server message and returns false.
	 */
	protected boolean tipJson(String json) throws JSONException {
		boolean flag = false;
		JSONObject jodata = new JSONObject(json).getJSONArray("data")
				.getJSONObject(0);
		int code = jodata.getInt("code");
		if (code == 0) {
			toast("操作完成");
			flag = true;
		} else
			toast(jodata.getString("message"));
		return flag;
	}

	protected void showShareDialog(String shortLink, FileFolder fileFolder) {
		View view = this.getLayoutInflater().inflate(R.layout.share_dialog,
				null);
		ListView lv = (ListView) view.findViewById(R.id.sharedialog_listview);
		lv.setCacheColorHint(0); // 去除listview的黑色游标,
		lv.setSelector(new ColorDrawable(Color.TRANSPARENT));

		// Fills the mlistAppInfo field in place, and the adapter reads that same list, so
		// positions in the list view match its indexes.
		queryAppInfo(mlistAppInfo, shortLink, fileFolder);
		ShareToAppAdapter adapter = new ShareToAppAdapter(this, mlistAppInfo);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				AppInfo appInfo = mlistAppInfo.get(position);

				appInfo.getIntent().getStringExtra(Intent.EXTRA_TEXT);
				int op = appInfo.getOp();
				// Both op values just start the stored intent: 0 opens the copy-link activity and
				// 1 opens the chosen share target.
				switch (op) {
				case 0:
					startActivity(appInfo.getIntent());
					break;

				case 1:

					startActivity(appInfo.getIntent());
					break;
				}
				// Dismissal follows the launch, whichever entry was picked.
				if (sdialog != null)
					sdialog.dismiss();
			}
		});

		sdialog = new AlertDialog.Builder(context)
				.setTitle(R.string.dialog_shareto_title).setView(view).create();
		sdialog.show();
	}

	List<AppInfo> mlistAppInfo = new ArrayList<AppInfo>();

	/**
	 * The list passed in is cleared and refilled in place; when it is null nothing is queried into
	 * it.
	 */
	public void queryAppInfo(List<AppInfo> mlistAppInfo, String shortLink,
			FileFolder fileFolder) {
		PackageManager pm = this.getPackageManager(); // 获得PackageManager对象
		// 通过查询，获得所有ResolveInfo对象.
		Intent mainIntent = new Intent(Intent.ACTION_SEND, null);
		mainIntent.setType("text/plain");
		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(mainIntent,
				PackageManager.MATCH_DEFAULT_ONLY);

		// Share targets are sorted by their display labels before being listed.
		Collections.sort(resolveInfos,
				new ResolveInfo.DisplayNameComparator(pm));

		// 循环加入列表对象
		if (mlistAppInfo != null) {
			mlistAppInfo.clear();

			AppInfo temp;
			// The copy-to-clipboard entry is always first and carries only the short link, while
			// each share target gets a text with the link, file name and size.
			AppInfo copyLink = new AppInfo();
			copyLink.setAppIcon(getResources().getDrawable(
					R.drawable.copy_to_clipboard));
			copyLink.setAppLabel(getString(R.string.copy_to_clipboard));
			copyLink.setOp(0);
			copyLink.setIntent(new Intent(context,
					CopyLinkToClipboardActivity.class).putExtra(
					Intent.EXTRA_TEXT, shortLink));// 放链接
			mlistAppInfo.add(copyLink);

			for (ResolveInfo reInfo : resolveInfos) {
				String activityName = reInfo.activityInfo.name; // 获得该应用程序的启动Activity的name
				String pkgName = reInfo.activityInfo.packageName; // 获得应用程序的包名
				String appLabel = (String) reInfo.loadLabel(pm); // 获得应用程序的Label
				Drawable icon = reInfo.loadIcon(pm); // 获得应用程序图标
				// 为应用程序的启动Activity 准备Intent
				Intent launchIntent = new Intent();
				// Each intent names its target component directly, so the system chooser is
				// skipped; NEW_TASK is added to every share intent.
				launchIntent.setAction(Intent.ACTION_SEND)
						.setComponent(new ComponentName(pkgName, activityName))
						.setType("text/plain")
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.putExtra(
								Intent.EXTRA_TEXT,
								"下载地址: " + shortLink + "\n文件名："
										+ fileFolder.getName() + "\n文件大小："
										+ fileFolder.getSizeAndUnits());

				// 创建应用程序对象
				temp = new AppInfo();
				temp.setAppLabel(appLabel);
				temp.setPkgName(pkgName);
				temp.setAppIcon(icon);
				temp.setIntent(launchIntent);
				temp.setOp(1);

				mlistAppInfo.add(temp);
			}
		}
	}
}
