/*
 * Runs the remote folder browser screen. onCreate restores the login and sort settings from the
 * session and sets up the pull-to-refresh list and its context menu. It then either reloads from
 * the server, when the session value "force" is set, or shows the cached database list and reloads
 * only if that list is empty. refresh loads the folder at getAllPath in a background task, and
 * showTitle derives the back button and title from the depth of trackList. The title bar is shown
 * on resume and hidden on pause.
 */
package com.calvibex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calvibex.model.FileFolder;
import com.calvibex.model.UserInfo;
import com.calvibex.util.Tools;
import com.calvibex.widget.PullToRefreshListView;

public class DisplayFileManagerActivity extends CalvibexBaseActivity {


	/** 标题栏上的图标 */
	protected ImageView titleBarIcon;

	/**
	 * The title bar view, toggled by onResume and onPause.
	 */
	private View title_ll;
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remotefolder);
		title_ll = findViewById(R.id.calvibex_title);
		viewLoading = (LinearLayout) findViewById(R.id.loading_layout);
		context = this;
		// The activity is registered here and again on every onResume.
		ActivityManager.add(this);//集中管理activity,便于退出
		bindMyService();
		titleBarIcon = (ImageView) findViewById(R.id.orderby_image);
		try {
			sortType = (Integer) getSession("author", 3);
		} catch (Exception e) {
			e.getStackTrace();
		}
		// The credentials are restored so that upload and listing requests carry the username,
		// password and cookie.
		UserInfo.username = getSession("NAME");
		UserInfo.putPwd(getSession("PASSWORD"));
		UserInfo.cookie = getSession("set-cookie");
		listView = (PullToRefreshListView) findViewById(R.id.remotefolder_listview);
		registerForContextMenu(listView);
		addBtnListener();
		addListViewListener();
		showTitleSortType();
		try {
			lastrefreshtime = (Long) getSession("last_refreshtime", 4);
			// Only stored values above this threshold show a "last updated" label; a missing or
			// unreadable value falls into the empty catch and is ignored.
			if(lastrefreshtime > 1471228928L){
				listView.setLastUpdated(new StringBuilder(getString(R.string.refresh_time)).append(" ").append(Tools.getDateFormat(lastrefreshtime)).toString());
			}
		} catch (Exception e) {
		}
		viewLoading.setVisibility(View.VISIBLE);
		// When forced, the database helper is initialised and the server is queried; otherwise
		// cached rows come first, and the server is queried only when the cache is empty.
		boolean force = (Boolean) getSession("force", 1);
		if(force){
			initDBHelper();
			handler_refresh();
		}else{
			showDbFileFolderList();
			if(fileFolderList.size() == 0){
				handler_refresh();
			}
		}
	}
	@Override
	protected void refresh() {
		// The empty placeholder is hidden before each load.
		findViewById(R.id.empty_layout).setVisibility(View.GONE);
		String path = getAllPath();
		getSleepTaskInstance().execute(path);
	}
	@Override
	protected void showTitle() {
		showChecked = false;
		// At depth 0 the title is the app name and there is no back button; at depth 1 the back
		// button shows the app name; deeper, for example with A, B, C, the back button shows "B"
		// and the title shows "C".
		switch (trackList.size()) {
		case 0:
			hideView(back_btn);
			hideView(titleBarIcon);
			titleView.setText(R.string.app_name);
			break;
		case 1:
			showView(back_btn);
			showView(titleBarIcon);
			back_btn.setText(R.string.app_name);
			titleView.setText(trackList.get(0).getName());
			break;

		default:
			showView(back_btn);
			showView(titleBarIcon);
			back_btn.setText(trackList.get(trackList.size() - 2).getName());
			titleView.setText(trackList.get(trackList.size() - 1).getName());
			break;
		}
		showNavi();
		showCheckBox();
		// Editing is hidden at the root.
		if(trackList.isEmpty()){
			hideView(file_edit);
		}
	}
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		// The menu depends on the item at curSel: folders and files inflate different menus, with
		// star and favourite labels flipped to match the item.
		final FileFolder ff = (FileFolder) customAdapter.getItem(curSel);
	    String itemName = ff.getName();
	    menu.clearHeader();
	    menu.clear();
	    if(ff.isDir()){
	    	getMenuInflater().inflate(R.menu.contextmenu_remotefolder,menu);
		    menu.setHeaderTitle(itemName);
		    if(ff.isStar()){
		    	menu.getItem(1).setTitle(R.string.star_cancel_filefolder);
		    }
		    // At the root, items 2 and 3 are hidden, and item 1 is also hidden when the path
		    // equals "root".
		    if(trackList.isEmpty()){
			    menu.getItem(2).setVisible(false);
			    menu.getItem(3).setVisible(false);
			    if(getAllPath().equals("root")){
			        menu.getItem(1).setVisible(false);
		        }
		    }
	    }else{
	    	getMenuInflater().inflate(R.menu.contextmenu_remotefile,menu);
		    menu.setHeaderTitle(itemName);
		    if(ff.isStar()){
		    	menu.getItem(3).setTitle(R.string.star_cancel_filefolder);
		    }
		    if(ff.isLocalFile()){
		    	menu.getItem(1).setTitle(R.string.remove_fav);
		    }
	    }

	}
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.home_menu, menu);
		// Returning false keeps the inflated menu from being displayed.
		return false;
	}

	@Override
	protected void jumpUploadIntent(final Class _class) {
		// The intent is built on the parent context and carries the current remote path under
		// "extra_key", with request code 1.
		final Intent myIntent = new Intent(getParent(), _class);
		String path = getAllPath();
		myIntent.putExtra("extra_key", path);
		startActivityForResult(myIntent, 1);

	}

	@Override
	protected void onResume() {
		super.onResume();
		showView(title_ll);
		ActivityManager.add(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		hideView(title_ll);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dialogs are closed when the screen stops.
		dismissDialog();
	}
	@Override
	protected void dismissDialog(){
		super.dismissDialog();
		cancelProgressdlg();
		// The download progress dialog is closed too, along with those closed by the superclass.
		if(downloadProDialog != null){
			downloadProDialog.dismiss();
		}
	}
}
