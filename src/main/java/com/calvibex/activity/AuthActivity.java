/*
 * Login screen that either skips straight to HallTabActivity when a name, password and cookie are
 * already stored in the session, or shows a form for email and password. The login button checks
 * the input, then posts the credentials on a background thread; a successful reply stores the
 * credentials and the is_admin flag and opens the hall. Failures come back to handlerDoSomething
 * as message -2, which turns the button back on. The screen also opens a registration page in an
 * embedded WebView, suggests email suffixes while the user types, and schedules a shortcut prompt
 * until the user confirms it.
 */
package com.calvibex.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;

import com.calvibex.activity.exception.JiekException;
import com.calvibex.constant.IConfig;
import com.calvibex.model.UserInfo;
import com.calvibex.util.DialogHelper;
import com.calvibex.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthActivity extends BaseJiekActivity {
	private Button loginbutton;

	private AutoCompleteTextView usernameText;

	private EditText passwordText;
	/**
	 * Holds the "return" object from the last successful login reply.
	 */
	private JSONObject loginResults;

	/**
	 * Trimmed input that the suggestions were last built from.
	 */
	private String lastUsernameStr;

	private AutoCompleteTextView actv;

	/**
	 * Stays empty until the first filtering pass loads the suffix array from resources.
	 */
	private String[] suggestArray = {};

	/**
	 * True while the registration WebView covers the form; the back key checks it.
	 */
	private boolean showWebView = false;
	
	
	@Override
	public void handlerDoSomething(Message msg) {
		// Message -2 comes from the login thread's failure paths. On a network-disconnect failure
		// with a stored cookie, verified_success still opens the hall if the typed name and
		// password equal the stored ones.
		switch (msg.what) {
		case -2:
			if (msg.getData().getString("MSG")
					.equals(getString(R.string.network_disconnect))) {
				if (!isEmpty(getSession("set-cookie"))) {
					verified_success();
				}
			}
            // verifyUserRegularExpressions left the button unclickable for a passing attempt, so
            // each failure result turns it back on.
            loginbutton.setClickable(true);
			break;
		case IConfig.H_INSTALLSHAREDCUT:
			jAlert(getString(R.string.createShortCut));
			break;
		}

	}

	/**
	 * Called with the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActivityManager.add(this);
		context = this;
		// Auto-login needs all three session values to be non-empty; otherwise the form path below
		// runs.
		if (!isEmpty(getSession("NAME")) && !isEmpty(getSession("PASSWORD"))
				&& !isEmpty(getSession("set-cookie"))) {
			UserInfo.username = getSession("NAME");
			UserInfo.putPwd(getSession("PASSWORD"));
			UserInfo.cookie = getSession("set-cookie");
			if (!isEmpty(UserInfo.cookie)) {
				AuthActivity.screenOffFlag = true;
				jumpIntent(HallTabActivity.class);
				finish();
				AuthActivity.screenOffFlag = true;
				return;
			}
		}

		screenOffFlag = false;
		
		setContentView(R.layout.login);
		
		showWebView = false;
		hideView(findViewById(R.id.webViewLayout));

		actv = (AutoCompleteTextView) findViewById(R.id.auto_username);
		actv.setAdapter(new SuggestAdapter(this,
				R.layout.autocompletelist_item));
		
		// "flag" becomes true only in confirmJAlert, so the shortcut prompt repeats on each form
		// launch until the user confirms it.
		if ((!(Boolean) getSession("flag", 1))) {
			initSession();
		}
		// Read again after initSession, so the prompt is scheduled only if the flag is still
		// false.
		if ((!(Boolean) getSession("flag", 1))) {
			createShortCut(); // 创建快捷方式
		}
		
		
		usernameText = (AutoCompleteTextView) findViewById(R.id.auto_username);
		passwordText = (EditText) findViewById(R.id.password);
		loginbutton = (Button) findViewById(R.id.loginbutton);
		loginbutton.setOnClickListener(mLoginButtonListener);
		String name = getSession("NAME");
		String password = "";
		usernameText.setText(name);
		passwordText.setText(password);

		// With no stored name the username field keeps focus; otherwise the soft keyboard starts
		// hidden so the user can type the password directly.
		if ("".equals(name)) {
			usernameText.setFocusable(true);
		} else {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		if (!getExtStorageState()) {
			toast(R.string.noexternalstorage);
		}
		addListener();
	}

	private void addListener() {
		findViewById(R.id.register_account).setOnClickListener(listener);
	}

	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.register_account:
				showWebView = true;
				final WebView webView = (WebView) findViewById(R.id.webView);
				showView(findViewById(R.id.webViewLayout));
				webView.requestFocus();
				WebSettings mWebSettings = webView.getSettings();
				mWebSettings.setJavaScriptEnabled(true);
				mWebSettings.setAllowFileAccess(true);
				mWebSettings.setBuiltInZoomControls(false);
				mWebSettings.setDomStorageEnabled(false);
				mWebSettings.setGeolocationEnabled(false);
				mWebSettings.setSupportMultipleWindows(false);

				// 支持Zoom
				// 按密度算出的缩放大小未被使用，默认缩放固定为 FAR
				ZoomDensity zd = WebSettings.ZoomDensity.MEDIUM;
				int density = getResources().getDisplayMetrics().densityDpi;
				switch (density) {
				case DisplayMetrics.DENSITY_LOW:
					zd = WebSettings.ZoomDensity.CLOSE; // 浏览器缩放大小为：缩小
					break;
				case DisplayMetrics.DENSITY_MEDIUM:
					zd = WebSettings.ZoomDensity.MEDIUM; // 中等
					break;
				case DisplayMetrics.DENSITY_HIGH:
					zd = WebSettings.ZoomDensity.FAR; // 浏览器缩放大小为：放大
				}
				mWebSettings.setDefaultZoom(ZoomDensity.FAR);
				mWebSettings.setSupportZoom(true);
				mWebSettings.setBuiltInZoomControls(true);

				// Returning true stops the WebView from loading links tapped inside the page, so
				// it stays on the loaded page.
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						return true;
					}
				});

				webView.loadUrl("http://www.syncdisk.example/file/request.do");
				break;
			default:
				break;
			}
		}
	};

	private OnClickListener mLoginButtonListener = new OnClickListener() {
		public void onClick(View v) {
			hideSoftInput();
			progressDialog = DialogHelper.getProgressBar(AuthActivity.this);
			UserInfo.username = usernameText.getText().toString();
			UserInfo.setPasswd(passwordText.getText().toString());
			// The loading flag keeps a second click from starting another login thread while one
			// runs; the failure and exception paths clear it.
			if (!loading) {
				loading = true;
				// If either check fails, the network is tested again so that only an offline
				// device shows the disconnect toast.
				if (detectNetworkStatus() && verifyUserRegularExpressions()) {
					new Thread() {
						public void run() {
							Message msg = new Message();
							msg.what = -2;
							Bundle data = new Bundle();
							try {
								Map<String, String> params = new HashMap<String, String>();
								params.put("isCipher", "false");
								params.put("password",
										Tools.u8encode(UserInfo.getPasswd()));
								params.put("email",
										Tools.u8encode(UserInfo.username));
								String url = new StringBuilder(
										getString(R.string.api_verify_domain))
										.append(getString(R.string.api_authenticate))
										.toString();
								// The endpoint is two string resources joined, domain first.
								String callback = doPost(url, params);
								
								// analysisData throws JSONException when "success" is false, so a
								// rejected login and a malformed reply both report login_failure.
								analysisData(callback);
								return;
							} catch (JiekException e) {
								data.putString("MSG",
										getString(R.string.login_failure));
							} catch (JSONException e) {
								data.putString("MSG",
										getString(R.string.login_failure));
							} catch (Exception e) {
								// Any other exception counts as a network failure, which the
								// handler may turn into an offline login.
								e.printStackTrace();
								data.putString("MSG",
										getString(R.string.network_disconnect));
							}
							msg.setData(data);
							handler.sendMessage(msg);
							loading = false;
						}
					}.start();
				} else {
					if (!detectNetworkStatus()) {
						toast(R.string.network_disconnect);
					}
					loginbutton.setClickable(true);
					loading = false;
				}
			}
		}
	};

	protected boolean verifyUserRegularExpressions() {
		boolean isPass = false;
		loginbutton.setClickable(false);
		Pattern pattern = Pattern
				.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
		Matcher matcher = pattern.matcher(UserInfo.username);
		if (!matcher.matches()) {
			if (UserInfo.username.length() == 0) {
				toast(R.string.username_isnull);
			} else {
				toast(R.string.username_error);
			}
			usernameText.requestFocus();
			loginbutton.setClickable(true);
		} else if (UserInfo.getPasswd().length() == 0) {
			toast(R.string.password_isnull);
			passwordText.requestFocus();
			loginbutton.setClickable(true);
		} else {
			isPass = true;
		}
		return isPass;
	}

	/**
	 * Throws JSONException when the reply has no "success" or "return" key, or when "success" is
	 * false.
	 */
	private void analysisData(String callback) throws JSONException {
		JSONObject docJson = new JSONObject(callback);
		boolean success = docJson.getBoolean("success");
		if (!success) {
			throw new JSONException("");
		}
		loginResults = (JSONObject) docJson.get("return");
		// Logging in as a different user resets user_space to the default text.
		if (!UserInfo.username.equals(getSession("NAME"))) {
			setSession("user_space", getString(R.string.default_text));
		}
		setSession("NAME", UserInfo.username);
		setSession("PASSWORD", UserInfo.getPasswd());
		JSONObject rValue = docJson.getJSONObject("return");
		boolean is_admin = rValue.getBoolean("is_admin");
		// is_admin goes to the "JiekSP" preferences, not the session.
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"JiekSP", MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putBoolean("is_admin", is_admin).commit();

		// The session was just written from UserInfo, so the check inside verified_success passes
		// on this path.
		verified_success();
	}

	/**
	 * Proceeds only when the in-memory credentials equal the stored ones; otherwise it does
	 * nothing.
	 */
	private void verified_success() {
		if (UserInfo.username.equals(getSession("NAME"))
				&& UserInfo.getPasswd().equals(getSession("PASSWORD"))) {
			loginLog();
			Intent myIntent = new Intent(AuthActivity.this,
					HallTabActivity.class);
			// Starts the hall and clears the tracked activities; this screen finishes after that.
			myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(myIntent);
			ActivityManager.removeAll();
			finish();
		}
	}

	/**
	 * Posts H_INSTALLSHAREDCUT about a second later. The handler shows the prompt, and confirming
	 * it runs confirmJAlert. If the thread is interrupted, no prompt is shown.
	 */
	private void createShortCut() {
		new Thread() {
			public void run() {
				try {
					sleep(1000);
					handler.sendEmptyMessage(IConfig.H_INSTALLSHAREDCUT); // 发消息
				} catch (InterruptedException e) {
				}
			}
		}.start();
	}

	@Override
	protected void confirmJAlert() {
		super.confirmJAlert();
		setSession("flag", true);
		sendCreateShortCut();
	}

	protected void delShortcut() {
		Intent shortcutintent = new Intent(
				"com.android.launcher.action.UNINSTALL_SHORTCUT");
		// 获得icon的名字
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				getString(R.string.app_name));
		// 设定点击至启动当前的Activity
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// The component name is this activity's class, relative to the package, so it matches the
		// shortcut that launches this screen.
		intent.setComponent(new ComponentName(getPackageName(), "."
				+ this.getLocalClassName()));
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		// 发送广播
		sendBroadcast(shortcutintent);
	}

	/**
	 * Acts only on the first key-down of Back. If the WebView is showing, Back hides it and
	 * consumes the event. Otherwise Back clears all tracked activities and finishes, and the event
	 * still reaches super.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			if (showWebView) {
				hideView(findViewById(R.id.webViewLayout));
				showWebView = false;
				return true;
			} else {
				ActivityManager.removeAll();
				finish();
			}
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * 该适配器用作自动填充自动填充文本框
	 */
	private class SuggestAdapter extends ArrayAdapter<String> implements
			Filterable {
		public SuggestAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		private SuggestFilter filter;

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			convertView = super.getView(position, convertView, parent);
			return convertView;
		}

		/**
		 * One filter is created on first use and reused after that.
		 */
		@Override
		public Filter getFilter() {
			if (filter == null) {
				filter = new SuggestFilter();
			}
			return filter;
		}

		/**
		 * 该内部类给出具体如何过滤数据列表的实现
		 */
		private class SuggestFilter extends Filter {
			@Override
			protected FilterResults performFiltering(final CharSequence source) {
				FilterResults filterResults = new FilterResults();
				if (source != null && source.length() != 0) {
					ArrayList<String> values = new ArrayList<String>();
					if (suggestArray.length == 0) {
						suggestArray = getResources().getStringArray(
								R.array.emailaddresssuffix);
					}
					String sourceString = source.toString();
					if (!sourceString.contains("@")) {
						// The trim comes after the "@" test, so surrounding spaces are dropped
						// only from the name used to build suggestions.
						sourceString = sourceString.trim();
						for (String sugSuffix : suggestArray) {
							values.add(new StringBuilder(sourceString)
									.append("@").append(sugSuffix).toString());
						}
						lastUsernameStr = sourceString;
					}
					filterResults.values = values;
					filterResults.count = values.size();
				} else {
					ArrayList<String> list = new ArrayList<String>();
					filterResults.values = list;
					filterResults.count = list.size();
				}
				return filterResults;
			}

			@Override
			protected void publishResults(final CharSequence constraint,
					final FilterResults results) {
				// Runs on the UI thread and replaces the adapter's contents with the new list.
				clear();
				if (results.count > 0) {
					for (final String un : (ArrayList<String>) results.values) {
						add(un);
					}
					notifyDataSetChanged();
				} else {
					// With no results the list is invalidated, which hides the dropdown rather
					// than showing it empty.
					notifyDataSetInvalidated();
				}
			}
		}
	}
}
