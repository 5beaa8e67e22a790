/*
 * Shows the current user's unfinished uploads, read from the local database as rows whose location
 * is 21, 22, 23 or 24, and tracks their progress live. The upload service posts messages to
 * uploadHandler; findCurFile matches each one to a row by remote path and name, and the handler
 * updates that row's progress and location and redraws the list. Tapping a file pauses or resumes
 * it through the service, and a check mode lets several rows be deleted. Each fillAdapter call
 * reloads fileFolderList, replaces customAdapter and clears the cached rows, so any row object
 * held from before a refill is stale. When nothing is pending, a summary of the last upload is
 * built from session values.
 */
package com.calvibex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvibex.adapter.CustomAdapter;
import com.calvibex.adapter.CustomerViewHolder;
import com.calvibex.constant.IConfig;
import com.calvibex.model.FileFolder;
import com.calvibex.model.UserInfo;
import com.calvibex.util.NameSortComparator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class UploadListActivity extends BaseJiekActivity {
	private ListView listView;

	private Button delete_btn, cancle_btn, back_btn;

	private TextView nvai_title;

	private CustomAdapter customAdapter;

	private CustomerViewHolder customerViewHolder;

	private View doingView;

	private FileFolder loadingFileAndFolder;

	private LinearLayout upload_to;

	private FileFolder curFileAndFolder;

	/**
	 * Position of the last long-pressed row, set together with curFileAndFolder.
	 */
	protected int curSel;

	/**
	 * Folder names entered by tapping directory rows. getAllPath joins them into a path, and the
	 * back key pops the last one.
	 */
	ArrayList<String> beforeDirList = new ArrayList<String>();

	/**
	 * Rows currently shown. getDBProcessFileList and getLocalFolderList both reassign this field,
	 * and findCurFile locks on the list object when it searches.
	 */
	protected ArrayList<FileFolder> fileFolderList;

	/**
	 * Receives upload events keyed by msg.what, reading "remote" and "filename" from the bundle.
	 * Messages whose row cannot be matched are ignored.
	 */
	public Handler uploadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String remotePath = (String) msg.getData().get("remote");
			String filename = (String) msg.getData().get("filename");

			FileFolder fileFolder;
			e(msg.what + " UploadListActivity : " + remotePath + " " + filename);
			fileFolder = findCurFile(remotePath, filename);
			if (null == fileFolder)
				return;

			switch (msg.what) {
			case IConfig.H_UPLOAD_EXCEPTION:
				Bundle bundle = msg.getData();
				String url = (String) bundle.get("url");
				e(" doing exception --> " + url + " >> " + bundle.get("MSG"));
				setSession("upload_miss", true);

				// A failed upload marks the row with location 24, which updateFileFolderTYPE
				// treats like 23, so tapping the row restarts it.
				fileFolder.setLocation(24);
				customAdapter.notifyDataSetChanged();
				break;
			case IConfig.H_UPLOADING:
			case IConfig.H_UPLOAD_DONE:

				// The default of -2 never equals a non-negative byte count, so a missing or
				// non-numeric "filesize" (Integer.valueOf throws NumberFormatException on null as
				// well) leaves the row at 22.
				int filesize = -2;
				try {
					filesize = Integer.valueOf((String) msg.getData().get("filesize"));
				} catch (NumberFormatException e1) {
				}
				int length = msg.arg1;

				fileFolder.setProgress(length);

				// For example, filesize "2048" with arg1 2048 sets location 1. That value is
				// outside the 21–24 query, so the row drops out on the next fillAdapter.
				if (length == filesize) {
					customAdapter.setShowLocalIcon(true);

					fileFolder.setLocation(1);
				} else {
					fileFolder.setLocation(22);
				}

				customAdapter.notifyDataSetChanged();

				if (msg.what == IConfig.H_UPLOAD_DONE) {
					for (FileFolder f : fileFolderList) {
						if (!f.isLocalFile()) {
							break;
						}
					}
					// On completion the whole list is reloaded from the database, and the upload
					// bar, if one is registered, shows its history arrow.
					fillAdapter();

					UploadbarActivity uba = ActivityManager.getUploadBarActivity();
					if (uba != null) {
						uba.showHistoryArrow();
					}
				}
				break;
			default:

				break;
			}
		}
	};

	int img_quality = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		ActivityManager.add(this);

		bindMyService();

		setContentView(R.layout.list_uploadfile);

		nvai_title = (TextView) findViewById(R.id.nvai_title);
		delete_btn = (Button) findViewById(R.id.remove_local_btn);
		cancle_btn = (Button) findViewById(R.id.cancle_btn);

		back_btn = (Button) findViewById(R.id.back_btn);
		upload_to = (LinearLayout) findViewById(R.id.upload_to);

		showListView();

		img_quality = (Integer) getSession("quality", 3);
	}

	/**
	 * Finds the row an upload message refers to. The cached loadingFileAndFolder is checked first,
	 * then the list is scanned. If nothing matches, the cached row is returned, and that is null
	 * right after a refill.
	 */
	protected synchronized FileFolder findCurFile(String remotePath, String filename) {
		// When img_quality is above 0, a leading "t_" is dropped before comparing, so "t_a.jpg"
		// matches the row named "a.jpg".
		if (img_quality > 0 && filename.indexOf("t_") == 0) {
			filename = filename.substring(2);
		}

		if (null != loadingFileAndFolder) {
			if (loadingFileAndFolder.getRemotefullpath().equals(remotePath) && loadingFileAndFolder.getName().equals(filename)) {
				i("   findCurFile 已定  " + loadingFileAndFolder);
				return loadingFileAndFolder;
			}
		}

		synchronized (fileFolderList) {
			for (int position = 0; position < fileFolderList.size(); position++) {
				FileFolder ff = fileFolderList.get(position);
				if (ff.getRemotefullpath().equals(remotePath) && ff.getName().equals(filename)) {

					// getChildAt returns null for a row that is off screen. Subtracting the first
					// visible position turns the list position into a child index.
					doingView = customAdapter.getView(position, listView.getChildAt(position - listView.getFirstVisiblePosition()), null);
					customerViewHolder = (CustomerViewHolder) doingView.getTag();
					// The progress bar maximum is the row size cast to int, so the byte counts in
					// later messages fill it proportionally.
					customerViewHolder.progress_bar.setMax((int) ff.getSize());

					// The match is cached so that later messages for the same upload skip the
					// scan.
					loadingFileAndFolder = ff;
					i("   findCurFile 列表找出 " + loadingFileAndFolder);
					return ff;
				}
			}
		}

		i("   findCurFile 已定  " + loadingFileAndFolder);
		return loadingFileAndFolder;
	}

	private void showListView() {
		listView = (ListView) findViewById(R.id.localFileListView);

		// Passing false here keeps the "upload done" title from being set when the screen first
		// opens.
		fillAdapter(false);
		addListener();
	}

	private void addListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long _id) {
				curFileAndFolder = (FileFolder) adapterView.getItemAtPosition(position);

				if (curFileAndFolder.isDir()) {
					// Entering a directory pushes its name and refills the list.
					beforeDirList.add(curFileAndFolder.getName());

					fillAdapter();
				} else if (showChecked) {

					if (view instanceof LinearLayout) {
						CheckBox cb = (CheckBox) view.findViewById(R.id.filefolder_checkBox);
						cb.setChecked(curFileAndFolder.switchChecked());

						// The delete button stays enabled only while at least one row is checked.
						buttonEnable(delete_btn, customAdapter.getCheckedItem().size() > 0);
					}
				} else if (curFileAndFolder.isCalvibexFile()) {
					toast("该文件上传完成：" + curFileAndFolder.getName());
				} else {
					updateFileFolderTYPE(curFileAndFolder);
					customAdapter.notifyDataSetChanged();
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
				curFileAndFolder = (FileFolder) adapterView.getItemAtPosition(position);

				curSel = position;
				// Returning false leaves the long press unconsumed, so a context menu can follow
				// and read curFileAndFolder.
				return false;
			}
		});

		delete_btn.setOnClickListener(bottomListener);
		((Button) findViewById(R.id.complete_btn)).setOnClickListener(bottomListener);
		cancle_btn.setOnClickListener(bottomListener);
		back_btn.setOnClickListener(bottomListener);
	}

	/************* bottomListener ***************/

	View.OnClickListener bottomListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v instanceof Button) {
				switch (v.getId()) {
				case R.id.remove_local_btn:
					deleteSelectedList();
					break;
				case R.id.complete_btn:
					switchingOperate();
					break;
				case R.id.cancle_btn:
					// After asking the service to cancel this user's uploads, the click handler
					// blocks for one second before reloading the list from the database.
					myService.cancle_uploadlist(UserInfo.username);

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					fillAdapter();
					break;
				case R.id.back_btn:
					ActivityManager.removeSelf();
					break;
				default:
					break;
				}
			} else if (v.getId() == R.id.upload_to) {
				// Opens the folder of the last upload in the file browser. The folder is passed as
				// a one-entry trackList, and the first tab is selected, or opened when no tab
				// activity is registered.
				ActivityManager.removeSelf();
				finish();

				List<FileFolder> tmpList = new ArrayList<FileFolder>();

				String path = getSession("last_uploadfolder");
				String name;
				// "/" gets a fixed display name. Otherwise the last split segment is used: "/a/b"
				// and "/a/b/" both give "b", because split drops trailing empty strings.
				if (path.equals("/")) {
					name = "我的文件";
				} else {
					String[] names = path.split("/");
					name = names[names.length - 1];
				}
				FileFolder fileFolder = new FileFolder();
				fileFolder.setName(name);
				fileFolder.setPath(path);
				tmpList.add(fileFolder);
				DisplayFileManagerActivity.trackList = tmpList;
				HallTabActivity.refreshTab1 = true;

				HallTabActivity hallTabActivity = ActivityManager.getHallTabActivity();
				if (hallTabActivity != null) {
					hallTabActivity.tabHost.setCurrentTab(0);

				} else {
					jumpIntent(HallTabActivity.class);
					ActivityManager.removeSelf();
				}
			}
		}
	};

	/**
	 * For each checked row, deletes the stored copy under the local directory if it exists. Names
	 * of rows that are not local files are collected into a TreeSet, which is sorted and free of
	 * duplicates, and handed to dbHelper in one update call. The list is then reloaded and check
	 * mode is left.
	 */
	protected void deleteSelectedList() {
		if (customAdapter != null) {
			Set<String> filenames = new TreeSet<String>();
			for (FileFolder fileFolder : customAdapter.getCheckedItem()) {
				fileFolder.setStorePath(getLocalDirectory());

				File file = fileFolder.getStoreFile();
				if (file.exists()) {
					file.delete();
				}
				if (!fileFolder.isLocalFile())
					filenames.add(fileFolder.getName());
			}
			dbHelper.update(99, filenames);
			HallTabActivity.refreshTab1 = true;
			fillAdapter();

			switchingOperate();
		}
	}

	private void fillAdapter() {
		fillAdapter(true);
	}

	/**
	 * Also called with true from handlers and menus, where an empty list shows the "upload done"
	 * title. The local fileFolderList shadows the field but refers to the same list, because
	 * getDBProcessFileList assigns the field and returns it.
	 */
	private synchronized void fillAdapter(boolean fromActivity) {
		ArrayList<FileFolder> fileFolderList = getDBProcessFileList();

		for (FileFolder f : fileFolderList) {
			// A single failed row is enough to set the upload_miss flag.
			if (f.isFailure()) {
				setSession("upload_miss", true);
				break;
			}
		}

		customAdapter = null;
		customAdapter = new CustomAdapter(UploadListActivity.this, fileFolderList, showChecked);
		customAdapter.setShowDownloadingProcess(true);
		listView.setAdapter(customAdapter);
		nvai_title.setText(R.string.uploadbar_his_btn);

		if (fileFolderList.size() > 0) {
			hideView(findViewById(R.id.empty_layout));
			// The "uploading" title appears only when the service is bound and reports an active
			// upload.
			if (null != myService && myService.isUploading()) {
				nvai_title.setText(R.string.uploading);
			}
			showView(cancle_btn);
			hideView(back_btn);
		} else {
			upload_to.setOnClickListener(bottomListener);
			showView(findViewById(R.id.empty_layout));

			hideView(cancle_btn);
			showView(back_btn);

			int count = ((Integer) getSession("last_uploadcount", 3)).intValue();
			// A stored count of 0 shows the never-uploaded text instead of the last-upload
			// summary.
			if (count == 0) {
				showView(findViewById(R.id.uploaded_layout));
				hideView(findViewById(R.id.has_record));

				hideView(findViewById(R.id.uploaded_title));
				((TextView) findViewById(R.id.uploaded_description)).setText(R.string.never_uploaded);
			} else {
				hideView(findViewById(R.id.uploaded_layout));
				showView(findViewById(R.id.has_record));

				if (fromActivity)
					nvai_title.setText(R.string.upload_done);

				long time = (Long) getSession("last_uploadtime", 4);
				SimpleDateFormat defaultSDF = new SimpleDateFormat("yyyy-MM-dd");
				((TextView) findViewById(R.id.upload_date)).setText(defaultSDF.format(time));
				((TextView) findViewById(R.id.upload_amount)).setText(count + " 个");

				String tmp = getSession("last_uploadfolder");

				if (!isEmpty(tmp) && tmp.split("/").length >= 0) {
					String[] t = tmp.split("/");
					if (t.length == 0) {
						tmp = getString(R.string.tab1);
					} else {
						// Index 0 is skipped because a leading "/" makes the first split element
						// empty. For "/photos/2020" the elements are "", "photos" and "2020", so
						// "2020" is shown. For "/" split returns an empty array, and the tab1
						// string is shown instead.
						for (int i = t.length - 1; i > 0; i--) {
							if (!isEmpty(t[i])) {
								tmp = t[i];
								break;
							}
						}
					}

					((TextView) findViewById(R.id.upload_folder)).setText(tmp);
				}
			}
		}

		buttonEnable(delete_btn, false);

		customAdapter.setShowLocalIcon(true);

		// The refill created new row objects, so both cached references are cleared and
		// findCurFile has to search the new list again.
		curFileAndFolder = null;
		loadingFileAndFolder = null;
	}

	private ArrayList<FileFolder> getDBProcessFileList() {
		initDBHelper();
		// Only rows with location 21–24 that belong to UserInfo.username are loaded.
		fileFolderList = dbHelper.query("filelist", "location in ( 21 , 22 , 23 , 24) and userkey = ? ", new String[] { UserInfo.username });

		Collections.sort(fileFolderList, new NameSortComparator());

		// 先去同名文件
		String tmpName = null;
		// The walk runs backward so that removals never shift indices that are still to be
		// visited. Only neighbouring entries are compared, so for names [a, b, b] the b at index 2
		// is kept, the b at index 1 is removed, and a is kept.
		for (int i = fileFolderList.size(); i > 0; i--) {
			FileFolder ff = fileFolderList.get(i - 1);

			if (null != tmpName && tmpName.equals(ff.getName())) {
				fileFolderList.remove(ff);
			} else {
				tmpName = ff.getName();
			}
		}

		return fileFolderList;
	}

	protected void updateFileFolderTYPE(FileFolder fileFolder) {
		// Locations 21 and 22 become 23 and call the service's pause method. Locations 23 and 24
		// become 21 and call its restart method. Any other location returns without a redraw.
		switch (fileFolder.getLocation()) {
		case 21:
		case 22:
			fileFolder.setLocation(23);

			myService.pauseUploadTask(fileFolder);
			break;
		case 23:
		case 24:
			fileFolder.setLocation(21);

			myService.restartUploadTask(fileFolder);
			break;
		default:
			return;
		}

		customAdapter.notifyDataSetChanged();
	}

	private ArrayList<FileFolder> getLocalFolderList() {
		// The path is the local directory plus the entered folders. An empty beforeDirList gives
		// "/", and ["a", "b"] gives "/a/b/".
		String path = getLocalDirectory() + getAllPath();

		File fPath = new File(path);
		if (!fPath.exists()) {
			fPath.mkdirs();
		}

		fileFolderList = new ArrayList<FileFolder>();

		if (fPath.isDirectory()) {
			FileFolder fileFolder;
			int i = 0;
			// Only plain files are listed, numbered from 0, with their full length. A missing
			// directory is created first.
			for (File f : fPath.listFiles()) {
				if (!f.isDirectory()) {
					fileFolder = new FileFolder(i++, f.lastModified(), f.isDirectory(), f.getName(), f.length(), 1, "", 0, null);

					fileFolderList.add(fileFolder);
				}
			}
		}

		return fileFolderList;
	}

	/**
	 * Builds the path in the order the folders were entered, always starting and ending with "/".
	 */
	private String getAllPath() {
		String tmpPath = "/";

		if (beforeDirList.size() > 0) {
			for (int i = 0; i < beforeDirList.size(); i++) {
				tmpPath = tmpPath + beforeDirList.get(i) + "/";
			}

			return tmpPath;
		}
		return tmpPath;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.clearHeader();
		menu.clear();

		MenuInflater inflater = getMenuInflater();

		// Directory rows get an empty menu. File rows get the local-file menu, titled with the
		// file name.
		if (!curFileAndFolder.isDir()) {
			inflater.inflate(R.menu.contextmenu_localfile, menu);

			menu.setHeaderTitle(curFileAndFolder.getName());
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// A list refresh while the menu was open, as when an upload ends, has cleared the row.
		if (curFileAndFolder == null)
			return true;
		switch (item.getItemId()) {
		case R.id.openfile:
			openLocalFile(curFileAndFolder);
			break;
		case R.id.sharefile:
			toast(R.string.share_filefolder);
			break;
		case R.id.deletefile:
			// The store path is set before removeStoreFile so that the file resolves under the
			// current local directory.
			curFileAndFolder.setStorePath(getLocalDirectory());
			dbHelper.update(0, curFileAndFolder.getRemotefullpath(), curFileAndFolder.getName());
			curFileAndFolder.removeStoreFile();
			HallTabActivity.refreshTab1 = true;
			fillAdapter();
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	public boolean onCreateOptionsMenu_(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.localmenu, menu);

		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.manage:
			switchingOperate();
			break;
		case R.id.refresh:
			fillAdapter();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	private void switchingOperate() {
		LinearLayout operate_linearLayout = (LinearLayout) findViewById(R.id.operate_linearLayout);

		// Toggles the inherited showChecked flag and shows or hides the operation bar to match.
		if (showChecked) {
			showChecked = false;
			operate_linearLayout.setVisibility(View.GONE);
		} else {
			showChecked = true;
			operate_linearLayout.setVisibility(View.VISIBLE);
		}

		if (null != customAdapter) {
			customAdapter.setShowChecked(showChecked);

			// Every check is cleared whenever the mode changes, so rows enter check mode
			// unchecked.
			for (FileFolder fileFolder : customAdapter.getCheckedItem()) {
				fileFolder.setChecked(false);
			}

			buttonEnable(delete_btn, false);
			customAdapter.notifyDataSetChanged();
		} else {
			// A null adapter means the list was never filled, and only a toast is shown.
			toast(R.string.emptyfolder);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case RESULT_OK:// 正常情况
			// On RESULT_OK the activity re-registers with ActivityManager. Request code 1 also
			// reloads the list.
			ActivityManager.add(this);

			if (requestCode == 1) {
				fillAdapter();
			}
			break;
		case RESULT_CANCELED:
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first press of the back key acts. It leaves one entered folder, or when none is
		// left it deregisters and finishes the activity, and the event still goes on to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
			if (beforeDirList.size() >= 1) {
				beforeDirList.remove(beforeDirList.size() - 1);
				fillAdapter();
				return true;
			} else {
				ActivityManager.removeSelf();
				ActivityManager.remove(this.getClass().getSimpleName());
				finish();
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean doComplete() {
		boolean result = false;
		if (showChecked) {
			switchingOperate();
			result = true;
		}
		return result;
	}
}
