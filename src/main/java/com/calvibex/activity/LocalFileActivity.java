/*
 * Shows the current user's downloaded and downloading files from the local database table
 * "filelist", and lets the user open, share, delete, pause or resume them. It can also check the
 * whole list against the server for updates. fillAdapter reloads the rows and hands the same list
 * to a CustomAdapter, so list view positions and fileFolderList indexes match. The update button
 * posts every listed path from a worker thread and parses the reply into updatelist. It then sends
 * H_UPDATE_FAVLIST, and handlerDoSomething reconciles the local folder and queues downloads again.
 * The download service reports progress through downloadHandler, which uses findCurFile to find
 * and cache the affected row.
 */
package com.calvibex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvibex.activity.exception.JiekException;
import com.calvibex.adapter.CustomAdapter;
import com.calvibex.adapter.CustomerViewHolder;
import com.calvibex.constant.IConfig;
import com.calvibex.model.FileFolder;
import com.calvibex.model.SimpleFile;
import com.calvibex.model.TaskInfo;
import com.calvibex.model.UserInfo;
import com.calvibex.model.parse.ShareLink_Parse;
import com.calvibex.model.parse.UpdateFavList_Parse;
import com.calvibex.util.FileUtil;
import com.calvibex.util.Tools;
import com.obtalor.device.DeviceManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.HttpsURLConnection;

public class LocalFileActivity extends BaseJiekActivity {
	/**
	 * Parsed reply of the last update check, written by the worker thread and consumed by
	 * handlerDoSomething, which clears it and sets it to null. Null means no request was sent; an
	 * empty list means the reply held no entries.
	 */
	protected ArrayList<FileFolder> updatelist;
	/**
	 * Rows last loaded by getDBProcessFileList. The adapter holds this same object, and
	 * findCurFile locks on it while scanning.
	 */
	protected ArrayList<FileFolder> fileFolderList;
	private LinearLayout viewEmpty, operate_linearLayout;
	private ListView listView;
	private CustomAdapter customAdapter;
	private TextView nvai_title;
	private Button delete_btn, filelist_update, file_edit_complete;
	private ImageView file_edit;
	/**
	 * Holder of the row view found by findCurFile; downloadHandler reads its name text for
	 * logging.
	 */
	private CustomerViewHolder customerViewHolder;

	private View doingView;
	/**
	 * Row last tapped or long-pressed. The context menu, the share dialog and the share request
	 * read it, and fillAdapter resets it to null.
	 */
	private FileFolder curFileAndFolder;
	/**
	 * Last row matched by findCurFile, so repeated progress messages for the same file skip the
	 * list scan. fillAdapter resets it because it replaces every row object.
	 */
	private FileFolder loadingFileAndFolder;
	protected int curSel;

	@Override
	public boolean doComplete() {
		boolean b = false;
		if (this.showChecked) {
			switchingOperate();
			b = true;
		}
		return b;
	}

