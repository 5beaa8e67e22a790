/*
 * Shows the device's images grouped by folder and lets the user check images to upload. onCreate
 * starts a thread that scans the external, then the internal, MediaStore image tables into
 * folderMap, then posts message 2 so the handler builds one list entry per folder. isGridview
 * switches between that folder list and a thumbnail grid of one folder, and list holds whichever
 * entries are on screen. The upload button filters the checked images, records each in the
 * "filelist" table, queues a TaskInfo on myService and closes the screen. The other upload button
 * passes the selection to UploadToActivity instead.
 */
package com.calvibex.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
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

public class UploadImagesActivity extends BaseUploadActivity {

	// 列表两个适配器
	CustomAdapter customAdapter;
	/**
	 * Replaced by a new instance in each showGridView call, and by an empty one in clearBitmaps.
	 */
	public ImagesAdapter imagesAdapter;

	// 当前显示的内容
	ArrayList<FileFolder> list = new ArrayList<FileFolder>();

	// 存放所有照片数据
	HashMap<String, ArrayList<FileFolder>> folderMap = new HashMap<String, ArrayList<FileFolder>>();

	ArrayList<HashMap<String, Object>> meumList = new ArrayList<HashMap<String, Object>>();

	// 待提交的上传任务
	private ArrayList<TaskInfo> taskList = new ArrayList<TaskInfo>();

	/**
	 * False shows the folder list (upload_mediafile layout), true shows the image grid of
	 * curFileAndFolder; set true by a folder click and false again by backPage.
	 */
	boolean isGridview = false;

	/**
	 * Only showGridView looks up upload_btn and upload_to, so they stay null until a folder has
	 * been opened.
	 */
	private Button upload_to;
	private Button upload_btn;
	private Button cancel_btn;
	private GridView gridview;
	private Button back_btn;

	/**
	 * The position argument is ignored; every report posts H_UPLOAD_IMAGESHOW so the whole grid is
	 * refreshed from handlerDoSomething.
	 */
	ImagesAdapter.OnLoadedThumbnailsListener thumListener = new ImagesAdapter.OnLoadedThumbnailsListener() {
		@Override
		public void onAdapterNotifyAll(int position) {
			handler.sendEmptyMessage(IConfig.H_UPLOAD_IMAGESHOW);
		}

	};

	// 监听
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_btn:
				backPage();
				break;
			// Posts H_BACKPAGE rather than finishing here, so cancel and a finished upload close
			// the screen the same way.
			case R.id.cancel_btn: {
				handler.sendEmptyMessage(IConfig.H_BACKPAGE);
				break;
			}
			case R.id.upload_btn:
				// While uploadFlag is set, a second submission is refused.
				if (uploadFlag){
					toast(R.string.reuploaded_exception);
					return;
				}
				if (!detectNetworkStatus()) {
					toast(R.string.upload_network_error);
					return;
				}
				
