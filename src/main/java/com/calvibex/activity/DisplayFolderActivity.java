/*
 * Shows one remote folder as a pull-to-refresh list, using inherited state: a stack of visited
 * folder names, the current items, a cache and a loading flag. onCreate pushes the folder named in
 * the intent extra. It then either clears the cache and fetches, or shows the current folder and
 * fetches only when it has no items. refreshViews updates the label, title and empty view. Back
 * presses pop the stack and finish only at the last level.
 */
package com.calvibex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvibex.e.ActivityState;
import com.calvibex.model.RemoteItem;
import com.calvibex.widget.PullToRefreshListView;

import java.util.ArrayList;

public class DisplayFolderActivity extends CalvibexBaseActivity {

	/**
	 * Static, so the last opened folder name outlives any single instance of this activity.
	 */
	private static String folderName = "";

	@Override
	protected final void refreshViews() {
		((TextView) findViewById(R.id.childfolder_textview))
				.setText(currentPath());
		setTitle(currentPath());
		// A null list and an empty list both show the empty layout.
		if (items == null || items.size() == 0) {
			findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.empty_layout).setVisibility(View.GONE);
		}
		updateButtons();
	}

	@Override
	protected final void reloadFolder() {
		// Ignored while a load is running, so the stack is not pushed twice.
		if (loading)
			return;
		isRefreshing = false;
		findViewById(R.id.empty_layout).setVisibility(View.GONE);
		folderStack.add(navigator.getName());
		fetchItems();
		setButtonEnabled((Button) findViewById(R.id.download_btn), false);
	}

	@Override
	protected final void resetAndFinish() {
		// Clearing the stack and cache means the next launch starts with no history or stale
		// items.
		folderStack = new ArrayList();
		cache.clear();
		activityTracker.release();
		ActivityState.currentActivity = "";
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected final void startLoadTask() {
		findViewById(R.id.empty_layout).setVisibility(View.GONE);
		showLoading();
		loadTask().execute(new String[] { currentPath() });
	}

	@Override
	protected final void startActivityForFolder(Class cls) {
		Intent intent = new Intent(this, cls);
		intent.putExtra("extra_key", currentPath());
		startActivityForResult(intent, 1);
	}

	// The back key walks up the folder stack before leaving the activity.
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			// The back press is still consumed here, so it does nothing at all while loading.
			if (!loading) {
				if (inSelection) {
					closeSelection();
				} else if (folderStack.size() > 1) {
					isRefreshing = false;
					// Pops one level, for example [root, a, b] becomes [root, a], then that folder
					// is shown.
					folderStack.remove(-1 + folderStack.size());
					showCurrentFolder();
				} else {
					resetAndFinish();
				}
			}
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.displayfolder);
		instance = this;
		activityTracker.register(this);
		initViews();
		folderName = getIntent().getExtras().getString("extra_key");
		((TextView) findViewById(R.id.childfolder_textview))
				.setText(folderName);
		setTitle(folderName);
		listView = (PullToRefreshListView) findViewById(R.id.childfolder_listview);
		registerForContextMenu(listView);
		logDebug(new StringBuilder(String.valueOf((getClass().getSimpleName())))
				.append(" >> intent_extra_key : ")
				.append(folderName)
				.append("   >> beforeDirList.size: ")
				.append(folderStack.size()).toString());
		folderStack.add(folderName);
		setupListeners();
		// When the force option is set, cached items are discarded and reloaded.
		if ((Boolean) getOption("force", 1)) {
			clearCache();
			fetchItems();
		} else {
			showCurrentFolder();
			if (items.size() == 0)
				fetchItems();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		// selectedIndex must already point into items, or the lookup fails.
		RemoteItem remoteItem = (RemoteItem) items.get(selectedIndex);
		String title = remoteItem.getName();
		menu.clearHeader();
		menu.clear();
		if (remoteItem.isFolder()) {
			getMenuInflater().inflate(R.menu.contextmenu_remotefolder, menu);
			menu.setHeaderTitle(title);
		} else {
			getMenuInflater().inflate(R.menu.contextmenu_remotefile, menu);
			menu.setHeaderTitle(title);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.optionsmenu, menu);
		// Returning false means Android does not display the inflated options menu.
		return false;
	}
}
