/*
 * Searches remote files by keyword and lists the results, opening folders in SearchFolderActivity
 * and files through the inherited openFile. The keyboard's search action runs doSearch, which
 * checks the input, shows the loading view and starts a thread for searchFile. That thread posts
 * the request, parses the JSON reply into fileFolderList and sends message 2, so
 * handlerDoSomething rebuilds the adapter through the inherited handler. The back button and the
 * back key both disconnect, remove this activity from ActivityManager and finish it.
 */
package com.calvibex.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvibex.activity.exception.JiekException;
import com.calvibex.adapter.CustomAdapter;
import com.calvibex.model.FileFolder;
import com.calvibex.model.parse.SearchBean_parse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SearchFileActivity extends CalvibexBaseActivity {

	private ListView listView;
	private EditText searchInput;
	private Button backBtn;
	private View noresult_view;

	/**
	 * Only the back button is handled; clicks from any other view are ignored.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_btn:
				disConnecting();
				ActivityManager.removeSelf();
				finish();
				break;
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		ActivityManager.add(this);
		setContentView(R.layout.search);
		bindMyService();
		addBtnListener();
		addListViewListener();
	}

	protected void addBtnListener() {
		viewLoading = (LinearLayout) findViewById(R.id.loading_layout);
		searchInput = (EditText) findViewById(R.id.search_et);
		backBtn = (Button) findViewById(R.id.back_btn);
		noresult_view = findViewById(R.id.noresult_ll);
		listView = (ListView) findViewById(R.id.search_listview);
		registerForContextMenu(listView);
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchInput.clearFocus();
					doSearch();
				}
				// Returning false leaves the editor's own handling of the action in place after
				// the search starts.
				return false;
			}
		});
		backBtn.setOnClickListener(listener);
	}

	protected void addListViewListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long _id) {
				// While isRefresh is set, a click only shows a loading toast and opens nothing.
				if (isRefresh) {
					toast(R.string.loading);
				} else {
					if (customAdapter != null) {
						if (fileFolderList.size() >= position) {
							curSel = position;
							// The item comes from the adapter at the clicked position; a directory
							// opens the folder screen and anything else goes to openFile.
							curFileAndFolder = (FileFolder) adapterView.getItemAtPosition(position);
							if (curFileAndFolder.isDir()) {
								openFolder();
							} else {
								openFile();
							}
						}
					}

				}

			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long _id) {
				// Returning true marks the long press as handled, so the context menu registered
				// for the list is not opened.
				return true;
			}
		});
	}

	protected void openFolder() {
		Bundle args = new Bundle();
		// The "ff" key matches the extra that SearchFolderActivity reads in its onCreate.
		args.putSerializable("ff", curFileAndFolder);
		jumpIntent(SearchFolderActivity.class, args);
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			// Cleanup runs before the event is still passed on to the default dispatch below.
			disConnecting();
			ActivityManager.removeSelf();
			finish();
		}
		return super.dispatchKeyEvent(event);
	}

	private void doSearch() {
		String key = searchInput.getText().toString();
		// An empty keyword only shows a toast, and no request is sent.
		if (isEmpty(key)) {
			toast("请输入搜索关键词");
		} else {
			hideSoftInput();
			isFirstLoading = true;
			viewLoading.setVisibility(android.view.View.VISIBLE);
			Thread t = new Thread(new Runnable() {
				public void run() {
					searchFile();
				}
			});
			t.start();
		}
	}

	protected void searchFile() {
		// The keyword is read again on the background thread, when the request is built.
		String key = searchInput.getText().toString();
		String httpurl = getString(R.string.api_domain) + getString(R.string.api_searchfile);
		Map<String, String> params = new ConcurrentHashMap<String, String>();
		// The request uses fixed values for "p" and "s" and asks for results ordered by score,
		// descending; the keyword goes in UTF-8 encoded as "query".
		params.put("p", "0");
		params.put("s", "0");
		params.put("orderby", "score");
		params.put("ordertype", "desc");
		try {
			disConnecting();
			params.put("query", u8encode(key));
			String json = doPost(httpurl, params);
			fileFolderList = new SearchBean_parse(json).getList();
		} catch (JiekException e) {
			e.printStackTrace();
			fileFolderList = new ArrayList<FileFolder>();
		} catch (IOException e) {
			e.printStackTrace();
			fileFolderList = new ArrayList<FileFolder>();
		}
		// Sent even when the request fails, so the loading view is always hidden; fileFolderList
		// is then empty, not the previous search's results.
		Message msg = new Message();
		msg.what = 2;
		handler.sendMessage(msg);
	}

	protected void handlerDoSomething(Message msg) {
		switch (msg.what) {
		case 2:
			// With results, the list is shown and the no-result view hidden; with none, the
			// no-result view is shown. In both cases the adapter is rebuilt from fileFolderList
			// and the loading view is hidden last.
			if (fileFolderList != null && fileFolderList.size() > 0) {
				showView(listView);
				hideView(noresult_view);
			} else {
				showView(noresult_view);
			}
			customAdapter = new CustomAdapter(fileFolderList);
			listView.setAdapter(customAdapter);
			viewLoading.setVisibility(android.view.View.GONE);
			break;
		}
	}
}