	@Override
	protected void handlerDoSomething(Message msg) {
		switch (msg.what) {
		case IConfig.H_UPDATE_FAVLIST:
			if (this.updatelist != null && this.updatelist.size() > 0) {
				ArrayList<FileFolder> list = new ArrayList<FileFolder>();
				// With flag true, list receives every kept entry, and each one gets location 1 and
				// the local directory as its store path.
				localFileFolderList(list, true);
				// Every entry carried the marker, so all of them go to update2delete with 98 and
				// no file on disk is touched.
				if (list.size() <= 0) {
					Set<SimpleFile> fileSet = new TreeSet<SimpleFile>();
					for (FileFolder fileFolder : updatelist) {
						SimpleFile sf = new SimpleFile(fileFolder.getRemotefullpath(), fileFolder.getName());
						fileSet.add(sf);
					}
					this.dbHelper.update2delete(98, fileSet);
					HallTabActivity.refreshTab1 = true;
					fillAdapter();
					this.loading = false;
				} else {
					// Removes each plain file in the local directory whose name matches no kept
					// entry. For example, with kept a.txt and b.txt, a stray c.txt is deleted,
					// while subdirectories are skipped.
					try {
						if (getExtStorageState()) {
							File file = new File(getLocalDirectory());
							if (file.exists() && file.isDirectory()) {
								File[] files = file.listFiles();
								// Walks from the last index down. With an empty directory the
								// index starts at -1 and the loop body never runs.
								int i = files.length - 1;
								if (i >= 0) {
									do {
										File file2 = files[i];
										if (!file2.isDirectory()) {
											boolean flag = true;
											if (list.size() > 0) {
												Iterator<FileFolder> iterator = list.iterator();
												while (iterator.hasNext()) {
													FileFolder fileFolder = iterator.next();
													String fileName = fileFolder.getStoreFile().getName();
													if (file2.getName().equals(fileName)) {
														flag = false;
														break;
													}
												}
											}
											if (flag)
												try {
													file2.delete();
												} catch (Exception e) {
												}
										}
										i--;
									} while (i >= 0);
								}
							}
							// Reuses list, which updateFavList clears first, to drop the marked
							// entries and queue the kept ones again.
							updateFavList(list);
						} else {
							this.loading = false;
							toast(R.string.noexternalstorage);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Whether the block above succeeded or threw, loading is reset and the list is
					// reloaded so the button accepts new clicks.
					System.gc();
					this.loading = false;
					HallTabActivity.refreshTab1 = true;
					fillAdapter();
				}
				this.updatelist.clear();
				this.updatelist = null;
			} else {
				// Only a check that had no file to ask about empties the folder. An empty reply
				// leaves the downloaded files as they are.
				if (this.updatelist == null && getExtStorageState()) {
					File file = new File(getLocalDirectory());
					if (file.exists() && file.isDirectory()) {
						File[] files = file.listFiles();
						int i = files.length - 1;
						if (i >= 0) {
							do {
								File file2 = files[i];
								if (!file2.isDirectory()) {
									try {
										file2.delete();
									} catch (Exception e) {
									}
								}
								i--;
							} while (i >= 0);
						}
					}
				}

				this.loading = false;
			}
			break;
		}
	}

	/**
	 * First gathers the marked entries, checks them and passes them to deleteTrashFiles. It then
	 * refills list with kept entries whose file is missing or whose length differs from the reply,
	 * and queues those. For example, an entry of size 2048 whose local file holds 1024 bytes is
	 * downloaded again.
	 */
	private void updateFavList(ArrayList<FileFolder> list) {
		list.clear();
		for (FileFolder fileFolder : updatelist) {
			if (fileFolder.getSize() == -1L && fileFolder.getMd5().equals("0")) {
				fileFolder.setChecked(true);
				list.add(fileFolder);
			}
		}
		deleteTrashFiles(list);
		localFileFolderList(list, false);
		addTaskFiles(list);
	}

	/**
	 * The toast only reports an empty list. update2redownload with 11 and the adapter refresh
	 * still run, and each entry is handed to serviceDownloadFile.
	 */
	private void addTaskFiles(ArrayList<FileFolder> list) {
		if (list == null || list.size() == 0) {
			handler_toast(R.string.no_update_list);
		}
		this.dbHelper.update2redownload(11, list);
		for (FileFolder fileFolder : list) {
			this.serviceDownloadFile(true, fileFolder);
		}
		HallTabActivity.refreshTab1 = true;
		fillAdapter();
	}

	/**
	 * Entries that are not local files have their download task removed first. If that call
	 * throws, the entry is left out of the set because the add comes after it. The matching rows
	 * are then marked with 98 and the user's rows at 98 are deleted.
	 */
	private void deleteTrashFiles(ArrayList<FileFolder> list) {
		if (list.size() != 0) {
			Set<SimpleFile> fileSet = new TreeSet<SimpleFile>();
			for (FileFolder fileFolder : list) {
				SimpleFile sf = new SimpleFile(fileFolder.getRemotefullpath(), fileFolder.getName());
				try {
					if (!fileFolder.isLocalFile()) {
						myService.delDownloadTask(fileFolder);
					}
					fileSet.add(sf);
				} catch (Exception e) {
				}
			}
			dbHelper.update2delete(98, fileSet);
			dbHelper.delete("filelist", "userkey = ?  and location = 98", new String[] { UserInfo.username });
			HallTabActivity.refreshTab1 = true;
		}
	}

	/**
	 * Skips marked entries and changes the rest in place: location 1 and the local directory as
	 * store path. With flag false, only entries that are missing on disk or differ in length from
	 * getSize are added.
	 */
	private void localFileFolderList(ArrayList<FileFolder> list, boolean flag) {
		list.clear();
		for (FileFolder fileFolder : updatelist) {
			if (fileFolder.getSize() == -1L && fileFolder.getMd5().equals("0")) {
				continue;
			}
			fileFolder.setLocation(1);
			fileFolder.setStorePath(getLocalDirectory());
			if (flag) {
				list.add(fileFolder);
			} else {
				if (!fileFolder.getStoreFile().exists()) {
					list.add(fileFolder);
				} else if (fileFolder.getStoreFile().length() != fileFolder.getSize()) {
					list.add(fileFolder);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.context = this;
		ActivityManager.add(this);
		bindMyService();
		setContentView(R.layout.local_file);
		this.filelist_update = (Button) findViewById(R.id.filelist_update);
		this.delete_btn = (Button) findViewById(R.id.remove_fav);
		// 页面标题栏
		this.nvai_title = (TextView) findViewById(R.id.nvai_title);
		this.nvai_title.setText(R.string.tab2);
		this.viewEmpty = (LinearLayout) findViewById(R.id.empty_layout);
		showListView();
	}

	/**
	 * Scans only when the cache does not hold this path and name. The child index is relative to
	 * the first visible row: if row 7 matches while row 5 is first, child 2 is reused, and an
	 * off-screen row gets a fresh view. The progress bar maximum is the size cast to int.
	 */
	protected synchronized FileFolder findCurFile(String remotefullpath, String name) {
		if (loadingFileAndFolder==null || !loadingFileAndFolder.getRemotefullpath().equals(remotefullpath) || !loadingFileAndFolder.getName().equals(name)) {
			synchronized (this.fileFolderList) {
				for (int i = 0; i < this.fileFolderList.size(); i++) {
					FileFolder fileFolder = this.fileFolderList.get(i);
					if (fileFolder.getRemotefullpath().equals(remotefullpath) && fileFolder.getName().equals(name)) {
						doingView = customAdapter.getView(i, listView.getChildAt(i - listView.getFirstVisiblePosition()), null);
						customerViewHolder = (CustomerViewHolder) doingView.getTag();
						customerViewHolder.progress_bar.setMax((int) fileFolder.getSize());
						loadingFileAndFolder = fileFolder;
						return fileFolder;
					}
				}
			}
		}
		return loadingFileAndFolder;
	}

	/**
	 * The list view must be assigned before fillAdapter sets its adapter and before the listeners
	 * are attached.
	 */
	private void showListView() {
		this.listView = (ListView) findViewById(R.id.localFileListView);
		registerForContextMenu(listView);
		fillAdapter();
		addBtnListener();
		addListener();
	}

	private void addListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long _id) {
				// In selection mode a tap flips the check and enables delete while any row is
				// checked. Otherwise a local file opens from the local directory, and any other
				// row is paused or resumed.
				curFileAndFolder = (FileFolder) adapterView.getItemAtPosition(position);
				if (showChecked) {
					if (view instanceof LinearLayout) {
						CheckBox checkBox = (CheckBox) view.findViewById(R.id.filefolder_checkBox);
						checkBox.setChecked(curFileAndFolder.switchChecked());

						buttonEnable(delete_btn, customAdapter.getCheckedItem().size() > 0);
					}
				} else {
					if (curFileAndFolder.isLocalFile()) {
						curFileAndFolder.setStorePath(getLocalDirectory());
						openLocalFile(curFileAndFolder);
					} else {
						updateFileFolderTYPE(curFileAndFolder);
						customAdapter.notifyDataSetChanged();
					}
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
				curFileAndFolder = (FileFolder) adapterView.getItemAtPosition(position);
				curSel = position;
				// Returning true consumes the long press, so the context menu appears only for
				// local files.
				return !curFileAndFolder.isLocalFile();
			}

		});
	}

	/**
	 * 删除操作
	 */
	protected void deleteSelectedList() {
		// Checked local files are removed from disk and their rows passed to update2delete with 0.
		// Checked unfinished downloads get the cache directory as remark and are handed to
		// delDownloadTaskList. switchingOperate then toggles out of selection mode, since the
		// delete button is reachable only inside it.
		if (customAdapter != null) {
			Set<SimpleFile> fileSet = new TreeSet<SimpleFile>();
			ArrayList<FileFolder> dflist = new ArrayList<FileFolder>();
			for (FileFolder fileFolder : customAdapter.getCheckedItem()) {
				SimpleFile sf = new SimpleFile(fileFolder.getRemotefullpath(), fileFolder.getName());
				try {
					e("new sf is : "+sf.remotefullpath+"  >>  "+sf.name);
					if (!fileFolder.isLocalFile()) {
						dflist.add(fileFolder);
					} else {
						fileSet.add(sf);
					}
				} catch (Exception e) {
				}
				if (fileFolder.isLocalFile()){
					// The store path must point at the local directory before removeStoreFile, or
					// the wrong file would be targeted.
					fileFolder.setStorePath(getLocalDirectory());
					fileFolder.removeStoreFile();
				}
			}
			dbHelper.update2delete(0, fileSet);
			
			if (!dflist.isEmpty()) {
				for (FileFolder fileFolder : dflist) {
					fileFolder.setRemark(getLocalCacheDirectory());
				}
				myService.delDownloadTaskList(dflist);
			}
			HallTabActivity.refreshTab1 = true;
			fillAdapter();
			switchingOperate();
			if(fileFolderList.size()==0) hideView(this.file_edit);
		}
	}

	/**
	 * Rebuilds the adapter from the database on each call. Paused rows get the cache directory as
	 * store path because their partial data lives there. Both cached rows are reset to null since
	 * the old row objects are no longer in the list.
	 */
	public synchronized void fillAdapter() {
		ArrayList<FileFolder> list = getDBProcessFileList();
		this.customAdapter = null;
		for (FileFolder fileFolder : list) {
			if (fileFolder.isDownloadingPause()) {
				fileFolder.setStorePath(getLocalCacheDirectory());
			}
		}
		this.customAdapter = new CustomAdapter(this, list, showChecked);
		this.customAdapter.setShowDownloadingProcess(true); // 标志是显示下载进度
		this.listView.setAdapter(this.customAdapter);
		showNavi();
		if (list.size() > 0) {
			this.viewEmpty.setVisibility(View.GONE);
		} else {
			viewEmpty.setVisibility(View.VISIBLE);
			hideView(this.file_edit);
		}
		buttonEnable(this.delete_btn, false);
		this.customAdapter.setShowLocalIcon(true);
		curFileAndFolder = null;
		loadingFileAndFolder = null;
	}

	/**
	 * Deletes the user's rows at 15 before loading those at 1, 11, 12, 13 and 14. The loaded list
	 * is kept in fileFolderList and returned as the same object.
	 */
	private ArrayList<FileFolder> getDBProcessFileList() {
		initDBHelper();
		dbHelper.delete("filelist", "userkey = ?  and location in ( 15)", new String[] { UserInfo.username });
		this.fileFolderList = dbHelper.query("filelist", "location in (1 , 11 , 12 , 13 , 14) and userkey = ? ",
				new String[] { UserInfo.username });
		return this.fileFolderList;
	}

	/**
	 * Rows at 11 or 12 become 13 and are paused; rows at 13 or 14 become 11 and are restarted. For
	 * example, a row left at 14 by an error is tapped and restarted. Any other location returns
	 * early, though the store path has already been set to the cache directory.
	 */
	protected void updateFileFolderTYPE(FileFolder fileFolder) {
		int type = fileFolder.getLocation();
		fileFolder.setStorePath(getLocalCacheDirectory());
		switch (type) {
		case 12:
		case 11:
			fileFolder.setLocation(13);
			fileFolder.setRemark(getLocalCacheDirectory());
			myService.pauseDownloadTask(fileFolder);
			break;
		case 14:
		case 13:
			fileFolder.setLocation(11);
			myService.restartDownloadTask(fileFolder);
			break;
		default:
			return;
		}
		customAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.clearHeader();
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		// 长按文件带出menu菜单，文件夹则不给出。
		if (!this.curFileAndFolder.isDir()) {
			inflater.inflate(R.menu.contextmenu_localfile, menu);
			// 设置上下文菜单的标题
			menu.setHeaderTitle(this.curFileAndFolder.getName());
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		// An update check that ended while the menu was open has cleared the row.
		if (curFileAndFolder == null)
			return handled;
		switch (item.getItemId()) {
		case R.id.openfile:
			if (curFileAndFolder.isLocalFile()) {
				curFileAndFolder.setStorePath(getLocalDirectory());
			}
			openLocalFile(this.curFileAndFolder);
			break;
		case R.id.sharefile:
			shareFile();
			break;
		case R.id.deletefile:
			this.curFileAndFolder.setStorePath(getLocalDirectory());
			this.curFileAndFolder.removeStoreFile();
			// After the file is removed, the row's location becomes 0 through update, so the
			// reload drops it from this list.
			dbHelper.update(0, this.curFileAndFolder.getRemotefullpath(), this.curFileAndFolder.getName());
			HallTabActivity.refreshTab1 = true;
			fillAdapter();
			break;
		default:
			handled = super.onContextItemSelected(item);
			break;
		}
		return handled;
	}

	public void shareFile() {
		// Type 10 matches none of the cases 0 to 2 in processSharefile, so only the share dialog
		// is shown.
		processSharefile(10);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case IConfig.SHARELIST_DIALOG:
			AlertDialog.Builder builder = new AlertDialog.Builder(LocalFileActivity.this);
			builder.setTitle(this.curFileAndFolder.getName());
			builder.setItems(R.array.sharetype, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
				
					processSharefile(which);
				}
			});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Resets the title on every showing, because the builder's title came from the row
		// selected when the dialog was first built.
		switch (id) {
		case IConfig.SHARELIST_DIALOG:
			if (dialog != null) {
				dialog.setTitle(this.curFileAndFolder.getName());
			}
			break;
		}
	}

	/**
	 * Posts the row's encoded path to the share endpoint. Codes 453, 415 and 403 show the
	 * no-permission toast, and any other code is shown in the toast. An empty reply or a parse
	 * failure shows share_error. On success the share dialog is shown, and then the type picks
	 * email, SMS or clipboard.
	 */
	public void processSharefile(int type) {
		StringBuilder uriBuilder = new StringBuilder(this.context.getString(R.string.api_domain) + this.context.getString(R.string.api_fileshare));
		String sharelink = "";
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("deadline", "");
			params.put("auth", "1");
			params.put("all", "1");
			params.put("path", Tools.u8encode(this.curFileAndFolder.getPath()));
			sharelink = doPost(uriBuilder.toString(), params);
		} catch (JiekException e) {
			if (e.errorcode == 453 || e.errorcode == 415 || e.errorcode == 403) {
				toast(R.string.no_share_weight);  
			} else {
				toast("状态：" + e.errorcode + " ==> 2131099849");
			}
			return;
		} catch (Exception e) {
			toast(R.string.share_error);
			return;
		}
		if (sharelink.equals("")) {
			toast(R.string.share_error);
		} else {
			try {
				sharelink = ShareLink_Parse.parse(sharelink);
			} catch (Exception e) {
				e.getStackTrace();
				toast(R.string.share_error);
				return;
			}

			showShareDialog(sharelink, this.curFileAndFolder);
			switch (type) {
			case 0:
				Intent email = new Intent(android.content.Intent.ACTION_SEND);
				email.setType("plain/text");
				String emailBody = "下载地址: " + sharelink + "文件名：" + curFileAndFolder.getName() + "\n文件大小：" + curFileAndFolder.getSizeAndUnits();
				email.putExtra(android.content.Intent.EXTRA_SUBJECT, curFileAndFolder.getName());
				email.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
				startActivity(Intent.createChooser(email, "请选择邮件发送软件"));
				break;
			case 1:
				Uri smsToUri = Uri.parse("smsto:");
				Intent mIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
				mIntent.putExtra("sms_body", curFileAndFolder.getName() + ": " + sharelink);
				startActivity(mIntent);
				break;
			case 2:
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(sharelink);
				if (cmb.hasText()) {
					toast(R.string.sharelink_success);
				} else {
					toast(R.string.sharelink_failure);
				}
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.localmenu, menu);
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.refresh:
			fillAdapter();
			break;
		case R.id.manage:
			switchingOperate();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * Flips selection mode and clears every checked row, so each entry into the mode starts with
	 * nothing selected. Navigation is hidden only when entering selection mode with rows present.
	 * With no adapter, a toast reports the empty folder.
	 */
	protected void switchingOperate() {
		this.showChecked = this.showChecked ? false : true;
		if (customAdapter != null) {
			this.customAdapter.setShowChecked(this.showChecked);
			for (FileFolder fileFolder : customAdapter.getCheckedItem()) {
				fileFolder.setChecked(false);
			}
			buttonEnable(this.delete_btn, false);
			customAdapter.notifyDataSetChanged();
			if (showChecked && fileFolderList.size() > 0) {
				hideNavi();
			} else {
				showNavi();
			}
		} else {
			showNavi();
			toast(R.string.emptyfolder);
		}
	}


	/**
	 * The checkbox listener is attached only in selection mode; showNavi removes it and hideNavi
	 * sets it.
	 */
	protected void showNavi() {
		ActivityManager.getHallTabActivity().showNavigation();
		showView(this.file_edit);
		hideView(this.file_edit_complete);
		hideView(this.operate_linearLayout);
		this.customAdapter.setCheckBoxListener(null);
	}

	protected void hideNavi() {
		ActivityManager.getHallTabActivity().hideNavigation();
		hideView(this.file_edit);
		showView(this.file_edit_complete);
		showView(this.operate_linearLayout);
		this.customAdapter.setCheckBoxListener(this.checkboxListener);
	}

	/**
	 * Body example: "username=u&pathlist=p1||p2", with each value encoded. Returns the reply text
	 * on status 200 and throws JiekException with the status otherwise. Without a network it
	 * throws with code -2, and a URL that starts with neither scheme throws a plain Exception.
	 */
	protected String doPostFile(ArrayList<FileFolder> filelist) throws Exception {
		if (this.detectNetworkStatus()) {
			String httpurl = this.getString(R.string.api_domain) + this.getString(R.string.api_mobilefileinfo);
			HttpURLConnection httpcon = null;
			if (httpurl.startsWith("https://")) {
				httpcon = (HttpsURLConnection) new URL(httpurl).openConnection();
			} else if (httpurl.startsWith("http://")) {
				httpcon = (HttpURLConnection) new URL(httpurl).openConnection();
			} else
				throw new Exception("");
			httpcon.setDoInput(true);
			httpcon.setDoOutput(true);
			httpcon.setConnectTimeout(IConfig.HTTP_TIMEOUT);
			httpcon.setReadTimeout(IConfig.SOCKET_TIMEOUT);
			httpcon.setRequestMethod("POST");
			httpcon.setRequestProperty("Connection", "Keep-Alive");
			httpcon.setRequestProperty("Charset", "UTF-8");
			httpcon.setRequestProperty("User-Agent", DeviceManager.getClientParameter());
			httpcon.setRequestProperty("Cookie", UserInfo.cookie);
			httpcon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

			DataOutputStream out = new DataOutputStream(httpcon.getOutputStream());
			StringBuilder sb = new StringBuilder();
			// writeBytes keeps only the low byte of each char, so the body must be ASCII. The
			// username and the paths pass through u8encode.
			sb.append("username=" + Tools.u8encode(UserInfo.username) + "&");
			sb.append("pathlist=");
			int i = 0;
			for (; i < filelist.size(); i++) {
				if (i > 0)
					sb.append("||");
				FileFolder ff = filelist.get(i);
				sb.append(Tools.u8encode(ff.getPath()));
			}
			d(" url : " + httpurl);
			d("批检测参数： " + sb.toString());
			out.writeBytes(sb.toString());
			out.flush();
			out.close();

			int res = httpcon.getResponseCode();
			if (res == 200) {
				InputStreamReader insr = new InputStreamReader(httpcon.getInputStream());

				// Reads one char at a time until -1, using the reader's default charset.
				int respInt = insr.read();
				StringBuffer tmpsb = new StringBuffer();
				while (respInt != -1) {
					tmpsb.append((char) respInt);
					respInt = insr.read();
				}
				insr.close();
				d(" json:  " + tmpsb.toString());
				return tmpsb.toString();
			}
			throw new JiekException(res, " verify status: " + res);
		} else {
			throw new JiekException(-2, this.getString(R.string.network_disconnect));
		}
	}

	/**
	 * Makes sure the cache directory exists, then queues a task whose target is that directory
	 * plus the file name, with the size cast to int. downloadTaskCount grows only when addTask
	 * accepts the task.
	 */
	public synchronized void serviceDownloadFile(boolean refresh, FileFolder fileFolder) {
		try { 
			FileUtil.existFile(getLocalCacheDirectory()); 
		} catch (IOException e) {
		}
		String path = getLocalCacheDirectory() + fileFolder.getName();
		TaskInfo ti = new TaskInfo(40, getCurrentlyDownloadUrl(fileFolder), path, fileFolder.getName(), (int) fileFolder.getSize(), null, null,
				fileFolder);
		try {
			if (myService.addTask(ti)) {
				myService.doDownloadTast();
				downloadTaskCount++;
			}
		} catch (Exception e) {
			e.printStackTrace();
			toast("DownloadSvr is null");
		}
	}

	/**
	 * Example: a path "/a b" gives the download endpoint followed by "?path=" and its u8encode
	 * form. If encoding fails, the URL ends at "path=".
	 */
	private String getCurrentlyDownloadUrl(FileFolder fileFolder) {
		StringBuilder uriBuilder = new StringBuilder(this.getString(R.string.api_domain) + this.getString(R.string.api_download));
		uriBuilder.append("?" + "path=");
		try {
			uriBuilder.append(Tools.u8encode(fileFolder.getPath()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return uriBuilder.toString();
	}

	/**
	 * Reports how many tasks were queued, or that the file is already downloaded when none were,
	 * then resets the counter.
	 */
	protected void toastCount(int count) { 
		if (count > 0) {
			toast("添加了 "+count + " 条到后台队列");
		} else {
			toast(R.string.file_downloaded);
		}
		downloadTaskCount = 0;
	}
 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK with request code 1 reloads the list.
		switch (resultCode) {
		case Activity.RESULT_OK:
			ActivityManager.add(this);
			if (requestCode == 1) {
				fillAdapter();
			}
			break;
		case Activity.RESULT_CANCELED:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private int downloadTaskCount = 0;

	/**
	 * Buttons and the edit icon share this listener; instanceof separates them because file_edit
	 * is an ImageView.
	 */
	protected View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v instanceof Button) {
				switch (v.getId()) {
				case R.id.file_edit_complete:
					switchingOperate();
					break;
				case R.id.remove_fav:
					deleteSelectedList();
					break;
				case R.id.filelist_update:
					// This flag drops clicks while an update check is running. Message 3 or a
					// failure clears it.
					if (loading) {
						return;
					}
					loading = true;
					// The request runs off the UI thread. Message 3 handles its reply there.
					new Thread() {
						@Override
						public void run() {
							try {
								// With no rows nothing is posted, and the message is still sent
								// with updatelist as the last handling left it.
								if (fileFolderList.size() > 0) {
									String jsonObject = doPostFile(fileFolderList);
									updatelist = UpdateFavList_Parse.parse(jsonObject);
								}
								handler.sendEmptyMessage(IConfig.H_UPDATE_FAVLIST);
							} catch (Exception e) {
								// The handler is never reached on failure, so loading is cleared
								// here.
								handler_toast(e.getMessage());
								loading = false;
							}
						}
					}.start();
					break;
				}
			} else {
				switch (v.getId()) {
				case R.id.file_edit:
					switchingOperate();
					break;
				}
			}
		}
	};

	/**
	 * Reads url, remote path and file name from the bundle and finds the row. On progress or done,
	 * arg1 is compared with the "filesize" extra. For example, 4096 against "4096" sets location
	 * 1; fewer bytes store the progress and set 12. An unparsable size leaves -2. Errors set 15
	 * when the message equals the no_download_weight string, otherwise 14.
	 */
	public Handler downloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String url = (String) msg.getData().get("url");
			String remotePath = (String) msg.getData().get("remote");
			String filename = (String) msg.getData().get("filename");
			FileFolder fileFolder = findCurFile(remotePath, filename);
			if (fileFolder != null) {

				switch (msg.what) {
				case IConfig.H_DOWNLOADING:
				case IConfig.H_DOWNLOAD_DONE:
					int _length = -2;
					try {
						_length = Integer.valueOf((String) msg.getData().get("filesize"));
					} catch (NumberFormatException e) {
					}
					int length = msg.arg1;
					sysout("doing " + (msg.what == IConfig.H_DOWNLOADING ? "downloading" : "download_done") + "   " + length + "   " + url);
					sysout("\t\t " + remotePath + "   " + filename + "   " + _length + "   " + length + " >> " + customerViewHolder.nameTextView.getText());
					if (length == _length) {
						fileFolder.setLocation(1);
						HallTabActivity.refreshTab1 = true;
					} else {
						fileFolder.setProgress(length);
						fileFolder.setLocation(12);
					}
					customAdapter.notifyDataSetChanged();
					break;
				case IConfig.H_DOWNLOAD_EXCEPTION:
					Bundle bundle = msg.getData();
					url = (String) bundle.get("url");
					sysout(" doing exception --> "+url+" >> "+bundle.get("MSG"));
					String errorMsg  = (String) bundle.get("MSG");
					if(errorMsg.equals(getString(R.string.no_download_weight))){
						fileFolder.setLocation(15);
					}else{
						fileFolder.setLocation(14);
					}
					customAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	};

	/**
	 * Keeps the delete button enabled only while at least one row is checked.
	 */
	private CustomAdapter.OnClickCheckboxListener checkboxListener = new CustomAdapter.OnClickCheckboxListener() {
		@Override
		public void onClickCheckbox(int position) {
			buttonEnable(delete_btn, customAdapter.getCheckedItem().size() > 0);
		}
	};

	/**
	 * The same listener serves all four views. It must run after filelist_update and delete_btn
	 * are found in onCreate.
	 */
	protected void addBtnListener() {
		this.operate_linearLayout = (LinearLayout) findViewById(R.id.operate_linearLayout);
		this.file_edit_complete = (Button) findViewById(R.id.file_edit_complete);
		this.file_edit = (ImageView) findViewById(R.id.file_edit);
		this.filelist_update.setOnClickListener(listener);
		this.delete_btn.setOnClickListener(listener);
		this.file_edit_complete.setOnClickListener(listener);
		this.file_edit.setOnClickListener(listener);
	}

}
