/*
 * Reuses the file-manager screen to browse inside a folder picked from search results and received
 * as the "ff" extra. It clears trackList before the parent's onCreate so browsing starts at that
 * folder, and getAllPath resolves paths from the top of trackList or, when it is empty, from the
 * picked folder itself. Both the back key and finish restore trackList from trackListBeforeJump.
 * Sorting puts a type-1 placeholder ahead of the sorted entries, and the title bar shows the
 * previous level's name on the back button.
 */
package com.calvibex.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.calvibex.adapter.CustomAdapter;
import com.calvibex.model.FileFolder;
import com.calvibex.util.NameSortComparator;
import com.calvibex.util.TimeSortComparator;
import com.calvibex.util.TypeSortComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchFolderActivity extends DisplayFileManagerActivity {
	private FileFolder intentExtraItem;

	public void onCreate(Bundle savedInstanceState) {
		trackList.clear();
		intentExtraItem = (FileFolder) getIntent().getSerializableExtra("ff");
		// As in tab 1, the folder opened to get here is the current one (batch download reads it).
		curFileAndFolder = intentExtraItem;
		// The parent's onCreate runs last, so it already sees the cleared trackList and the
		// current folder.
		super.onCreate(savedInstanceState);
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			screenOffFlag = false;
			// While loading, or when doComplete takes the key, the back press is consumed and
			// trackList is left unchanged.
			if (loading || doComplete()) {
				return flag;
			}
			trackList.clear();
			trackList.addAll(trackListBeforeJump);
		}
		flag = super.dispatchKeyEvent(event);
		return flag;
	}

	/**
	 * Left by the title button at the top level (the listener finishes it), tab 1's folder stack
	 * comes back as it does on the back key.
	 */
	@Override
	public void finish() {
		trackList.clear();
		trackList.addAll(trackListBeforeJump);
		super.finish();
	}

	@Override
	protected String getAllPath() {
		// For example, an empty trackList gives the picked folder's path, and a trackList holding
		// A then B gives B's path.
		int length = trackList.size();
		String path;
		if (length == 0) {
			path = intentExtraItem.getPath();
		} else {
			path = trackList.get(length - 1).getPath();
		}
		return path;
	}

	protected void sortArrayList() {
		showTitleBarIcon();
		List<FileFolder> tempList = new ArrayList<FileFolder>();
		// The placeholder sits at adapter position 0, so the real entries start at position 1.
		// Sort type 2 sorts by time, 3 by name, and any other value by type.
		FileFolder itemSearch = new FileFolder();
		itemSearch.setType(1);
		tempList.add(itemSearch);

		switch (sortType) {
		case 2:
			Collections.sort(fileFolderList, new TimeSortComparator());
			break;
		case 3:
			Collections.sort(fileFolderList, new NameSortComparator());
			break;
		default:
			Collections.sort(fileFolderList, new TypeSortComparator());
		}
		tempList.addAll(fileFolderList);
		customAdapter = new CustomAdapter(tempList);
		customAdapter.setShowChecked(showChecked);
		customAdapter.setCheckBoxListener(checkboxListener);
	}

	protected void showTitle() {
		showChecked = false;
		back_btn.setVisibility(View.VISIBLE);
		titleBarIcon.setVisibility(View.VISIBLE);
		int size = trackList.size();
		// For example, trackList [A] puts the picked folder's name on the back button and A in the
		// title; [A, B] gives A and B.
		switch (size) {
		case 0:
			back_btn.setText("搜索");
			titleView.setText(intentExtraItem.getName());
			break;
		case 1:
			back_btn.setText(intentExtraItem.getName());
			titleView.setText(trackList.get(0).getName());
			break;
		default:
			back_btn.setText((trackList.get(size - 2)).getName());
			titleView.setText(trackList.get(size - 1).getName());
		}

		showNavi();
		showCheckBox();
	}
}