				if (list != null) {
					loading = true;
					ArrayList<FileFolder> tmpList = new ArrayList<FileFolder>();
					// tmpList receives only the checked images that are within the size limit and
					// have no matching database row.
					checkSelectItem2Task(tmpList);
					for (FileFolder fileFolder : tmpList) {
						// Local path of the image: its store path, a slash, then its name.
						String path = fileFolder.getStorePath() + "/"
								+ fileFolder.getName();

						ContentValues initialValues = new ContentValues();
						initialValues.put("time", fileFolder.getTimeModified());
						initialValues.put("dir",fileFolder.isDir() );
						initialValues.put("name", fileFolder.getName());
						initialValues.put("share",fileFolder.getShare());
						initialValues.put("version",fileFolder.getVersion());
						initialValues.put("size", fileFolder.getSize());
						initialValues.put("userkey", UserInfo.username);
						initialValues.put("remotefullpath",remotePath);
						initialValues.put("location", 21);
						initialValues.put("md5", fileFolder.getMd5());
						initialValues.put("remark", fileFolder.getStorePath());
						initialValues.put("path", fileFolder.getPath());
						initialValues.put("sharefolderflag",fileFolder.getShareFolderFlag());
						
						d("insert DB  " + remotePath+ fileFolder.getName()+"   >> "+ insert("filelist",initialValues));

						TaskInfo task = new TaskInfo(50,
								remotePath, path, fileFolder.getName(),
								(int) fileFolder.getSize(), null, null, fileFolder);
						// Passes 3 with the "quality" key; any exception, such as a
						// ClassCastException when the stored value isn't an Integer, is swallowed
						// and the task keeps the quality TaskInfo gave it.
						try {
							task.setImageQuality((Integer) getSession("quality",
									3));
						} catch (Exception e) {
						}
						taskList.add(task);
						// Unchecked now so the grid refreshed two steps later no longer shows
						// these images as selected.
						fileFolder.setChecked(false);
					}
					// uploadTaskCount only counts tasks that the service accepted.
					for (TaskInfo task : taskList) {
						if (myService.addTask(task)) {
							uploadTaskCount++;
						}
					}
					imagesAdapter.notifyDataSetChanged();
					// Processing starts only after every task has been offered to the service.
					myService.doUploadTast();
					
					toastCount();
					// Cleared so a later click cannot resubmit the same tasks.
					taskList.clear();
					loading = false;
					handler.sendEmptyMessage(IConfig.H_BACKPAGE);
				}
				break;
			// Hands the selection to UploadToActivity instead of queuing it here.
			case R.id.upload_to:
				if (list != null) {
					if (!detectNetworkStatus()) {
						toast(R.string.network_disconnect);
						return;
					}
					ArrayList<FileFolder> checkedList = new ArrayList<FileFolder>();
					checkSelectItem2Task(checkedList);
					// An empty result while the adapter still reports checked items means each
					// checked image was dropped by the size or database check, so the re-upload
					// message is shown instead of the nothing-selected one.
					if (checkedList.size() == 0) {
						if (imagesAdapter.getCheckedItem().size() > 0) {
							toast(R.string.reuploaded_exception);
							return;
						}
						toast(R.string.upload_null);
						return;
					}
					myService.setUploadReadyList(checkedList);
					beforeDirList.clear();
					// clearBitmaps returns at once on an empty list, so it must run before
					// list.clear() to uncheck the items and release the thumbnails.
					clearBitmaps();
					list.clear();
					folderMap.clear();
					// Rebuilds the grid over the now-empty list, so no stale thumbnails stay bound
					// before the jump.
					showGridView();
					Bundle b = new Bundle();
					b.putBoolean("extra_key", true);
					jumpIntent(UploadToActivity.class, b);
					finishSelf();
				} else {
					toast(R.string.upload_null);
				}
				break;
			default:
				break;
			}
		}

		// For each checked image, skips it if it is larger than IConfig.UPLOAD_MAXSIZE, then
		// compares it with every database row by remote path, name and size. Each matching row is
		// appended to unuploadList and the image is left out; b is reset per image. Example: with
		// a checked a.jpg of 100 bytes under remote path /p, a row (/p, a.jpg, 100) excludes it,
		// while a row (/p, a.jpg, 200) does not. Two matching rows add two entries to
		// unuploadList.
		private void checkSelectItem2Task(ArrayList<FileFolder> tmpList) {
			ArrayList<FileFolder> dbFolderList = getDbFileList();
			boolean b = true;
			for (FileFolder fileFolder : list) {
				if (fileFolder.isChecked()) {

					// 超过 512MB 的文件不上传
					if (fileFolder.getSize() > IConfig.UPLOAD_MAXSIZE) {
						continue;
					}
					for (FileFolder f : dbFolderList) {
						if (fileFolder.getRemotefullpath().equals(
								f.getRemotefullpath())
								&& fileFolder.getName().equals(f.getName())
								&& fileFolder.getSize() == f.getSize()) {
							unuploadList.add(f);
							b = false;
						}
					}
					if (b) {
						tmpList.add(fileFolder);
					}
					b = true;
				}
			}
			dbFolderList.clear();
		}
	};

	/**
	 * 控件绑定
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// context is used by getLocalFolderList on the loader thread to reach the ContentResolver.
		context = this;
		ActivityManager.add(this);
		bindMyService();
		setProgressBarVisibility(true);
		setProgressBarIndeterminateVisibility(true);
		
		// Must run before the loader thread starts, because each scanned FileFolder copies
		// remotePath. The launching intent must carry extras, or getExtras() returns null and this
		// line throws.
		remotePath = getIntent().getExtras().getString("extra_key");
		// With isGridview still false this shows an empty folder list; loading_layout can only be
		// found after setContentView has run.
		switchView();
		viewLoading = (LinearLayout) findViewById(R.id.loading_layout);
		viewLoading.setVisibility(View.VISIBLE);
		toast("相册加载中");
		/*
		 * 多线程-把非UI操作加进来，防止主线程阻塞
		 */
		new Thread() {
			@Override
			public void run() {
				// SD卡上的图片的路径
				getLocalFolderList(false);

				// 内部存储的图片的路径
				getLocalFolderList(true);

				// Posted once after both scans, so the folder list is built from the complete
				// folderMap.
				handler.sendEmptyMessage(2);
			}
		}.start();
	}

	@Override
	protected void handlerDoSomething(Message msg) {
		super.handlerDoSomething(msg);
		switch (msg.what) {
		case 2: // 显示文件夹列表
			this.list.clear();
			// 得到所有文件夹
			getFolderList();
			// Neither storage area yielded a readable image file.
			if (folderMap.size() == 0) {
				handler_toast(R.string.uploadimages_null);
			}
			switchView();
			viewLoading.setVisibility(View.GONE);
			break;
		case IConfig.H_UPLOAD_IMAGESHOW:
			//显示每张缩略图
			if(imagesAdapter != null){
				imagesAdapter.notifyDataSetChanged();					
			}
			
			d("reconvas 加载缩略图完成一次  ");
			break;
		// Shared exit path: leaves the ActivityManager registry, reports RESULT_OK and finishes.
		case IConfig.H_BACKPAGE:
			ActivityManager.removeSelf();
			setResult(Activity.RESULT_OK);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a new list with one FileFolder per folderMap key, passing the folder name and its
	 * image count, e.g. a "Camera" key holding 3 images gives one entry built from ("Camera", 3).
	 * The order follows HashMap iteration, so it is not sorted.
	 */
	private void getFolderList() {
		list = new ArrayList<FileFolder>();
		Iterator<Map.Entry<String, ArrayList<FileFolder>>> it = folderMap
				.entrySet().iterator();
		FileFolder fileFolder = null;
		while (it.hasNext()) {
			Map.Entry<String, ArrayList<FileFolder>> entry = it.next();
			Object key = entry.getKey();
			ArrayList<FileFolder> val = entry.getValue();
			d(key + "(共 " + val.size() + "张)");
			fileFolder = new FileFolder(key + "", val.size());
			fileFolder.setPath("local");
			fileFolder.setShareFolderFlag("0");
			list.add(fileFolder);
		}
	}

	/**
	 * 切换视图
	 */
	private void switchView() {
		// Every switch calls setContentView, so all view references must be fetched again, which
		// showGridView and showListView do.
		if (isGridview) { // isGridView
			setContentView(R.layout.upload_mediafile_gridview);
			showGridView();
		} else {// list
			setContentView(R.layout.upload_mediafile);
			showListView();
		}
	}

	private void showGridView() {
		this.gridview = (GridView) findViewById(R.id.gridView);
		((TextView) findViewById(R.id.nvai_title)).setText(R.string.title_picture);
		this.back_btn = (Button) findViewById(R.id.back_btn);
		// Relies on curFileAndFolder having been set by a folder click in the list view.
		back_btn.setText(curFileAndFolder.getName());
		this.upload_to = (Button) findViewById(R.id.upload_to);
		this.upload_btn = (Button) findViewById(R.id.upload_btn);

		// The grid adapter wraps list directly, which is the same ArrayList stored in folderMap,
		// so checked flags are kept on the folderMap entries.
		imagesAdapter = new ImagesAdapter(this, list,true);
		imagesAdapter.setShowFolderChecked(false);
		imagesAdapter.setOnLoadedThumbnailsListener(thumListener);
		gridview.setAdapter(imagesAdapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long _id) {
				// switchChecked flips the item's flag and returns the new state, which drives the
				// check mark and the upload button.
				if(view instanceof LinearLayout){
					boolean _checked = ((FileFolder)adapterView.getItemAtPosition(position)).switchChecked();
					ImageView _checkBox = (ImageView)view.findViewById(R.id.filefolder_checkBox);
					if (_checked) {
						showView(_checkBox);
						buttonEnable(upload_btn,true);
					}else{
						hideView(_checkBox);
						// Unchecking disables upload only when no other item in the adapter is
						// still checked.
						buttonEnable(upload_btn,imagesAdapter.getCheckedItem().size() > 0);
					}
				}
			}
		});
		addListener();

		back_btn.setOnClickListener(listener);
		upload_to.setOnClickListener(listener);
	}
	
	/*
	 * 刷新页面，显示ListView
	 */
	private void showListView() {
		this.listView = (ListView) findViewById(R.id.localFileListView);
		((TextView) findViewById(R.id.nvai_title)).setText(R.string.title_album);
		this.cancel_btn = (Button) findViewById(R.id.cancel_btn);
		
		fillAdapter();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// 监听选中事件
			public void onItemClick(AdapterView<?> adapterView, View vireview,
					int position, long _id) {
				// Replaces list with the opened folder's image list from folderMap and redraws in
				// grid mode.
				curFileAndFolder = (FileFolder) adapterView
						.getItemAtPosition(position);
				list = folderMap.get(curFileAndFolder.getName());
				isGridview = true ;
				switchView();
				viewLoading.setVisibility(View.GONE);
			}
		});

		cancel_btn.setOnClickListener(listener);
		addListener();
	}

	/*
	 * 绑定按钮监听
	 */
	protected void addListener() {
		if (upload_btn != null) {
			upload_btn.setOnClickListener(listener);

		}
		((Button) findViewById(R.id.changeview_btn))
				.setOnClickListener(listener);
		// Upload starts disabled; the grid's item clicks enable it once an image is checked.
		buttonEnable(upload_btn,false);
	}

	/*
	 * 填写adapter
	 */
	protected void fillAdapter() {
		// An empty list shows empty_layout instead of an adapter.
		LinearLayout layout = (LinearLayout) findViewById(R.id.empty_layout);
		if (list.size() > 0) {
			if (isGridview) {
				imagesAdapter = new ImagesAdapter(this, list,true);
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
		
		buttonEnable(upload_btn,false);
		setTitle("上传图片");
	}

	/**
	 * Reads image paths and ids sorted by bucket display name, walking from the last row backward
	 * and stopping after maxcount rows. For each image it looks up a thumbnail row by image id,
	 * using the image path itself when there is no row or the thumbnail file is missing. Existing
	 * files are grouped into folderMap by parent folder name. Example: 500 rows and a maxcount of
	 * 300 give listcount 300, so the 200 rows earliest in bucket order are never read.
	 */
	private void getLocalFolderList(boolean internal) {
		// 缩略图---内部存储的图片的路径
		Uri thumbnails_uri;
		// 源---内部存储的图片的路径
		Uri file_uri;
		if (internal) {
			// 缩略图---内部存储的图片的路径
			thumbnails_uri = Thumbnails.INTERNAL_CONTENT_URI;
			// 源---内部存储的图片的路径
			file_uri = Media.INTERNAL_CONTENT_URI;
		} else {
			// 缩略图--SD卡上的图片的路径
			thumbnails_uri = Thumbnails.EXTERNAL_CONTENT_URI;
			// 源--SD卡上的图片的路径
			file_uri = Media.EXTERNAL_CONTENT_URI;
		}

		// 查询【缩略图】时需要的数据库字段
		final String[] columns_thumbnails = { Thumbnails.IMAGE_ID,
				Thumbnails.DATA };
		// 查询【源】时需要的数据库字段
		final String[] columns3 = { Media.DATA, Media._ID };
		String selection3 = Thumbnails.IMAGE_ID + "=?";


		Cursor cursor_media = context.getContentResolver().query(file_uri,
				columns3, null, null,
				Media.BUCKET_DISPLAY_NAME);

		// 重新构造一个获取每个图片在数据中的uri
		ContentResolver contentResolver3 = context.getContentResolver();

		if (cursor_media != null) {
			
			e("image cursor_media   >>>>>  图片的个数： "+cursor_media.getCount());
			if (cursor_media.getCount() > 0) {
				String thumbnailsImgPath;
				int listcount = 0;
				if(cursor_media.getCount() > maxcount){
					listcount = maxcount;					
				}else{
					listcount = cursor_media.getCount();
				}
				// Moving backward means that when the cap is reached, the rows earliest in bucket
				// order are the ones left out.
				cursor_media.moveToLast();
				Cursor cursor_thumbnails;
				String tmp = null;
				do {
					String imgPath = cursor_media.getString(cursor_media
							.getColumnIndexOrThrow(Media.DATA));
					String _image_id = cursor_media.getString(cursor_media
							.getColumnIndexOrThrow(Media._ID));
					
					d("image 遍历   >>>>>  图片 ： "+imgPath+" >>> "+_image_id);
					// A continue inside this do-while still runs moveToPrevious, so a repeated id
					// is skipped without using up the cap.
					if(_image_id.equals(tmp)){
						continue;
					}else{
						tmp = _image_id ;
					}
					// 我们可以根据图片的ID，来查找出此图片的【缩略图】在数据中的uri
					cursor_thumbnails = contentResolver3.query(
							thumbnails_uri,
							columns_thumbnails,
							selection3,
							new String[] { _image_id },
							Thumbnails.IMAGE_ID + " ASC");

					try {

						/**
						 * 有可能此媒体库在进行重新构建或检查，所以有可能取不到
						 */
						if (cursor_thumbnails != null
								&& cursor_thumbnails.getCount() > 0) {
							cursor_thumbnails.moveToFirst();
							thumbnailsImgPath = cursor_thumbnails
									.getString(cursor_thumbnails
											.getColumnIndexOrThrow(Thumbnails.DATA));
						} else {
							thumbnailsImgPath = imgPath;// 略缩图在一开始的路径,并不存在.
						}
						// Each per-image thumbnail cursor is closed before the next query.
						if (cursor_thumbnails != null)
							cursor_thumbnails.close();

						File file = new File(imgPath);
						
						d("image   get thumbnails list >>> " + imgPath
								+ "  >> [ " + thumbnailsImgPath + "] >> "+file.exists());


						// 过滤没有在系统中的图片
						if (!file.exists()) {
							// A row whose file is gone still counts toward the cap.
							listcount--;
							if (listcount <= 0)
								break;
							continue;
						}

						if (!new File(thumbnailsImgPath).exists()) {
							thumbnailsImgPath = imgPath;
						}
						
						FileFolder fileFolder = new FileFolder(file,
								thumbnailsImgPath);
						
						fileFolder.setRemotefullpath(remotePath);

						// 文件名称+文件大小
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("ItemImage",
								Uri.parse(fileFolder.getImagesThumbnailsPath()));
						map.put("ItemText", fileFolder.getName() + "\n"
								+ fileFolder.getSizeAndUnits());

						// Creates the folder's list on first sight of a parent name, then appends
						// to it.
						ArrayList<FileFolder> tmpList = folderMap
								.get(fileFolder.getParentName());

						if (tmpList == null) {
							tmpList = new ArrayList<FileFolder>();
							folderMap.put(fileFolder.getParentName(), tmpList);
						}
						tmpList.add(fileFolder);
						
					} catch (Exception e) {
						e.printStackTrace();
					}

					listcount--;
					if (listcount <= 0)
						break;

				}while (cursor_media.moveToPrevious());
			}

			// Closed only when the query returned a cursor.
			cursor_media.close();
		}

	}
	
	
	/**
	 * Runs the lookup the other way: it walks the thumbnail table from its last row and finds each
	 * source image by id, so an image without a thumbnail row cannot appear. The same cap,
	 * duplicate-id skip, missing-file filter and folder grouping apply.
	 */
	private void getLocalFolderList_bak(boolean internal) {
		// 缩略图---内部存储的图片的路径
		Uri thumbnails_uri;
		// 源---内部存储的图片的路径
		Uri file_uri;
		if (internal) {
			// 缩略图---内部存储的图片的路径
			thumbnails_uri = Thumbnails.INTERNAL_CONTENT_URI;
			// 源---内部存储的图片的路径
			file_uri = Media.INTERNAL_CONTENT_URI;
		} else {
			// 缩略图--SD卡上的图片的路径
			thumbnails_uri = Thumbnails.EXTERNAL_CONTENT_URI;
			// 源--SD卡上的图片的路径
			file_uri = Media.EXTERNAL_CONTENT_URI;
		}

		// 查询【缩略图】时需要的数据库字段
		final String[] columns_thumbnails = { Thumbnails.IMAGE_ID,
				Thumbnails.DATA };
		
		Cursor cursor_thumbnails = context.getContentResolver().query(
				thumbnails_uri,
				columns_thumbnails,
				null,
				null,
				Thumbnails.IMAGE_ID + " ASC");

		// 查询【源】时需要的数据库字段
		final String[] columns3 = { Media.DATA, Media._ID };
		String selection3 = Media._ID + "=?";


		// 重新构造一个获取每个图片在数据中的uri
		ContentResolver contentResolver3 = context.getContentResolver();

		if (cursor_thumbnails != null) {
			
			d("thumbnails   >>>>>  图片的个数： "+cursor_thumbnails.getCount());
			if (cursor_thumbnails.getCount() > 0) {
				String thumbnailsImgPath;
				int listcount = 0;
				if(cursor_thumbnails.getCount() > maxcount){
					listcount = maxcount;					
				}else{
					listcount = cursor_thumbnails.getCount();
				}
				cursor_thumbnails.moveToLast();
				Cursor cursor_media;
				String tmp = null;
				do {
					thumbnailsImgPath = cursor_thumbnails.getString(cursor_thumbnails
							.getColumnIndexOrThrow(Thumbnails.DATA));
					String _image_id = cursor_thumbnails.getString(cursor_thumbnails.getColumnIndexOrThrow(Thumbnails.IMAGE_ID));
					if(_image_id.equals(tmp)){
						continue;
					}else{
						tmp = _image_id ;
					}
					// 根据缩略图中的图片ID，查找出此图片的【源】
					cursor_media = contentResolver3.query(
							file_uri,
							columns3,
							selection3,
							new String[] { cursor_thumbnails.getString(cursor_thumbnails
									.getColumnIndexOrThrow(Thumbnails.IMAGE_ID)) },
                            Media.BUCKET_DISPLAY_NAME);

					try {

						cursor_media.moveToFirst();
						String imgPath = cursor_media.getString(0);
						cursor_media.close();

						File file = new File(imgPath);
						
						d("   get thumbnails list >>> " + imgPath
								+ "  >> [[ " + thumbnailsImgPath + "]]  >> "+file.exists());


						// 过滤没有在系统中的图片
						if (!file.exists()) {
							listcount--;
							if (listcount <= 0)
								break;
							continue;
						}

						FileFolder fileFolder = new FileFolder(file,
								thumbnailsImgPath);
						
						fileFolder.setRemotefullpath(remotePath);

						// 文件名称+文件大小
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("ItemImage",
								Uri.parse(fileFolder.getImagesThumbnailsPath()));
						map.put("ItemText", fileFolder.getName() + "\n"
								+ fileFolder.getSizeAndUnits());

						ArrayList<FileFolder> tmpList = folderMap
								.get(fileFolder.getParentName());

						if (tmpList == null) {
							tmpList = new ArrayList<FileFolder>();
							folderMap.put(fileFolder.getParentName(), tmpList);
						}
						tmpList.add(fileFolder);
						
					} catch (Exception e) {
						e.printStackTrace();
					}

					listcount--;
					if (listcount <= 0)
						break;

				}while (cursor_thumbnails.moveToPrevious());
			}

			cursor_thumbnails.close();
		}

	}

	/*
	 * 实现系统级的返回键方法   --- GridView 切换回 ListView
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first key-down of Back is handled; a true result from backPage consumes it,
		// while false, returned after finish(), lets super handle the event.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0)
			if(backPage())
				return true;
		return super.dispatchKeyEvent(event);
	}

	private boolean backPage() {
		// Leaving the grid: clearBitmaps must run while list still holds the folder's images,
		// before getFolderList replaces it with folder entries.
		if (isGridview) {
			isGridview = false;
			clearBitmaps();
			getFolderList();
			switchView();
			viewLoading.setVisibility(View.GONE);
		} else {
			if (list.size() > 0) {
				if (isGridview) {
					gridview.setSelection(0);
				}

			}

			// In the folder list, a non-empty beforeDirList is popped and the list refilled;
			// otherwise the activity finishes and false is returned.
			if (beforeDirList.size() >= 1) {
				if(uploadFlag){
					toast(R.string.uploading_unback);
					clearBitmaps();
					ActivityManager.removeSelf();
					setResult(Activity.RESULT_OK);
					finish();
				}
				beforeDirList.remove(beforeDirList.size() - 1);
				fillAdapter();
			} else {
				clearBitmaps();
				ActivityManager.removeSelf();
				setResult(Activity.RESULT_OK);
				finish();
				return false;
			}
		}
		return true;
	}
	
	@Override
	protected void clearBitmaps(){
		try {
			if(list.size() == 0)return;
			for (FileFolder fileFolder : list) {
				if(fileFolder.isChecked()){
					fileFolder.setChecked(false);
				}
			}
			imagesAdapter.clearBitmap();
			imagesAdapter = new ImagesAdapter(new ArrayList<FileFolder>());
			imagesAdapter.clearBitmap();
			imagesAdapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}
	
}
