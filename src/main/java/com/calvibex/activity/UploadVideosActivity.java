/*
 * Lets the user pick local videos, grouped by parent folder, and either queue them for upload to
 * remotePath or pass them on to UploadToActivity to choose a destination. onCreate walks the media
 * store's video thumbnails on a background thread and posts the resulting folder-to-videos map
 * back as message 2. onResume re-queries video paths through an AsyncQueryHandler while the folder
 * view is showing. The screen toggles between a folder list and a grid of one folder's videos via
 * isGridview and switchView, and list holds whatever is on screen. Checked videos are filtered
 * against database rows before they become service tasks.
 */
package com.calvibex.activity;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvibex.adapter.CustomAdapter;
import com.calvibex.adapter.ImagesAdapter;
import com.calvibex.constant.IConfig;
import com.calvibex.model.FileFolder;
import com.calvibex.model.TaskInfo;
import com.calvibex.model.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UploadVideosActivity extends BaseUploadActivity {
	private Button back_btn, upload_btn, cancel_btn, upload_to;
	private GridView gridview;
	/**
	 * Entries on screen: folder summaries in list view, or, in grid view, the very ArrayList that
	 * folderMap holds for that folder, so checked flags set in the grid land on folderMap's
	 * objects.
	 */
	ArrayList<FileFolder> list = new ArrayList<FileFolder>();
	/**
	 * Parent folder name to the videos in it. Replaced by getLocalFolderList's map on first load and
	 * rebuilt by MyAsyncQueryHandler on each resume in folder view, both on the UI thread.
	 */
	public HashMap<String, ArrayList<FileFolder>> folderMap = new HashMap<String, ArrayList<FileFolder>>();

	ArrayList<HashMap<String, Object>> meumList = new ArrayList<HashMap<String, Object>>();
	CustomAdapter customAdapter;
	ImagesAdapter imagesAdapter;

	/** 任务列表临时保存 */
	private ArrayList<TaskInfo> taskList = new ArrayList<TaskInfo>();
	/**
	 * False shows the folder list, true the grid of one folder; switchView, backPage, onResume and
	 * message 2 all branch on it.
	 */
	boolean isGridview = false;
	private AsyncQueryHandler asyncQuery;
	/**
	 * Posts a message instead of refreshing directly, so notifyDataSetChanged runs inside
	 * handlerDoSomething.
	 */
	ImagesAdapter.OnLoadedThumbnailsListener thumListener = new ImagesAdapter.OnLoadedThumbnailsListener() {
		@Override
		public void onAdapterNotifyAll(int position) {
			handler.sendEmptyMessage(IConfig.H_UPLOAD_IMAGESHOW);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		// Created before the first onResume, which starts a query on it.
		asyncQuery = new MyAsyncQueryHandler(getContentResolver());
		ActivityManager.add(this);

		bindMyService();
		setProgressBarVisibility(true);
		setProgressBarIndeterminateVisibility(true);

		// The launching intent must carry extras with this key; UploadbarActivity passes "/".
		remotePath = getIntent().getExtras().getString("extra_key");
		// list is still empty here, so fillAdapter shows the empty layout until message 2 arrives.
		switchView();
		toast("视频加载中");
		viewLoading = (LinearLayout) findViewById(R.id.loading_layout);
		viewLoading.setVisibility(View.VISIBLE);
		// The media store walk runs off the UI thread into a map of its own. Message 2 then makes
		// it folderMap and rebuilds the folder list from it.
		new Thread() {
			@Override
			public void run() {
				handler.obtainMessage(2, getLocalFolderList()).sendToTarget();
			}
		}.start();
	}

	@Override
	protected void handlerDoSomething(Message msg) {
		super.handlerDoSomething(msg);
		switch (msg.what) {
		// Sent with a map by the background walk, and with no obj by MyAsyncQueryHandler, which
		// has already refilled folderMap in place; a null obj keeps the current map.
		case 2:
			if (msg.obj != null)
				folderMap = (HashMap<String, ArrayList<FileFolder>>) msg.obj;
			// A grid being browsed keeps its list. Back rebuilds the folder entries from folderMap.
			if (!isGridview) {
				list.clear();
				getFolderList();
				switchView();
			}
			viewLoading.setVisibility(View.GONE);
			break;
		case IConfig.H_UPLOAD_IMAGESHOW:
			if (imagesAdapter != null)
				imagesAdapter.notifyDataSetChanged();
			d("reconvas 加载缩略图完成一次  ");
			break;
		case IConfig.H_BACKPAGE:
			ActivityManager.removeSelf();
			setResult(RESULT_OK);
			finish();
			break;
		}
	}

	/**
	 * Replaces list with one summary entry per folderMap key, carrying the video count, path
	 * "local" and share flag "0"; for example, key "Camera" with 3 videos gives
	 * FileFolder("Camera", 3). The order follows HashMap iteration. Because list becomes a new
	 * object, any adapter still bound to the old one must be rebuilt, which switchView does.
	 */
	private void getFolderList() {
		list = new ArrayList<FileFolder>();
		Iterator iter = folderMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, ArrayList<FileFolder>> entry = (Map.Entry<String, ArrayList<FileFolder>>) iter
					.next();
			Object key = entry.getKey();
			ArrayList<FileFolder> val = entry.getValue();
			d(key + "(共 " + val.size() + "张)");
			FileFolder fileFolder = new FileFolder(String.valueOf(key),
					val.size());
			fileFolder.setPath("local");
			fileFolder.setShareFolderFlag("0");
			list.add(fileFolder);
		}
	}

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_btn:
				backPage();
				break;

			case R.id.cancel_btn:
				handler.sendEmptyMessage(IConfig.H_BACKPAGE);
				break;

			case R.id.upload_btn:
				if (!uploadFlag) {
					if (detectNetworkStatus()) {
						if (list != null) {
							loading = true;
							ArrayList<FileFolder> tmpList = new ArrayList<FileFolder>();
							// Fills tmpList with the checked videos that are within the size limit
							// and not already in the database.
							checkSelectItem2Task(tmpList);
							for (FileFolder fileFolder : tmpList) {
								// Local file path for the task: store path, a slash, then the file
								// name.
								String path = fileFolder.getStorePath() + "/"
										+ fileFolder.getName();
								// Each queued video also gets a "filelist" row describing it,
								// keyed to the current user and remotePath.
								ContentValues contentValues = new ContentValues();
								contentValues.put("time",
										Long.valueOf(fileFolder
												.getTimeModified()));
								contentValues.put("dir",
										Boolean.valueOf(fileFolder.isDir()));
								contentValues.put("name", fileFolder.getName());
								contentValues.put("share",
										fileFolder.getShare());
								contentValues.put("version",
										Integer.valueOf(fileFolder.getVersion()));
								contentValues
										.put("size",
												Long.valueOf(fileFolder
														.getSize()));
								contentValues.put("userkey",
										UserInfo.username);
								contentValues
										.put("remotefullpath", remotePath);
								contentValues
										.put("location",
												Integer.valueOf(21));
								contentValues.put("md5", fileFolder.getMd5());
								contentValues.put("remark",
										fileFolder.getStorePath());
								contentValues.put("path", fileFolder.getPath());
								contentValues
										.put("sharefolderflag",
												fileFolder.getShareFolderFlag());
								d("insert DB  "
										+ remotePath
										+ fileFolder.getName()
										+ "   >> "
										+ insert("filelist",
												contentValues));
								taskList.add(new TaskInfo(
										50, remotePath,
										path, fileFolder.getName(), (int) fileFolder.getSize(),
										null, null, fileFolder));
								// Unchecking here lets the grid refresh below clear the
								// checkmarks.
								fileFolder.setChecked(false);
							}
							// uploadTaskCount grows only for tasks the service accepts.
							for (TaskInfo task : taskList) {
								if (myService.addTask(task)) {
									uploadTaskCount++;
								}
							}
							imagesAdapter.notifyDataSetChanged();
							myService.doUploadTast();
							toastCount();
							taskList.clear();
							loading = false;
							// After queuing, the screen closes through the same message the cancel
							// button uses.
							handler.sendEmptyMessage(IConfig.H_BACKPAGE);
						}
					} else
						toast(R.string.upload_network_error);
				} else
					toast(R.string.reuploaded_exception);
				break;
			// Instead of uploading here, hands the checked videos to the service's ready list,
			// empties local state and opens UploadToActivity, then finishes.
			case R.id.upload_to:
				if (list != null) {
					if (!detectNetworkStatus()) {
						toast(R.string.network_disconnect);
						break;
					}
					ArrayList<FileFolder> checkedList = new ArrayList<FileFolder>();
					checkSelectItem2Task(checkedList);
					// An empty result with items still checked means every checked item was
					// filtered out, as a database duplicate or over the size limit.
					if (checkedList.size() == 0) {
						if (imagesAdapter.getCheckedItem().size() > 0) {
							toast(R.string.reuploaded_exception);
						} else {
							toast(R.string.upload_null);
						}
						break;
					}
					myService.setUploadReadyList(checkedList);
					beforeDirList.clear();
					clearBitmaps();
					list.clear();
					folderMap.clear();
					// Rebinds the grid to the emptied list before leaving.
					showGridView();
					Bundle bundle = new Bundle();
					bundle.putBoolean("extra_key", false);
					jumpIntent(UploadToActivity.class, bundle);
					finishSelf();
				} else
					toast(R.string.upload_null);
				break;
			}
		}

		// Keeps each checked entry within UPLOAD_MAXSIZE unless some getDbFileList row matches it
		// on remote full path, name and size; matching rows go to unuploadList instead. Example: a
		// checked "a.mp4" of 10 MB whose path, name and size all match a database row is left out
		// of tmpList.
		private void checkSelectItem2Task(ArrayList<FileFolder> tmpList) {
			ArrayList<FileFolder> dbFolderList = getDbFileList();
			boolean addFlag = true;
			for (FileFolder fileFolder : list) {
				if (fileFolder.isChecked()
						&& fileFolder.getSize() <= IConfig.UPLOAD_MAXSIZE) {
					for (FileFolder dbFileFolder : dbFolderList) {
						if (fileFolder.getRemotefullpath().equals(
								dbFileFolder.getRemotefullpath())
								&& fileFolder.getName().equals(
										dbFileFolder.getName())
								&& fileFolder.getSize() == dbFileFolder
										.getSize()) {
							unuploadList.add(dbFileFolder);
							addFlag = false;
						}
					}
					if (addFlag) {
						tmpList.add(fileFolder);
					}
					// Reset for the next entry, so one match excludes only its own item.
					addFlag = true;
				}
			}
			dbFolderList.clear();
		}
	};

	/**
	 * Each toggle calls setContentView, so every view field is looked up again by the show
	 * methods.
	 */
	private void switchView() {
		if (isGridview) {
			setContentView(R.layout.upload_mediafile_gridview);
			showGridView();
		} else {
			setContentView(R.layout.upload_mediafile);
			showListView();
		}
	}

	private void showGridView() {
		gridview = (GridView) findViewById(R.id.gridView);
		((TextView) findViewById(R.id.nvai_title)).setText(R.string.title_video);
		back_btn = (Button) findViewById(R.id.back_btn);
		upload_to = (Button) findViewById(R.id.upload_to);
		// The back button shows the name of the folder picked in the list view.
		back_btn.setText(curFileAndFolder.getName());
		upload_btn = (Button) findViewById(R.id.upload_btn);
		imagesAdapter = new ImagesAdapter(this, list, true);
		imagesAdapter.videoFlag = true;
		imagesAdapter.setShowFolderChecked(false);
		imagesAdapter.setOnLoadedThumbnailsListener(thumListener);
		gridview.setAdapter(imagesAdapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Only LinearLayout item views toggle selection.
				if (view instanceof LinearLayout) {
					boolean checked = ((FileFolder) adapterView
							.getItemAtPosition(position)).switchChecked();
					ImageView checkBox = (ImageView) view
							.findViewById(R.id.filefolder_checkBox);
					if (checked) {
						showView(checkBox);
						buttonEnable(upload_btn, true);
					} else {
						hideView(checkBox);
						// Upload stays enabled while any item remains checked.
						buttonEnable(upload_btn,
								imagesAdapter.getCheckedItem().size() > 0);
					}
				}
			}
		});
		addListener();
		back_btn.setOnClickListener(listener);
		upload_to.setOnClickListener(listener);
	}

	private void showListView() {
		listView = (ListView) findViewById(R.id.localFileListView);
		((TextView) findViewById(R.id.nvai_title)).setText(R.string.title_video);
		cancel_btn = (Button) findViewById(R.id.cancel_btn);
		fillAdapter();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				curFileAndFolder = (FileFolder) adapterView
						.getItemAtPosition(position);
				// Shares folderMap's own list for the tapped folder rather than a copy.
				list = folderMap.get(curFileAndFolder.getName());
				isGridview = true;
				switchView();
			}
		});

		addListener();
		cancel_btn.setOnClickListener(listener);
	}

	/**
	 * upload_btn is null in list view until a grid has been shown; upload starts disabled until an
	 * item is checked.
	 */
	protected void addListener() {
		if (upload_btn != null) {
			upload_btn.setOnClickListener(listener);
		}
		((Button) findViewById(R.id.changeview_btn))
				.setOnClickListener(listener);
		buttonEnable(upload_btn, false);
	}

	/**
	 * An empty list shows empty_layout and keeps the previous adapter.
	 */
	protected void fillAdapter() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.empty_layout);
		if (list.size() > 0) {
			if (isGridview) {
				imagesAdapter = new ImagesAdapter(this, list, true);
				imagesAdapter.setShowFolderChecked(false);
				listView.setAdapter(imagesAdapter);
			} else {
				customAdapter = new CustomAdapter(list);
				customAdapter.setShowChecked(false);
				customAdapter.setShowFolderSize(true);
				customAdapter.setShowFolderArrow(true);
				listView.setAdapter(customAdapter);
			}
			layout.setVisibility(View.GONE);
		} else {
			layout.setVisibility(View.VISIBLE);
		}
		buttonEnable(upload_btn, false);
		setTitle("上传视频");
	}

	/**
	 * Reads thumbnails sorted by VIDEO_ID ascending and walks them from the last row backwards, so
	 * newer ids come first. Each new id is looked up in the video table for its file path, and the
	 * video is grouped under its parent folder name. The walk stops after maxcount videos are
	 * found. Example: rows with ids 5, 7, 7 and maxcount 2 give video 7, skip the second 7, then
	 * give video 5. The method runs off the UI thread and only reports through handler_toast.
	 */
	private HashMap<String, ArrayList<FileFolder>> getLocalFolderList() {
		HashMap<String, ArrayList<FileFolder>> folderMap = new HashMap<String, ArrayList<FileFolder>>();
		// 向系统发送根据图片ID查询缩略图的请求
		String[] columns = { MediaStore.Video.Thumbnails.DATA,
				MediaStore.Video.Thumbnails.VIDEO_ID };
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, columns,
				null, null, MediaStore.Video.Thumbnails.VIDEO_ID + " ASC");

		String[] video_columns = { MediaStore.Video.Media.DATA,
				MediaStore.Video.Media._ID };
		String selection = MediaStore.Video.Media._ID + "=?";

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				int listcount = 0;
				// listcount is the number of videos still wanted, capped at maxcount.
				if (cursor.getCount() > maxcount) {
					listcount = maxcount;
				} else {
					listcount = cursor.getCount();
				}
				cursor.moveToLast();
				String tmp = null;
				do {
					String thumbnailsPath;
					String imageId;
					// 获取到缩略图的路径
					thumbnailsPath = cursor
							.getString(cursor
									.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA));
					imageId = cursor
							.getString(cursor
									.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.VIDEO_ID));
					// Equal ids sit next to each other because of the sort; continue in a do-while
					// still runs moveToPrevious.
					if (imageId.equals(tmp)) {
						continue;
					}
					tmp = imageId;
					// 获取视频文件路径
					Cursor sourceCursor = context.getContentResolver().query(
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
							video_columns,
							selection,
							new String[] { cursor
									.getString(cursor
											.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.VIDEO_ID)) },
							MediaStore.Video.Media.DEFAULT_SORT_ORDER);
					// An id with no video row is skipped and does not count toward listcount.
					if (sourceCursor.getCount() > 0) {
						sourceCursor.moveToFirst();
						String videoPath = sourceCursor.getString(0);
						FileFolder fileFolder = new FileFolder(
								new File(videoPath), thumbnailsPath);
						fileFolder.setRemotefullpath(remotePath);
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("ItemImage", Uri.parse(fileFolder
								.getImagesThumbnailsPath()));
						map.put("ItemText", fileFolder.getName()
								+ "\n" + fileFolder.getSizeAndUnits());
						ArrayList<FileFolder> tmpList = folderMap
								.get(fileFolder.getParentName());
						if (tmpList == null) {
							tmpList = new ArrayList<FileFolder>();
							folderMap.put(fileFolder.getParentName(), tmpList);
						}
						tmpList.add(fileFolder);
						listcount--;
						if (listcount <= 0) {
							// The break skips the close below, so the cursor is closed here first.
							sourceCursor.close();
							break;
						}
					}
					sourceCursor.close();
				} while (cursor.moveToPrevious());
			}else{
				handler_toast(R.string.uploadvideos_null);
			}
			cursor.close();
		}else{
			handler_toast(R.string.uploadvideos_null);
		}
		return folderMap;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isGridview == false) {
			String[] columns = { MediaStore.Video.Media.DATA };
			asyncQuery.startQuery(0, null, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					columns, null, null, MediaStore.Video.Media.DEFAULT_SORT_ORDER);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN: {
				if (event.getRepeatCount() == 0) {
					if (backPage())
						return true;
				}
				break;
			}
			case KeyEvent.ACTION_UP:
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Returns true when the back action was handled here, as in going from grid to folders. It
	 * returns false after finishing from the top level, so dispatchKeyEvent passes the key to the
	 * default handling too.
	 */
	private boolean backPage() {
		if (isGridview) {
			isGridview = false;
			clearBitmaps();
			// clearBitmaps has just swapped in an empty list, so the folder entries are rebuilt
			// from folderMap.
			getFolderList();
			switchView();
		} else {
			if (list.size() > 0 && isGridview)
				gridview.setSelection(0);
			if (beforeDirList.size() >= 1) {
				if (uploadFlag) {
					toast(R.string.uploading_unback);
					clearBitmaps();
					ActivityManager.removeSelf();
					setResult(RESULT_OK);
					finish();
				}
				beforeDirList.remove(beforeDirList.size() - 1);
				fillAdapter();
			} else {
				clearBitmaps();
				ActivityManager.removeSelf();
				setResult(RESULT_OK);
				finish();
				return false;
			}
		}
		return true;
	}

	@Override
	protected void clearBitmaps() {
		try {
			for (FileFolder fileFolder : list) {
				if (fileFolder.isChecked())
					fileFolder.setChecked(false);
			}
			imagesAdapter.clearBitmap();
			list = new ArrayList<FileFolder>();
			imagesAdapter = new ImagesAdapter(list);
			imagesAdapter.clearBitmap();
			imagesAdapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	/**
	 * Rebuilds folderMap from every row of the video table, with no maxcount cap and the file path
	 * standing in for the thumbnail path, then posts message 2. AsyncQueryHandler calls
	 * onQueryComplete on the thread that created it, which here is the one that ran onCreate.
	 */
	private class MyAsyncQueryHandler extends AsyncQueryHandler {

		public MyAsyncQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				// Cleared only when rows came back; an empty result keeps the previous map.
				folderMap.clear();
				for (int i = 0; i < cursor.getCount(); i++) {
					ContentValues contentValues = new ContentValues();
					cursor.moveToPosition(i);
					String videoFilePath = cursor.getString(0);
					FileFolder fileFolder = new FileFolder(new File(
							videoFilePath), videoFilePath);
					fileFolder.setRemotefullpath(remotePath);

					ArrayList<FileFolder> tmpList = folderMap
							.get(fileFolder.getParentName());
					if (tmpList == null) {
						tmpList = new ArrayList<FileFolder>();
						folderMap.put(fileFolder.getParentName(), tmpList);
					}
					tmpList.add(fileFolder);
				}
				handler.sendEmptyMessage(2);
			} else {
				handler_toast(R.string.uploadvideos_null);
			}
			if (cursor != null)
				cursor.close();
		}
	}

}
