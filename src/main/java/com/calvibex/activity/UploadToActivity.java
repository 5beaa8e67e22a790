/*
 * Lets the user pick a folder on the remote drive as the destination for an upload and queues the
 * files there. onCreate reads the launching intent: a single or multiple file share fills
 * sendFileList with local files resolved from their URIs, while any other launch only reads the
 * image quality setting. The folder path is kept in the inherited trackList: openFolder pushes a
 * folder, backFolder pops one, and each change triggers a reload of the listing, which
 * downloadData fetches and sortArrayList filters down to folders. showTitle and switchShowBtn
 * derive the title, back label and button states from the trackList depth. The upload button hands
 * the files, the path from getAllPath and imgQuality to myService, then opens UploadListActivity.
 */
package com.calvibex.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvibex.activity.exception.JiekException;
import com.calvibex.adapter.CustomAdapter;
import com.calvibex.model.FileFolder;
import com.calvibex.model.UserInfo;
import com.calvibex.util.HelperMethods;
import com.calvibex.util.Tools;
import com.calvibex.widget.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadToActivity extends CalvibexBaseActivity {

	private Button back_btn;
	private Button new_folder;
	private TextView titleView;
	private Button cancel_btn;
	private Button upload_btn;

	/**
	 * Quality passed to insertUploadReadyList; it is 0 for shared files and is read from the
	 * "quality" session entry only for in-app launches whose "extra_key" extra is true.
	 */
	private int imgQuality = 0;
	/**
	 * True only for launches by a share intent; the upload button then hands sendFileList to the
	 * service before recording the target path.
	 */
	private boolean sendFlag = false;
	private ArrayList<FileFolder> sendFileList = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload2folder);
		context = this;
		ActivityManager.add(this);
		bindMyService();
		HallTabActivity.refreshTab1 = true;

		Intent intent = getIntent();
		String type = intent.getType();
		String intent_action = intent.getAction();
		// Both share branches need a non-null MIME type; otherwise the intent falls through to the
		// in-app branch.
		if (intent_action != null
				&& intent_action.endsWith("android.intent.action.SEND_MULTIPLE")
				&& type != null) {
			ArrayList<Uri> imageUris = intent
					.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			// If the stream extra is missing, sendFlag stays false and no file list is built.
			if (imageUris != null) {
				imgQuality = 0;
				sendFlag = true;
				sendFileList = new ArrayList<FileFolder>();
				for (Uri uri : imageUris) {
					String tmp = uri.toString();
					if (tmp.startsWith("file://")) {
						tmp = uri.getPath();
					} else if (tmp.startsWith("content://")) {
						if (tmp.startsWith("content://media")) {
							tmp = Tools.queryMedia(context, uri);
						}
					}

					File file = new File(tmp);
					if (file.exists()) {
						sendFileList.add(new FileFolder(file, null));
					}
				}

				// The activity closes only when no URI resolved to an existing file; otherwise a
				// toast lists the count and the files found.
				if (sendFileList.size() == 0) {
					toast(imageUris.toString() + "  文件不存在，请确认");
					finishSelf();
					return;
				} else {
					toast(sendFileList.size() + " 个文件   ==> \n  "
							+ sendFileList.toString());
				}
			}

		} else if (intent_action != null
				&& intent_action.endsWith("android.intent.action.SEND")
				&& type != null) {
			Uri sendFile = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
			sendFlag = true;
			// sendFlag is already set, but the activity finishes, so it has no effect here.
			if (sendFile == null) {
				toast("未选择文件上传，请确认");
				finishSelf();
				return;
			}
			d("Get ACTION_SEND intent: Uri = " + sendFile
					+ "; mimetype = " + type);
			imgQuality = 0;
			String tmp = sendFile.toString();
			if (tmp.startsWith("file://")) {
				tmp = sendFile.getPath();
			} else if (tmp.startsWith("content://")) {
				if (tmp.startsWith("content://media")) {
					tmp = Tools.queryMedia(context, sendFile);
				}
			}
			File file = new File(tmp);
			// A single shared file that cannot be found on disk ends the activity, just as an
			// empty multiple share does.
			if (!file.exists()) {
				toast(sendFile.toString() + "  文件不存在，请确认");
				finishSelf();
				return;
			}
			sendFileList = new ArrayList<FileFolder>();
			sendFileList.add(new FileFolder(file, null));

		} else {
			e("type is null; or sending file URI is null");
			// Non-share launch: "extra_key" true marks an image upload, the only case where the
			// stored quality is used.
			Boolean isUploadImage = intent.getExtras().getBoolean("extra_key");
			if(isUploadImage){
				try {
					imgQuality = (Integer) getSession("quality", 3);
				} catch (Exception e) {
				}
			}
		}

		// Navigation starts at the top level on every launch.
		trackList.clear();
		listView = (PullToRefreshListView) this
				.findViewById(R.id.childfolder_listview);
		this.addListViewListener();
		this.addBtnListener();

		// With the "force" session flag, the DB helper is reset and the listing is fetched again.
		// Otherwise the cached folders from the DB are shown, and a fetch happens only if the
		// cache is empty.
		boolean force = (Boolean) getSession("force", 1);
		if (force) {
			initDBHelper();
			this.handler_refresh();
		} else {
			this.showDbFileFolderList();
			if (fileFolderList.size() == 0) {
				this.handler_refresh();
			}
		}
	}

	@Override
	protected void addBtnListener() {
		titleView = (TextView) this.findViewById(R.id.nvai_title);
		back_btn = (Button) this.findViewById(R.id.back_btn);
		new_folder = (Button) this.findViewById(R.id.new_folder);
		cancel_btn = (Button) this.findViewById(R.id.cancel_btn);
		upload_btn = (Button) this.findViewById(R.id.upload_btn);

		viewLoading = (LinearLayout) findViewById(R.id.loading_layout);

		back_btn.setOnClickListener(listener);
		new_folder.setOnClickListener(listener);
		cancel_btn.setOnClickListener(listener);
		upload_btn.setOnClickListener(listener);
	}

	private void disableBtns() {
		buttonEnable(new_folder, false);
		buttonEnable(upload_btn, false);
	}

	/**
	 * Upload is always enabled here, while new folder depends on folderWeight.
	 */
	private void enableBtns() {
		if (Tools.isCreatable(folderWeight)) {
			buttonEnable(new_folder, true);
		} else {
			buttonEnable(new_folder, false);
		}
		buttonEnable(upload_btn, true);
	}

	/**
	 * Also removes the activity from ActivityManager; the back button at the top level calls
	 * finish() alone.
	 */
	protected void finishSelf() {
		ActivityManager.removeSelf();
		this.finish();
	}

	protected View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// All clicks are ignored while a refresh is running.
			if (isRefresh) {
				toast(R.string.loading);
				return;
			}
			if (v instanceof Button) {
				switch (v.getId()) {
				case R.id.back_btn:
					// At the top level the back button leaves; deeper down it goes up one folder.
					if (trackList.isEmpty()) {
						finish();
					} else {
						backFolder();
					}
					break;

				case R.id.cancel_btn:
					trackList.clear();
					finishSelf();
					break;

				case R.id.upload_btn:
					// 权限，上传
					if (!Tools.isUploadable(folderWeight)) {
						toast(R.string.no_upload_weight);
						return;
					}

					// For shares, the files go to the service first, then insertUploadReadyList
					// ties them to the current path and quality.
					if (sendFlag) {
						if (sendFileList == null || sendFileList.size() == 0) {
							toast("未选择文件上传，请确认");
							trackList.clear();
							finishSelf();
							return;
						}
						myService.putUploadReadyList(sendFileList);
					}

					myService.insertUploadReadyList(UserInfo.username, getAllPath(),
							imgQuality);

					trackList.clear();
					finishSelf();
					jumpIntent(UploadListActivity.class);
					break;

				// refreshTab1 makes the hall tab reload so the new folder shows up there.
				case R.id.new_folder:
					createFolder();
					HallTabActivity.refreshTab1 = true;
					break;

				}
			}
		}
	};

	@Override
	protected void refresh() {
		// New folder stays disabled while the listing for the current path loads.
		findViewById(R.id.empty_layout).setVisibility(View.GONE);
		viewLoading.setVisibility(View.VISIBLE);
		buttonEnable(new_folder, false);
		String path = getAllPath();
		getSleepTaskInstance().execute(path);
	}

	@Override
	protected void downloadData(String... param) throws JiekException {
		loading = true;
		String ppath = param[0];
		String url = context.getString(R.string.api_domain);
		// Two virtual top-level paths are resolved from their root DB records: the URL is
		// api_domain followed by that record's md5. For example "/我的共享文件夹/" looks up the root
		// entry of that name for the current user. Any other path uses api_domain plus
		// api_mobilelist. A missing record throws JiekException.
		if (ppath.equals("/星标文件/")) {
			FileFolder ff = query(
					"remotefullpath = ? and name = ? and userkey = ? ",
					new String[] { "root", "星标文件", UserInfo.username });
			if (ff == null) {
				throw new JiekException("DB无星标数据");
			}
			url = url + ff.getMd5();
		} else if (ppath.equals("/我的共享文件夹/")) {
			FileFolder ff = query(
					"remotefullpath = ? and name = ? and userkey = ? ",
					new String[] { "root", "我的共享文件夹", UserInfo.username });
			if (ff == null) {
				throw new JiekException("DB无星标数据");
			}
			url = url + ff.getMd5();
		} else {
			url += context.getString(R.string.api_mobilelist);
		}

		// The fetched list is stored in the DB before sorting, so later launches without "force"
		// can show it.
		fileFolderList = HelperMethods.getFileFolderList(ActivityManager
				.getCurrent(), url, ppath, handler);
		this.insertList2DB(fileFolderList);
		this.sortArrayList();
	}

	@Override
	protected void sortArrayList() {

		// Only folders are kept; at the top level their share value is cleared and they are marked
		// unchecked.
		if (fileFolderList != null) {
			ArrayList<FileFolder> tmpList = new ArrayList<FileFolder>();
			for (FileFolder fileFolder : fileFolderList) {
				if (fileFolder.isDir()) {
					if (trackList.isEmpty()) {
						fileFolder.setShare("");// 第一个树干不需要判断出入权限了
						fileFolder.setUncheck(true);
					}
					tmpList.add(fileFolder);
				}
			}
			fileFolderList = tmpList;
		}

		// At the top level only the my-documents, received-share and company-document folders are
		// shown, in that fixed order. Other folders are dropped and absent ones are skipped. If
		// two share a name, the later one wins.
		if (trackList.isEmpty()) {
			List<FileFolder> tempList = new ArrayList<FileFolder>();
			FileFolder first = null, second = null, third = null;
			for (FileFolder ff : fileFolderList) {
				String name = ff.getName();
				if (name.equals(context.getString(R.string.i_folder_mydocument))) {
					first = ff;
					continue;
				}
				if (name.equals(context.getString(R.string.receive_sharefolder))) {
					second = ff;
					continue;
				}
				if (name.equals(context.getString(R.string.i_folder_comdocument))) {
					third = ff;
					continue;
				}
			}
			if (first != null) {
				tempList.add(first);
			}

			if (second != null) {
				tempList.add(second);
			}

			if (third != null) {
				tempList.add(third);
			}
			customAdapter = new CustomAdapter(tempList);
		} else {
			customAdapter = new CustomAdapter(fileFolderList);
		}

		customAdapter.setShowChecked(showChecked);
		customAdapter.setCheckBoxListener(checkboxListener);
		customAdapter.setShowFolderArrow(true);
	}

	@Override
	protected void handlerDoSomething(Message msg) {
		super.handlerDoSomething(msg);
		switch (msg.what) {
		// Message 50 reports the service's ready-upload list: its size in the log and its contents
		// in an alert.
		case 50:// 添加上传任务报告
			e("输出结果： " + myService.getUploadReadyList().size());
			jAlert(myService.getUploadReadyList().toString());
			break;

		}
	}

	@Override
	protected void openFolder() {
		// A folder is entered only when no load is running and it is both uploadable and openable;
		// it is then pushed onto trackList and reloaded.
		if (loading)
			return;
		if (!curFileAndFolder.isUploadable()) {
			toast(R.string.no_upload_weight);
			return;
		}
		if (!curFileAndFolder.isOpenable()) {
			Toast.makeText(context, "对不起，您的权限不足", Toast.LENGTH_SHORT).show();
			return;
		}
		hideView(findViewById(R.id.empty_layout));
		trackList.add(curFileAndFolder);
		isRefresh = false;
		isFirstLoading = true;
		listView.setRefreshable(true);
		this.handler_refresh();
		switchShowBtn();
	}

	@Override
	protected void showTitle() {
		// For trackList [A, B, C] the back button reads "B" and the title "C"; with one entry the
		// back button reads the app name.
		int size = trackList.size();
		switch (size) {
		case 0:
			back_btn.setVisibility(View.GONE);
			titleView.setText(R.string.app_name);
			disableBtns();
			break;
		case 1:
			back_btn.setVisibility(View.VISIBLE);
			back_btn.setText(R.string.app_name);
			titleView.setText(trackList.get(0).getName());
			switchShowBtn();
			break;
		default:
			back_btn.setVisibility(View.VISIBLE);
			back_btn.setText(trackList.get(size - 2).getName());
			titleView.setText(trackList.get(size - 1).getName());
			switchShowBtn();
			break;
		}
	}

	private void backFolder() {
		isRefresh = false;
		// Callers only come here with a non-empty trackList; the title is updated before the
		// reload of the parent folder.
		trackList.remove(trackList.size() - 1);
		showTitle();
		isFirstLoading = true;
		listView.setRefreshable(true);
		this.handler_refresh();
		switchShowBtn();
	}

	// Enables the upload and new-folder buttons depending on the folder depth and permissions
	private void switchShowBtn() {
		int size = trackList.size();
		switch (size) {
		case 0:
			this.disableBtns();
			break;
		case 1:
			// At depth 1, the received-share and company folders never allow upload or new
			// folders. Deeper levels follow the permissions of the folder shown, the last in
			// trackList.
			FileFolder rootCategory = trackList.get(0);
			String name = rootCategory.getName();
			if (name
					.equals(context.getString(R.string.receive_sharefolder))) {
				this.disableBtns();
			} else if (name.equals(context
					.getString(R.string.i_folder_comdocument))) {
				this.disableBtns();
			} else {
				this.enableBtns();
			}
			break;
		default:
			if (trackList.get(size - 1).isUploadable()) {
				buttonEnable(upload_btn, true);
			} else {
				buttonEnable(upload_btn, false);
			}
			if (trackList.get(size - 1).isCreatable()) {
				buttonEnable(new_folder, true);
			} else {
				buttonEnable(new_folder, false);
			}
			break;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The first back key press is always consumed, even while loading, when it does nothing.
		// Other keys go to the default handling.
		boolean flag = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			if (!loading) {
				if (trackList.size() > 0) {
					backFolder();
				} else {
					finishSelf();
				}
			}
		} else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}
}
