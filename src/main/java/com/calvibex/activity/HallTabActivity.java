/*
 * Hosts four tabs, each running a child activity inside this ActivityGroup through its
 * LocalActivityManager, and stores the selected tab's name in shared preferences so the next
 * launch can reopen it. onCreate builds every tab through createTab, which pairs an index with an
 * activity class, an intent carrying the index as the "ID" extra, and a custom indicator from
 * getTab. The tab-change listener records the tab, registers the tab's child activity with
 * ActivityManager and lets tabs 1, 2 and 4 refresh their content. A back key press goes first to
 * ActivityManager.doComplete; if that does not take it, tab 1 asks before quitting and the other
 * tabs return to tab 1.
 */
package com.calvibex.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.calvibex.persistent.SharePersistent;

@SuppressWarnings("deprecation")
public class HallTabActivity extends ActivityGroup implements AbsListView.OnScrollListener {
	public TabHost tabHost;
	/**
	 * Checked and cleared when tab 1 is selected: when true, tab 1's activity is refreshed once
	 * through handler_refresh.
	 */
	public static boolean refreshTab1 = false;
	public TabWidget tabs;
	public boolean loading = false;
	public Resources res;
	public Intent intent;
	public TabHost.TabSpec spec;
	/**
	 * Name of the tab last reported by the change listener; stays null until the listener has
	 * fired, which the back key handling treats like tab 1.
	 */
	public String selectTab;
	public LocalActivityManager localActivityManager;
	private SharePersistent spInstance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maintab);
		ActivityManager.add(this);
		res = getResources();
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabs = (TabWidget) findViewById(android.R.id.tabs);
		localActivityManager = getLocalActivityManager();
		tabHost.setup(localActivityManager);
		createTab(1);
		createTab(2);
		createTab(3);
		createTab(4);

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				selectTab = tabId;
				setSession("tabspec", selectTab);
				if (selectTab.equals(getString(R.string.tab1))) // 我的存储
				{
					// The casts below depend on getCurrent returning the child activity that was
					// just added here.
					ActivityManager.add(localActivityManager
							.getActivity(getString(R.string.tab1)));
					if (refreshTab1) {
						DisplayFileManagerActivity dfmc = (DisplayFileManagerActivity) ActivityManager
								.getCurrent();
						dfmc.handler_refresh();
						refreshTab1 = false;
					}
				}

				else if (selectTab.equals(getString(R.string.tab2))) // 本地资源
				{
					ActivityManager.add(localActivityManager
							.getActivity(getString(R.string.tab2)));
					if (ActivityManager.getCurrent() instanceof LocalFileActivity) {
						((LocalFileActivity) ActivityManager.getCurrent())
								.fillAdapter();
					}
				} else if (selectTab.equals(getString(R.string.tab3))) // 资源上传
				{
				} else if (selectTab.equals(getString(R.string.tab4))) // 设置
				{
					ActivityManager.add(localActivityManager
							.getActivity(getString(R.string.tab4)));
					SettingActivity sa = (SettingActivity) ActivityManager
							.getCurrent();
					sa.doResearch();
					sa.handler.sendEmptyMessage(2);
				}
			}
		});
		// Only tabs 2 and 4 are restored from the saved name; a saved tab 3 or tab 1 name, or no
		// value, opens index 0. For example, a saved tab 4 name gives tabid 3.
		int tabid = 0;
		String tmp = getSession("tabspec");
		if (tmp != null) {
			if (tmp.equals(getString(R.string.tab2))) {
				tabid = 1;
			} else if (tmp.equals(getString(R.string.tab4))) {
				tabid = 3;
			}
		}
		tabHost.setCurrentTab(tabid);
	}

	/**
	 * Index 1 to 4 chooses the child activity class; the tab name serves as both the tab's tag and
	 * its label, and it is the string the listener and the restore step compare against.
	 */
	private void createTab(int index) {
		String tab_name = "";
		@SuppressWarnings("rawtypes")
		Class orgClass = null;
		switch (index) {
		case 1:
			orgClass = DisplayFileManagerActivity.class;
			tab_name = getString(R.string.tab1);
			break;
		case 2:
			orgClass = LocalFileActivity.class;
			tab_name = getString(R.string.tab2);
			break;
		case 3:
			orgClass = UploadbarActivity.class;
			tab_name = getString(R.string.tab3);
			break;
		case 4:
			orgClass = SettingActivity.class;
			tab_name = getString(R.string.tab4);
			break;
		}
		// The intent and spec fields are overwritten on every call, so after onCreate they hold
		// tab 4's values.
		intent = getTabIntent(index, new Intent(this, orgClass));
		spec = tabHost.newTabSpec(tab_name).setContent(intent);
		spec.setIndicator(getTab(tab_name, index));
		tabHost.addTab(spec);
	}

	/**
	 * 为TabHost控件设置自定义View
	 */
	private LinearLayout getTab(String tabName, int index) {
		// Inflates one indicator view per tab; the icon starts as tab 1's selector, so an index
		// outside 1 to 4 keeps it.
		LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.minitab, null);
		ImageView img = (ImageView) linearLayout.findViewById(R.id.tab_icon);
		img.setImageResource(R.drawable.tab1_selector);
		TextView textView = (TextView) linearLayout.findViewById(R.id.tab_text);
		textView.setText(tabName);
		switch (index) {
		case 1:
			img.setImageResource(R.drawable.tab1_selector);
			break;
		case 2:
			img.setImageResource(R.drawable.tab2_selector);
			break;
		case 3:
			img.setImageResource(R.drawable.tab3_selector);
			break;
		case 4:
			img.setImageResource(R.drawable.tab4_selector);
			break;
		}
		return linearLayout;
	}

	/**
	 * Adds the tab index as the "ID" extra to the given intent and returns that same intent.
	 */
	private Intent getTabIntent(int index, Intent intent) {
		Bundle bundle = new Bundle();
		bundle.putInt("ID", index);
		return intent.putExtras(bundle);
	}

	/**
	 * A null value is stored as an empty string; the preferences helper is created on the first
	 * call of either this or getSession and reused afterwards.
	 */
	protected void setSession(String key, Object value) {
		if (value == null) {
			value = "";
		}
		if (spInstance == null) {
			spInstance = SharePersistent.getInstance(HallTabActivity.this,
					getString(R.string.sharedpreferences_filename));
		}
		spInstance.savePreference(HallTabActivity.this, key, value);
	}

	protected String getSession(String key) {
		if (spInstance == null) {
			spInstance = SharePersistent.getInstance(HallTabActivity.this,
					getString(R.string.sharedpreferences_filename));
		}
		// The stored value is returned in its string form.
		return spInstance.getPerference(key, 5)
				.toString();
	}

	/**
	 * Handles only the first key-down of the back key; every other event goes to the default
	 * dispatch. Returning true consumes the key.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			// doComplete gets the first chance; when it returns true the key is consumed and no
			// dialog appears.
			if (!ActivityManager.doComplete())
				if (selectTab == null || selectTab.equals(getString(R.string.tab1))) {
					new AlertDialog.Builder(this).setTitle(R.string.prompt_title)
							.setMessage(R.string.quit_prompt)
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								// On confirm, a tab 1 file manager has loading stopped and its
								// service unbound, then the UI thread pauses 500 ms before every
								// tracked activity is removed and this group finishes.
								public void onClick(DialogInterface dialog, int whichButton) {
									Activity activity = ActivityManager.getCurrent();
									if (activity instanceof DisplayFileManagerActivity) {
										DisplayFileManagerActivity dfa = (DisplayFileManagerActivity) activity;
										dfa.loading = false;
										dfa.unbindMyService();
										try {
											Thread.sleep(500);
										} catch (InterruptedException e) {
										}
									}
									ActivityManager.removeAll();
									System.gc();
									finish();
								}
							}).show();

				} else {
					// From tab 2, 3 or 4 the back key clears screenOffFlag and switches to tab 1
					// instead of quitting.
					BaseJiekActivity.screenOffFlag = false;
					tabHost.setCurrentTab(0);
				}

		} else
			flag = super.dispatchKeyEvent(event);
		return flag;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Showing sets the tab strip VISIBLE; hiding sets it GONE, so the tab's content also takes the
	 * space the strip used.
	 */
	public void showNavigation() {
		if (tabs != null) {
			showView(tabs);
		}
	}

	public void hideNavigation() {
		if (tabs != null) {
			hideView(tabs);
		}
	}

	private void showView(View view) {
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}

	private void hideView(View view) {
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}
}
