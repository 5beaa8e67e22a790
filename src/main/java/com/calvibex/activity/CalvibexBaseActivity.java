/*
 * Lists one folder of the user's remote file store at a time, with trackList as a static stack of
 * opened folders whose last entry is the folder shown and whose empty state means root.
 * downloadData fetches a listing, writes it to the local "filelist" table and rebuilds
 * customAdapter via sortArrayList, and notifyTask or notifyTaskError then show either that list or
 * the table's cached rows; the shared loading flag gates each step, so clearing it drops a load in
 * flight. Delete, batch star and folder creation post their requests on worker threads and report
 * back through handler, mostly as message 10 carrying an EXECUTE key. Opening a file downloads it
 * in the foreground with a Downloader and progress dialog, while plain downloads are queued on the
 * background service. The operation field tells normal, sort-bar and edit mode apart and decides
 * which taps and long presses are accepted.
 */
package com.calvibex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvibex.activity.exception.JiekException;
import com.calvibex.adapter.CustomAdapter;
import com.calvibex.app.JiekProgressDialog;
import com.calvibex.constant.IConfig;
import com.calvibex.model.FileFolder;
import com.calvibex.model.TaskInfo;
import com.calvibex.model.UserInfo;
import com.calvibex.model.parse.ShareLink_Parse;
import com.calvibex.util.FileUtil;
import com.calvibex.util.HelperMethods;
import com.calvibex.util.NameSortComparator;
import com.calvibex.util.TimeSortComparator;
import com.calvibex.util.Tools;
import com.calvibex.util.TypeSortComparator;
import com.calvibex.util.download.Downloader;
import com.calvibex.widget.PullToRefreshListView;
import com.obtalor.device.DeviceManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses fill in the empty hooks refresh, showTitle, startAnimation, hideTitleBarIcon,
 * showTitleBarIcon and jumpUploadIntent; the mode switches use views that addBtnListener looks up
 * and the list gestures are set by addListViewListener.
 */
public abstract class CalvibexBaseActivity extends BaseJiekActivity{

	/**
	 * Entries of the folder shown, without the search and filter rows that sortArrayList puts into
	 * the adapter's own list. downloadData and showDbFileFolderList replace it with a new list
	 * rather than filling it, so code that kept the old reference keeps the old entries.
	 */
	protected List<FileFolder> fileFolderList  = new ArrayList<FileFolder>();
	
	protected PullToRefreshListView listView;
	protected CustomAdapter customAdapter;
	protected Button back_btn;
	protected ImageView orderby_image,file_edit;
	protected Button file_edit_complete;
	protected TextView titleView;
	protected LinearLayout viewLoading;
	
	protected AnimationDrawable animationDrawable;

	/**
	 * Set to the tapped list position minus one; -1 means no selection, and downloadFile(long)
	 * then skips all checks and the dialog and just returns true.
	 */
	protected int curSel = -1;
	/**
	 * The entry last tapped or long-pressed. openFile, both downloadFile methods, the context
	 * menu, sharing, starring and the download dialogs all read it, so it has to be set before any
	 * of them runs.
	 */
	protected FileFolder parentFF, curFileAndFolder = null;
	/**
	 * 1 sorts by type, 2 by time, 3 by name; every switch on it treats any other value like 1.
	 * switchingOrderBy saves it in the session under "author" when the sort bar closes.
	 */
	protected int sortType = 1;
	protected JiekProgressDialog downloadProDialog;
	/**
	 * Decides where a finished foreground download goes: true moves it to the local directory with
	 * location 1, false to the temporary directory with location 2 followed by openFile.
	 * confirmJAlert sets false before the dialog; add2DownloadTask sets it back to true.
	 */
	boolean isDownloadOnly = true;
	Downloader downloader = null;
	/**
	 * Set by pull-to-refresh; while true, list taps and most buttons only toast, and notifyTask or
	 * notifyTaskError report the refresh outcome once and clear it.
	 */
	boolean isRefresh = false;
	protected long lastrefreshtime = 0;
	protected boolean searchChildFolderFlag = false;//搜索是否包含子目录的搜索

	/**
	 * Last entry matched by findCurFile, so repeated progress messages for the same file skip the
	 * list scan.
	 */
	private FileFolder loadingFileAndFolder;
	
	/**
	 * Returns the cached entry when its remote path and name both match the arguments; otherwise
	 * scans fileFolderList in order and caches and returns the first entry matching both. Example:
	 * a message for remote "/root/a/" and name "b.txt" scans once, and the next message for the
	 * same pair is answered from the cache.
	 */
	protected synchronized FileFolder findCurFile(String remote, String filename) {
		FileFolder ff;
		if (loadingFileAndFolder == null 
				|| !loadingFileAndFolder.getRemotefullpath().equals(remote)
				|| !loadingFileAndFolder.getName().equals(filename)) {
			synchronized (fileFolderList) {
				for (int i=0; i<fileFolderList.size(); i++) {
					ff = fileFolderList.get(i);
					if (ff.getRemotefullpath().equals(remote)
							&& ff.getName().equals(filename)) {
						loadingFileAndFolder = ff;
						return loadingFileAndFolder;
					}
				}
			}
		}
		return loadingFileAndFolder;
	}

	/**
	 * Runs the messages that worker threads send through handler; message 10 carries the operation
	 * in the bundle's EXECUTE string, the others are told apart by what alone.
	 */
	@Override
	protected void handlerDoSomething(Message msg) {
		Bundle data = msg.getData();
		switch (msg.what) {
		// Sent by processDeleteFolder and doPostFiles2removes when the server rejects some paths;
		// the text lists each failed source path with the server's message.
		case IConfig.H_BATCH_DEL_EXCEPTION: {
			String text = data.getString("message");
			Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			break;
		}
		// The list is redrawn so an entry whose disabled mark processDeleteFolder cleared shows as
		// usable again before the alert.
		case IConfig.H_DEL_EXCEPTION:
			customAdapter.notifyDataSetChanged();
			jalert(data.getString("MSG"));
			break;
		// Sent by handler_refresh and starFiles; refresh is a subclass hook, so what is reloaded
		// depends on the subclass.
		case IConfig.H_REFRESH:
			refresh();
			startAnimation();
			break;
		// Sent once downloadData has loaded the new folder, so customAdapter already holds the
		// list sortArrayList built for it. loading is cleared here because notifyTask is not
		// called on this path, and the back and new-folder buttons disabled by
		// getFolderNameAndCreateFolder are enabled again.
		case IConfig.H_CREATE_FOLDER_SUCCESS:
			loading = false;
			showTitle();
			listView.setAdapter(customAdapter);
			Toast.makeText(context, R.string.create_folder_success, Toast.LENGTH_SHORT).show();
			viewLoading.setVisibility(View.GONE);
			findViewById(R.id.back_btn).setClickable(true);
			findViewById(R.id.new_folder).setClickable(true);
			break;
		case IConfig.H_STARTANIMATION:
			startAnimation();
			break;
		// Message 10 is shared by folder creation and deletion; the EXECUTE value picks the
		// branch, and any other value does nothing.
		case 10:
			// The new folder is stored in the local DB and pushed on trackList, so it becomes the
			// current folder. Its content is then loaded off the UI thread, and 4 follows only
			// when that load succeeds; a failed load shows the folder's cached (empty) list and
			// enables the buttons again.
			if (data.getString("EXECUTE").equals("CreateFolder")) {
				viewLoading.setVisibility(View.VISIBLE);
				final FileFolder ff = (FileFolder) data.getParcelable("MSG");
				initDBHelper();
				ContentValues values = new ContentValues();
				values.put("time", ff.getTimeModified());
				values.put("dir", ff.isDir());
				values.put("name", ff.getName());
				values.put("share", ff.getShare());
				values.put("version", ff.getVersion());
				values.put("size", ff.getSize());
				values.put("userkey", UserInfo.username);
				values.put("remotefullpath", ff.getRemotefullpath());
				values.put("location", ff.getLocation());
				values.put("md5", ff.getMd5());
				values.put("path", ff.getPath());
				values.put("sharefolderflag", ff.getShareFolderFlag());
				insert("filelist", values);
				// Pushing the new folder first makes getAllPath return ff.getPath(), which
				// downloadData compares against its argument before it stores or shows anything;
				// loading in the other order would drop the result.
				trackList.add(ff);
				findViewById(R.id.empty_layout).setVisibility(View.GONE);
				// 进入新建的文件夹并加载其内容
				new Thread() {
					public void run() {
						try {
							// downloadData runs here on the worker thread and sets loading; only a
							// normal return sends the success message.
							downloadData(new String[] { ff.getPath() });
							handler.sendEmptyMessage(IConfig.H_CREATE_FOLDER_SUCCESS);
						} catch (JiekException e) {
							e.printStackTrace();
							handler.post(new Runnable() {
								public void run() {
									// Runs on the UI thread through handler.post, since it touches
									// views; notifyTaskError acts only while loading is still
									// true.
									notifyTaskError(null);
									findViewById(R.id.back_btn).setClickable(true);
									findViewById(R.id.new_folder).setClickable(true);
								}
							});
						}
					};
				}.start();
				break;
			}
			if (data.getString("EXECUTE").equals("DeleteFile")) {
				// The reload after a delete happens only when no other load is running. obj is the
				// entry deleted from the context menu; a batch delete sends none.
				fileFolderList.remove(msg.obj);
				customAdapter.notifyDataSetChanged();
				if (!loading) {
					toast(R.string.delete_done);
					handler_refresh();
				}
			}
			break;
		}
	}

	protected void startAnimation() {}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Returns the path of the innermost opened folder, or "root" with an empty trackList. Example:
	 * trackList holding a folder whose path is "/root/docs/" gives "/root/docs/". The result is
	 * stored as remotefullpath in the DB, and "root" is also the value downloadData looks the star
	 * and shared folder rows up by.
	 */
	protected String getAllPath() {
		int length = trackList.size();
		String path;
		if (length == 0) {
			path = "root";
		} else {
			path = trackList.get(length - 1).getPath();
		}
		return path;
	}

	/**
	 * Receives progress from the foreground Downloader built in onPrepareDialog. arg1 is the byte
	 * count so far; when it equals the dialog's maximum, the file size, the download record is
	 * dropped, the file moved out of the cache store and the DB row updated.
	 */
	private Handler downloadHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case IConfig.H_DOWNLOADING:
			case IConfig.H_DOWNLOAD_DONE:
				String url = (String) msg.getData().get("url");
				int appsize = msg.arg1;// 已经下载的文件大小
				downloadProDialog.setProgress(appsize);
				int sum = downloadProDialog.getMax();
				// Completion needs an exact match. Example: with a maximum of 5000, arg1 4096 only
				// moves the bar and arg1 5000 runs the finishing steps once.
				if (appsize == sum) {//下载完成
					downloader.delete(url);
					downloader.reset();
					try {
						if (!isDownloadOnly) {
							curFileAndFolder.setLocation(2);
							moveFileFromStore(curFileAndFolder);
							// In the search screen the row is not rewritten, because
							// updateFileFolderTYPE would stamp the entry with that screen's
							// getAllPath as its remote path.
							if (!(context instanceof SearchFileActivity)) {
								updateFileFolderTYPE(curFileAndFolder);
							}
							openFile();
						} else {
							curFileAndFolder.setLocation(1);
							moveFileFromStore(curFileAndFolder);
							if (!(context instanceof SearchFileActivity)) {
								updateFileFolderTYPE(curFileAndFolder);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						downloadProDialog.dismiss();
						toast("文件下载不成功");
						return;
					}
					downloadProDialog.dismiss();
					downloadProDialog.setProgress(0);
					customAdapter.notifyDataSetChanged();
				}
				break;
			// The downloader is reset only when a dialog exists, since onPrepareDialog only
			// creates a downloader when the dialog exists.
			case IConfig.H_DOWNLOAD_EXCEPTION:
				Bundle bundle = msg.getData();
				String downloadurl = (String) bundle.get("url");
				toast((String) bundle.get("MSG"));
				if (downloadProDialog != null) {
					downloadProDialog.dismiss();
					downloader.reset();
				}
				break;
			}
		}
	};
	
	/**
	 * Receives results from background service downloads started by serviceDownloadFile. Each
	 * message names the file by remote path and file name; findCurFile maps it to an entry, a
	 * finished download sets location 1, a failure location 14, and the list redraws. Other
	 * message kinds are ignored.
	 */
	public Handler serviceDownloadHandler = new Handler() {
		public void handleMessage(Message msg) {
			String url = (String) msg.getData().get("url");
			String remote = (String) msg.getData().get("remote");
			String filename = (String) msg.getData().get("filename");
			FileFolder ff = findCurFile(remote, filename);
			if (ff != null) {
				switch (msg.what) {
				case IConfig.H_DOWNLOAD_DONE:
					sysout("doing "	+(msg.what == IConfig.H_DOWNLOADING? "downloading":"download_done")+"   "	+ msg.arg1 + "   " + url);
					ff.setLocation(1);
					customAdapter.notifyDataSetChanged();
					break;
				case IConfig.H_DOWNLOAD_EXCEPTION:
					Bundle bundle = msg.getData();
					String downloadurl = (String) bundle.get("url");
					sysout(" doing exception --> " + downloadurl + " >> " + bundle.get("MSG"));
					ff.setLocation(14);
					customAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	};
	
	/**
	 * The URL depends on the folder: the star folder and the user's shared folder are fetched from
	 * the domain plus the md5 field of their root DB row, and every other folder from the mobile
	 * list endpoint, with the folder path passed separately. A missing root row throws a
	 * JiekException before any request.
	 */
	@Override
	protected void downloadData(String[] param) throws JiekException{
		loading = true;
		String ppath = param[0];
		String url = context.getString(R.string.api_domain);
		if (ppath.equals("/root/星标文件/")) {
			FileFolder ff = query("remotefullpath = ? and name = ? and userkey = ? ", new String[] {"root", "星标文件", UserInfo.username});
			if (ff == null) {
				throw new JiekException("DB无星标数据");
			}
			url += ff.getMd5();
		} else if (ppath.equals("/root/我的共享文件夹/")) {
			FileFolder ff = query("remotefullpath = ? and name = ? and userkey = ? ", new String[] {"root", "我的共享文件夹", UserInfo.username});
			if (ff == null) {
				throw new JiekException("DB无星标数据");
			}
			url += ff.getMd5();
		} else {
			url += context.getString(R.string.api_mobilelist);
		}
		List<FileFolder> list = HelperMethods.getFileFolderList(ActivityManager.getCurrent(), url, ppath, handler);
		// A load left by going back (loading2BackFolder) writes and shows nothing: the folder shown
		// is no longer ppath, or loading was cleared.
		if (!ppath.equals(getAllPath())) {
			return;
		}
		// insertList2DB writes only while loading is true, so a load cleared meanwhile leaves the
		// table as it was.
		insertList2DB(list);
		// sortArrayList builds a new customAdapter from the list without attaching it; notifyTask
		// or the folder-creation message attaches it on the UI thread.
		if (loading) {
			fileFolderList = list;
			sortArrayList();
		}
	}
	
	/**
	 * Finishes a successful load only while loading is still true, so a load cut short by
	 * loading2BackFolder or cancelProgressDeleteFiles changes nothing here. It attaches the
	 * adapter sortArrayList built, toasts only for pull-to-refresh, and stores the finish time in
	 * the session as "last_refreshtime" before showing it on the list header.
	 */
	@Override
	public void notifyTask(String[] msg){
		if (loading) {
			loading = false;
			
			listView.setAdapter(customAdapter);
			if(isRefresh){
				toast(R.string.refresh_success);
			}
			isRefresh = false;
			isFirstLoading = false;
			
			long refreshtime = new Date().getTime();
			setSession("last_refreshtime", refreshtime);
			listView.setLastUpdated(getString(R.string.refresh_time) + " " + Tools.getDateFormat(refreshtime));
			listView.onRefreshComplete();
			
			showTitle();
			viewLoading.setVisibility(View.GONE);
		}
	}

	/**
	 * Ends a failed load only while loading is true, by showing the folder's rows from the local
	 * table instead, so the screen keeps the last listing the DB holds.
	 */
	@Override
	public void notifyTaskError(String[] msg){
		if (loading) {
			loading = false;
			
			showDbFileFolderList();
			listView.onRefreshComplete();
			if(isRefresh){
				toast(R.string.refresh_failure);
			}
			isRefresh = false;
			isFirstLoading = false;
			viewLoading.setVisibility(View.GONE);
		}
		
	}

	protected void showTitle() {};
	
	/**
	 * Static, so every instance of every subclass shares the same folder stack; opening a folder
	 * pushes it, going back pops it, and an empty stack means root.
	 */
	protected static List<FileFolder> trackList = new ArrayList<FileFolder>();
	/**
	 * Copy of trackList taken just before the search screen opens.
	 */
	protected static List<FileFolder> trackListBeforeJump = new ArrayList<FileFolder>();

	/**
	 * Toggles select-all for every entry of fileFolderList, then relabels the button and updates
	 * the bottom buttons; with an empty adapter nothing changes.
	 */
	protected void selectall() {
		if (customAdapter.getCount() > 0) {//listview有内容
			hasSelectedAll = !hasSelectedAll;
			boolean hasSelectedFolder = false;
			for (FileFolder ff : fileFolderList) {
				ff.setChecked(hasSelectedAll);
				if (!hasSelectedFolder)
					hasSelectedFolder = true;
			}
			Button selectall_btn = (Button) findViewById(R.id.selectall_btn);
			selectall_btn.setText(hasSelectedAll ? R.string.unselect_cell_all
					: R.string.select_cell_all);
			customAdapter.notifyDataSetChanged();
			displayBottomBtn();
		}
	}

	/**
	 * Ignored while another load runs. The checked entries are taken once, before the thread
	 * starts, so later taps cannot change the batch. Cancelling the dialog clears loading and
	 * refreshes, but the request thread keeps running and still reports its result.
	 */
	protected void deleteSelectedList() {
		if (!loading) {
			final ArrayList<FileFolder> itemName = customAdapter.getCheckedItem();

			if (itemName.size() <= 0) {
				toast(R.string.removelist_isnull);
			} else {

				progressDialog = ProgressDialog.show(context, "", getString(R.string.loading));
				// The thread dismisses the dialog it was shown with: a cancel nulls the field.
				final ProgressDialog shownDialog = progressDialog;
				progressDialog.setCancelable(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						cancelProgressDeleteFiles();
					}
				});
				loading = true;
				new Thread() {
					public void run() {
						
						boolean exceptionFlag = false;
						
						Message msg = new Message();
						msg.what = 10;
						Bundle bundle = new Bundle();

						try {
							doPostFiles2removes(itemName);
						} catch (JiekException e) {
							// Error codes 400 and 410 reset the user session, open AuthActivity
							// over a cleared stack and finish this screen, with no error message
							// sent.
							if (e.errorcode == 400
									|| e.errorcode == 410) {

								initUserSession();

								Intent myIntent = new Intent(context, AuthActivity.class);
								myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(myIntent);
								ActivityManager.removeAll();
								finish();
								return;
							} else {
								msg.what = IConfig.H_DEL_EXCEPTION;
								// 415 and 403 get the no-permission text; every other code, and
								// any non-JiekException failure, the generic delete error.
								if (e.errorcode == 415 || e.errorcode == 403) {
									bundle.putString("MSG", getString(R.string.no_delete_weight));
								} else {
									bundle.putString("MSG", getString(R.string.delete_error));
								}
								exceptionFlag = true;
								msg.setData(bundle);
								handler.sendMessage(msg);
							}
						} catch (Exception e) {
							exceptionFlag = true;
							msg.what = IConfig.H_DEL_EXCEPTION;
							bundle.putString("MSG", getString(R.string.delete_error));
							msg.setData(bundle);
							handler.sendMessage(msg);
						}

						// loading is cleared before the success message so that the DeleteFile
						// branch of message 10 sees it false and reloads the folder.
						loading = false;
						if (!exceptionFlag) {
							msg = new Message();
							msg.what = 10;
							bundle = new Bundle();
							bundle.putString("EXECUTE", "DeleteFile");
							bundle.putString("MSG", getString(R.string.delete_done));
							msg.setData(bundle);
							handler.sendMessage(msg);
						}

						// Dismissed on this worker thread whether the request failed or not,
						// unless the session-reset path returned first.
						shownDialog.dismiss();
					};
				}.start();
				// Edit mode closes right away, while the delete still runs.
				switchingOperate();
			}
		}
	}

	/**
	 * Marks the next load as a first load and asks the UI thread, through H_REFRESH, to run
	 * refresh and startAnimation.
	 */
	protected void handler_refresh() {
		isFirstLoading = true;
		handler.sendEmptyMessage(IConfig.H_REFRESH);
	}
	
	/**
	 * Clears loading so a running downloadData or insertList2DB stops writing, drops the progress
	 * dialog and reloads the folder.
	 */
	protected void cancelProgressDeleteFiles() {
		if (loading) {
			loading = false;
		}
		
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		handler_refresh();
	}

	/**
	 * Called from a sort button inside the open sort bar: re-sorts into a new adapter, closes the
	 * bar through switchingOrderBy and attaches the new adapter.
	 */
	public void sortItem() {
		sortArrayList();
		switchingOrderBy();
		listView.setAdapter(customAdapter);
	}

	private View orderby, orderby_type, orderby_time, orderby_az;
	/**
	 * Works only in normal or sort-bar mode; in edit mode (operation 2) nothing happens. Opening
	 * the bar highlights the current sort, stops pull-to-refresh and sets operation 1; closing it
	 * restores both, saves sortType and sets operation 0.
	 */
	protected void switchingOrderBy() {
		
		if (operation <= 1) {
			
			LinearLayout layout = (LinearLayout) findViewById(R.id.orderby_layout);

			if (layout.getVisibility() == View.GONE) {
				orderby.setBackgroundResource(R.color.title_orderby_pressed);
				listView.setRefreshable(false);
				switch (sortType) {
				case 2:
					orderby_time.setBackgroundResource(R.drawable.sortby_middle_press);
					break;
				case 3:
					orderby_az.setBackgroundResource(R.drawable.sortby_right_press);
					break;
				default:
					orderby_type.setBackgroundResource(R.drawable.sortby_left_press);
				}

				showTitleSortType();
				showView(layout);
				operation = 1;
			} else {
				
				orderby.setBackgroundResource(R.color.title_orderby);
				listView.setRefreshable(true);
				operation = 0;
				showTitleSortType();
				setSession("author", sortType);
				hideView(layout);
			}
		}
	}

	/**
	 * Shows the title icon for the current sortType; values other than 2 and 3 get the type icon.
	 */
	protected void showTitleSortType() {
		switch (sortType) {
		case 2:
			orderby_image.setBackgroundResource(R.drawable.sortby_time_b);
			break;
		case 3:
			orderby_image.setBackgroundResource(R.drawable.sortby_az_b);
			break;
		default:
			orderby_image.setBackgroundResource(R.drawable.sortby_type_b);
			break;
		}
	}
	
	private LinearLayout operate_layout;
	// 0：普通，1：排序栏显示中，2：编辑模式
	private int operation = 0;
	/**
	 * Toggles edit mode. Opening it is refused while the sort bar is open, and an empty folder
	 * always ends in normal mode. At root the received-shares folder has its uncheck flag cleared
	 * on entry. showCheckBox then clears every check mark either way.
	 */
	protected void switchingOperate() {

		if (fileFolderList.size() > 0) {

			if (operate_layout.getVisibility() == View.GONE) {
				
				if (operation == 1) {
					return;
				}
				
				if (trackList.isEmpty()) {
					for (FileFolder ff : fileFolderList) {
						if (ff.isDir()
								&& ff.getName().equals(
										getString(R.string.receive_sharefolder))) {
							ff.setUncheck(false);
							break;
						}
					}
				}
				
				listView.setRefreshable(false);
				hideNavi();
			} else {
				showNavi();
				listView.setRefreshable(true);
			}
		} else {
			showNavi();
			listView.setRefreshable(true);
		}
		showCheckBox();
	}

	/**
	 * Leaves edit mode. If the sort bar is open (operation 1), switchingOrderBy closes it; with
	 * operation 2 that call does nothing, since it only acts up to 1, and operation is set to 0
	 * afterwards in both cases.
	 */
	protected void showNavi() {
		showChecked = false;
		ActivityManager.getHallTabActivity().showNavigation();
		showView(file_edit);
		hideView(file_edit_complete);
		hideView(operate_layout);
		if (operation != 0) {
			switchingOrderBy();
		}
		operation = 0;
	}

	/**
	 * Enters edit mode: check boxes shown, tab navigation hidden, operation 2, which also blocks
	 * long presses and sort-bar toggles.
	 */
	protected void hideNavi() {
		showChecked = true;
		ActivityManager.getHallTabActivity().hideNavigation();
		hideView(file_edit);
		showView(file_edit_complete);
		showView(operate_layout);
		operation = 2;
	}

	/**
	 * Clears all check marks and pushes showChecked into the adapter. In edit mode the bottom
	 * buttons get the shared listener, and delete, star and download start disabled until
	 * displayBottomBtn sees a check. An empty folder shows the list footer and detaches the edit
	 * button's listener.
	 */
	protected void showCheckBox() {

		if (customAdapter != null) {

			for (FileFolder ff : fileFolderList) {
				ff.setChecked(false);
			}
			customAdapter.setShowChecked(showChecked);
			customAdapter.notifyDataSetChanged();

			final Button delete_btn = (Button) findViewById(R.id.delete_btn);
			final Button selectall_btn = (Button) findViewById(R.id.selectall_btn);
			final Button download_btn = (Button) findViewById(R.id.download_btn);
			final Button star_btn = (Button) findViewById(R.id.star_btn);
			final Button complete_btn = (Button) findViewById(R.id.complete_btn);

			if (showChecked) {
				delete_btn.setOnClickListener(listener);
				selectall_btn.setOnClickListener(listener);
				download_btn.setOnClickListener(listener);
				star_btn.setOnClickListener(listener);
				complete_btn.setOnClickListener(listener);

				buttonEnable(delete_btn, false);
				buttonEnable(star_btn, false);
				buttonEnable(download_btn, false);
			}
			
			try {
				if (fileFolderList.size() == 0) {
					listView.showFooterView();
					file_edit.setOnClickListener(null);
					file_edit.setBackgroundResource(R.drawable.btn_edit_press);
					
				} else {
					listView.hideFooterView();
					file_edit.setOnClickListener(listener);
					file_edit.setBackgroundResource(R.drawable.selector_btn_edit);
				}
			} catch (Exception e) {
			}
		}
	}
	
	protected void moveFileFromStore(FileFolder ff) throws Exception {
		// 将store中的缓存文件移到本地目录（只下载时）或临时目录
		ff.setStorePath(getLocalCacheDirectory());
		
		// Copies the cached download from the cache store into the local directory when
		// isDownloadOnly is set, or the temporary one otherwise, then deletes the cache file.
		// Nothing happens when the cache file is missing. resolveInside throws IOException for a
		// name that would leave the target directory, which downloadHandler turns into a failed
		// download.
		File file = ff.getCacheStoreFile();
		if (file.exists()) {
			FileInputStream in = new FileInputStream(file);
			
			String path;
			if (isDownloadOnly) {
				path = getLocalDirectory();
			} else {
				path = getLocalTempDirectory();
			}
			path = resolveInside(path, ff.getLocalname());
			
			RandomAccessFile out = new RandomAccessFile(path, "rw");

			int len;
			int buffsize = 8096;
			byte[] buffer = new byte[buffsize];

			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			out.close();
			
			// The cache copy is deleted only after both streams closed, so a copy that throws
			// keeps its source.
			file.delete();
			customAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Without download permission the method only toasts. Calvibex files always go through
	 * downloadFile. For other files, a local or temporary copy is opened when its length equals
	 * getSize and downloaded otherwise; a running download only toasts, and a paused or failed one
	 * is downloaded again.
	 */
	protected void openFile() {
		if (!curFileAndFolder.isDownloadable()) {
			Toast.makeText(context, "对不起，您的权限不足", Toast.LENGTH_SHORT).show();
		} else if (!curFileAndFolder.isCalvibexFile()) {
			/*
			 * 1、如是本地文件，更新具体路径，然后打开
			 * 2、如是store文件，判断文件是否完整存在，是，打开，不是，下载
			 * 3、如是其他，下载
			 */
			if (curFileAndFolder.isLocalFile()) {
				curFileAndFolder.setStorePath(getLocalDirectory());
			} else if (curFileAndFolder.isTempLocalFile()) {
				curFileAndFolder.setStorePath(getLocalTempDirectory());
			} else {
				if (curFileAndFolder.isDownloading()) {
					toast(R.string.file_downloading);
					return;
				} else if (curFileAndFolder.isDownloadingPause() || curFileAndFolder.isFailure()) {
					downloadFile(curSel);
					return;
				}
			}
	
			if (!curFileAndFolder.getStoreFile().exists()) {// 文件不存在，下载
				if (downloadFile(curSel)) {
					toast(R.string.file_unexist_downloading);
				}
			} else if (curFileAndFolder.getStoreFile().length() - curFileAndFolder.getSize() != 0
					&& downloadFile(curSel)) {
				toast(R.string.file_unexist_downloading);
			} else {
				openLocalFile(curFileAndFolder);
			}
		} else {
			downloadFile(curSel);
		}
	}

	/**
	 * Handles the download-only menu item for curFileAndFolder. A file already in the temporary
	 * directory is copied to the local directory, marked location 1 and its temporary copy
	 * deleted; otherwise, or when that copy throws, the file goes to the background queue through
	 * add2DownloadTask.
	 */
	protected void downloadFile() {
		if (!curFileAndFolder.isDownloadable()) {
			toast(R.string.no_download_weight);
			return;
		}
		
		if (!curFileAndFolder.isLocalFile()) {
			if (curFileAndFolder.isTempLocalFile()) {
				// 临时目录中已有文件，直接移到本地目录
				curFileAndFolder.setStorePath(getLocalTempDirectory());
				File file = curFileAndFolder.getStoreFile();
				if (file.exists()) {
					try {
						String target = resolveInside(getLocalDirectory(), curFileAndFolder.getLocalname());
						FileInputStream in = new FileInputStream(file);
						RandomAccessFile out = new RandomAccessFile(target, "rw");
	
						int len;
						int buffsize = 8096;
						byte[] buffer = new byte[buffsize];
	
						while ((len = in.read(buffer)) != -1) {
							out.write(buffer, 0, len);
						}
						in.close();
						out.close();
						curFileAndFolder.setLocation(1);
						updateFileFolderTYPE(curFileAndFolder);
						file.delete();
						customAdapter.notifyDataSetChanged();
						toast(R.string.file_downloaded);
						return;
					} catch (FileNotFoundException e) {
					} catch (IOException e) {
					}
				}
			}
		}
		add2DownloadTask();
	}

	/*
	 * 文件加入后台下载队列
	 */
	private void add2DownloadTask() {
		// Marks the entry queued with location 11 and writes it to the DB before queuing, so a
		// reload keeps the mark through insertList2DB.
		isDownloadOnly = true;
		curFileAndFolder.setLocation(11);
		updateFileFolderTYPE(curFileAndFolder);
		serviceDownloadFile(curFileAndFolder);
	}

	/**
	 * Starts a download meant for opening. Folders, missing external storage and local files whose
	 * URL is already a service task return false with no dialog; otherwise confirmJAlert shows the
	 * progress dialog and true is returned. A negative id returns true without doing anything.
	 */
	protected boolean downloadFile(long selectedItemId) {
		if (selectedItemId >= 0) {
			final FileFolder ff = curFileAndFolder;
			if (ff.isDir()) {
				return false;
			} else if (!getExtStorageState()) {
				toast(R.string.noexternalstorage);
				return false;
			} else if (ff.isLocalFile() && myService.verifyDoingTask(getCurrentlyDownloadUrl(ff))) {
				toast("文件正在后台下载队列，请稍候");
				return false;
			}
			confirmJAlert();
		}
		return true;
	}

	/**
	 * Clears isDownloadOnly so the finished download opens the file. showDialog creates the dialog
	 * in onCreateDialog the first time and runs onPrepareDialog on every call, which is where the
	 * download starts.
	 */
	@Override
	protected void confirmJAlert() {
		isDownloadOnly = false;
		showDialog(IConfig.PROGRESS_DIALOG);
	}
	
	@Override
	protected void cancelJAlert() {
	}
	
	/**
	 * Runs the long-press menu for curFileAndFolder. The download item toggles: a local copy is
	 * deleted and the entry set back to location 0; anything else downloads. Removing a star
	 * refreshes the list; adding one does not.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.openfile: // 打开
			openFile();
			break;
		case R.id.sharefile: // 共享
			shareFile();
			break;
		case R.id.deletefile: // 删除
			deleteFile();
			break;
		case R.id.downloadfile: // 下载
			if (curFileAndFolder.isLocalFile()) {
				curFileAndFolder.setStorePath(getLocalDirectory());
				curFileAndFolder.removeStoreFile();
				curFileAndFolder.setLocation(0);
				updateFileFolderTYPE(curFileAndFolder);
				customAdapter.notifyDataSetChanged();
				toast("取消收藏完成");
			} else {
				downloadFile();
			}
			break;
		case R.id.star_filefolder: // 星标
			if (curFileAndFolder.isStar()) {
				starCancelFileFolder(curFileAndFolder);
				handler_refresh();
			} else {
				starFileFolder(curFileAndFolder);
			}
			break;
		case R.id.openfolder: // 打开文件夹
			openFolder();
			break;
		case R.id.deletefolder: // 删除文件夹
			deleteFolder();
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	protected void refresh() {};

	/**
	 * Pushes curFileAndFolder on trackList and reloads, so getAllPath now names the opened folder.
	 * Ignored while loading; an entry that is not openable only toasts.
	 */
	protected void openFolder() {
		if (!loading) {
			if (!curFileAndFolder.isOpenable()){
				Toast.makeText(context, "对不起，您的权限不足", Toast.LENGTH_SHORT).show();
			} else {
				isRefresh = false;
				isFirstLoading = true;
				listView.setRefreshable(true);

				if (showChecked) {
					ActivityManager.getHallTabActivity().hideNavigation();
				}
				hideView(findViewById(R.id.empty_layout));
				viewLoading.setVisibility(View.VISIBLE);
				
				trackList.add(curFileAndFolder);
				handler_refresh();
				
				buttonEnable((Button) findViewById(R.id.download_btn), false);
			}
		}
	}

	/**
	 * Asks how many shared subfolders the folder holds, on the calling thread, and mentions the
	 * count in the confirmation. Example: 2 gives a title warning that 2 shared folders will be
	 * dissolved. A lookup failure leaves -1 and the plain prompt; confirming runs
	 * processDeleteFolder.
	 */
	public void deleteFolder() {
		if (!curFileAndFolder.isDeletable()) {
			toast(R.string.no_delete_weight);
			return;
		}
		
		int shareFolderNum = -1;
		try {
			shareFolderNum = HelperMethods.getSubShareFolderNum(context, curFileAndFolder.getPath(), handler);
		} catch (JiekException e) {
			e.printStackTrace();
		}
		String title;
		if (shareFolderNum > 0) {
			title = "您确定要删除“" + curFileAndFolder.getName() + "”吗？其内的" + shareFolderNum + "个共享文件夹会被解散!";
		} else {
			title = context.getString(R.string.delete_prompt);
		}
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int which) {
							}
						})
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int whichButton) {
								processDeleteFolder();
							}
						}).show();
	}

	/**
	 * Marks the entry disabled at once, then deletes it on a worker thread. The message always
	 * carries EXECUTE DeleteFile; it stays message 10 on success, so handlerDoSomething removes
	 * the entry and reloads, and errors switch it to H_DEL_EXCEPTION.
	 */
	public void processDeleteFolder() {
		// The thread keeps to this entry: a tap meanwhile changes curFileAndFolder.
		final FileFolder ff = curFileAndFolder;
		final String[] itemName = {curFileAndFolder.getName()};
		
		curFileAndFolder.setDisable(true);
		customAdapter.notifyDataSetChanged();
		new Thread() {
			public void run() {
				loading = true;
				Message msg = new Message();
				msg.what = 10;
				msg.obj = ff;
				Bundle bundle = new Bundle();
				try {
					bundle.putString("EXECUTE", "DeleteFile");
					bundle.putString("MSG", getAllPath() + itemName[0]);

					StringBuilder uriBuilder = new StringBuilder(getString(R.string.api_domain)
							+ getString(R.string.api_removes));
					Map<String, String> params = new HashMap<String, String>();
					params.put("username", UserInfo.username);
					params.put("path", Tools.u8encode(ff.getPath()));

					d("删除文件前： " + ff);
					// A running download of this entry is paused in the service first, with
					// location 0 and the cache directory passed in remark.
					if (ff.isDownloading()) { //停止下载任务
						d("删除文件： " + ff);
						ff.setLocation(0);
						ff.setRemark(getLocalCacheDirectory());
						myService.pauseDownloadTask(ff);
					}
					String backString = doPost(uriBuilder.toString(), params);
					JSONObject json = new JSONObject(backString);
					JSONArray jsonArr = json.getJSONArray("data");
					JSONObject item = jsonArr.getJSONObject(0);
					// Only the first result item is checked, since one path is sent; a failed item
					// is toasted through H_BATCH_DEL_EXCEPTION.
					if (!item.getString("code").equals("SUCCESS")) {
						String srcPath = item.getString("srcpath");
						String errMessage = item.getString("message");
						Bundle tempBundle = new Bundle();
						tempBundle.putString("message", srcPath + " " + errMessage);
						Message message = Message.obtain();
						message.what = IConfig.H_BATCH_DEL_EXCEPTION;
						message.setData(tempBundle);
						handler.sendMessage(message);
					}
					bundle.putString("MSG1", backString);
					
					// A local copy is removed after the server request returns.
					if (ff.isLocalFile()) {
						ff.setStorePath(getLocalDirectory());
						ff.removeStoreFile();
					}
				} catch (JiekException e) {
					if (e.errorcode == 400 || e.errorcode == 410) {
						initUserSession();

						Intent myIntent = new Intent(context, AuthActivity.class);
						myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(myIntent);
						ActivityManager.removeAll();
						finish();
						return;
					} else {
						ff.setDisable(false);
						msg.what = IConfig.H_DEL_EXCEPTION;
						if (e.errorcode == 415 || e.errorcode == 403 || e.errorcode == 453) {
							bundle.putString("MSG", getString(R.string.no_delete_weight));
						} else {
							bundle.putString("MSG", "错误码：" + e.errorcode + "\n\n" + e.getMessage());
						}
					}
				} catch (Exception e) {					
					ff.setDisable(false);
					msg.what = IConfig.H_DEL_EXCEPTION;
					bundle.putString("MSG", getAllPath()
							+ itemName[0] + " ： " + getString(R.string.delete_error));
				}finally {
					loading = false;
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			};
		}.start();
	}

	public void shareFile() {
		if (!curFileAndFolder.isDownloadable()) {
			toast(R.string.no_share_weight);
			return;
		}
		// 10 matches no case in processSharefile's switch, so only the share dialog is shown.
		processSharefile(10);
	}

	public void deleteFile() {
		deleteFolder();
	}

	/**
	 * Builds a new customAdapter from fileFolderList with a search row (type 1) first. At root the
	 * entries are picked by name in a fixed order and anything else is left out; inside a folder,
	 * fileFolderList is sorted in place by sortType and added whole. The adapter is not attached
	 * here.
	 */
	protected void sortArrayList() {
		
		List<FileFolder> templist = new ArrayList<FileFolder>();
		
		if (trackList.isEmpty()) {//一级目录点击排序无效
			hideTitleBarIcon();
			FileFolder itemSearch = new FileFolder();
			itemSearch.setType(1);
			templist.add(itemSearch);
			FileFolder mydocument = null, sharefolder = null, 
					comfolder = null, star_folder = null, myshare_folder = null;
			
			// Each name is matched against string resources; if two entries share a name, the
			// later one is kept.
			for (FileFolder ff : fileFolderList) {
				String name = ff.getName();
				if (name.equals(context.getString(R.string.i_folder_mydocument))) {
					mydocument = ff;
				} else if (name.equals(context.getString(R.string.receive_sharefolder))) {
					sharefolder = ff;
				} else if (name.equals(context.getString(R.string.i_folder_comdocument))) {
					comfolder = ff;
				} else if (name.equals(context.getString(R.string.i_star_folder))) {
					star_folder = ff;
				} else if (name.equals(context.getString(R.string.i_myshare_folder))) {
					myshare_folder = ff;
				}
			}
			if (mydocument != null) {
				templist.add(mydocument);
			}
			if (sharefolder != null) {
				templist.add(sharefolder);
			}
			if (comfolder != null) {
				templist.add(comfolder);
			}
			if (star_folder != null) {
				// A filter row (type 2) is only added with the star folder, placed just before it.
				// Example root order: search, my documents, received shares, company documents,
				// filter, star folder, my shared folder, each present only if found.
				FileFolder itemFilter = new FileFolder();
				itemFilter.setType(2);
				templist.add(itemFilter);
				templist.add(star_folder);
			}
			if (myshare_folder != null) {
				templist.add(myshare_folder);
			}
			
		} else {
			showTitleBarIcon();
			FileFolder itemSearch = new FileFolder();
			itemSearch.setType(1);
			templist.add(itemSearch);
			// 排序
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
			
			templist.addAll(fileFolderList);
		}
		customAdapter = new CustomAdapter(templist);
		customAdapter.setShowChecked(showChecked);
		customAdapter.setCheckBoxListener(checkboxListener);
	}
	
	protected void hideTitleBarIcon() {};
	protected void showTitleBarIcon() {};
	
	/**
	 * Rows of the current folder with any location other than 0.
	 */
	protected ArrayList<FileFolder> getDownloadedList() { //获得本目录有下载状态的列表
		initDBHelper();
		return   dbHelper.query("filelist", 
				"remotefullpath = ? and userkey = ? and location <> 0",
				new String[] { getAllPath(), UserInfo.username });
	}
	
	/**
	 * Shows the current folder from the local table: the row for the folder itself gives
	 * folderWeight, the rows with the listed location values become fileFolderList, and the list
	 * is sorted and attached at once. At root the received-shares folder is marked uncheckable.
	 */
	protected void showDbFileFolderList() {
		
		initDBHelper();
		int size = trackList.size();
		if (size > 0) {
			String lastName = trackList.get(size - 1).getName();
			String pPath = trackList.get(size - 1).getPath();
			folderWeight = dbHelper.query("remotefullpath = ? and name=? and userkey = ?", new String[] {pPath, lastName, UserInfo.username});
		} else {
			folderWeight = 0;
		}
		
		fileFolderList = dbHelper.query("filelist", 
				"remotefullpath = ? and userkey = ? and location in (0, 1, 2, 11, 12, 13, 14) ",
				new String[] { getAllPath(), UserInfo.username });
		if (trackList.isEmpty()) {
			for (FileFolder ff : fileFolderList) {
				if (ff.isDir() && ff.getName().equals(getString(R.string.receive_sharefolder))) {
					ff.setUncheck(true);
					break;
				}
			}
		}
		sortArrayList();
		listView.setAdapter(customAdapter);
		showTitle();
	}
	
	/**
	 * Sets the store path for location 1 (local directory) or 2 (temporary directory), leaves it
	 * for other values, stamps the entry with the current folder as remote path and passes
	 * location, remote path and name to the DB update.
	 */
	protected void updateFileFolderTYPE(FileFolder ff) {
		switch (ff.getLocation()) {
		case 1:
			ff.setStorePath(getLocalDirectory());
			break;
		case 2:
			ff.setStorePath(getLocalTempDirectory());
			break;
		}
		ff.setRemotefullpath(getAllPath());
		dbHelper.update(ff.getLocation(), ff.getRemotefullpath(), ff.getName());
	}
	
	/**
	 * Same remote-path stamp for a batch, written in one DB call.
	 */
	protected void updateFileFolderSet(Set<FileFolder> set) {
		for (FileFolder ff : set) {
			ff.setRemotefullpath(getAllPath());
		}
		dbHelper.update(set);
	}
	
	// insertOrUpdate
	protected synchronized void insertList2DB(List<FileFolder> itemlist) {

		// Replaces the current folder's rows with itemlist while loading is true, keeping each
		// file's download state: rows with a non-zero location are read first, rows below location
		// 21 deleted, and an incoming entry takes the location of the first saved row with the
		// same name. Example: a saved "a.pdf" at location 1 and an incoming "a.pdf" at 0 give a
		// new row at 1. Rows at 21 or above outlive the delete.
		if (loading) {
			String thisRemotePath = getAllPath();

			// 获得本目录有下载状态的列表
			List<FileFolder> listFF = getDownloadedList();

			dbHelper.delete(
					"filelist",
					"remotefullpath = ? and userkey = ?  and location < 21",
					new String[] { thisRemotePath, UserInfo.username });

			for (FileFolder ff : itemlist) {
				for (FileFolder tf : listFF) {
					if (tf.getName().equals(ff.getName())) {
						ff.setLocation(tf.getLocation());
						// Each saved row is used for one entry only; breaking right after remove
						// stops the for-each before it touches the changed list.
						listFF.remove(tf);
						break;
					}
				}

				// A cleared loading flag stops the loop, leaving only the rows inserted so far.
				if (!loading) { //中途取消
					return;
				}

				// At root the received-shares folder is stored with an empty share value and the
				// uncheck flag.
				if (trackList.isEmpty()
						&& ff.getName().equals(getString(R.string.receive_sharefolder))) {
					ff.setShare("");
					ff.setUncheck(true);
				}
				
				ContentValues values = new ContentValues();
				values.put("time", ff.getTimeModified());
				values.put("dir", ff.isDir());
				values.put("name", ff.getName());
				values.put("share", ff.getShare());
				values.put("version", ff.getVersion());
				values.put("size", ff.getSize());
				values.put("userkey", UserInfo.username);
				ff.setRemotefullpath(thisRemotePath);
				values.put("remotefullpath", thisRemotePath);
				values.put("remark", ff.getRemark());
				values.put("location", ff.getLocation());
				values.put("md5", ff.getMd5());
				values.put("arg1", ff.getStar());
				values.put("path", ff.getPath());
				values.put("sharefolderflag", ff.getShareFolderFlag());
				try {
					insert("filelist", values);
				} catch (Exception e) {
					// An insert failure also stops the loop for the remaining entries.
					e.printStackTrace();
					return;
				}
			}
		}
	}

	/**
	 * Looks up the title bar and sort views and attaches the shared listener; switchingOperate,
	 * switchingOrderBy and showNavi use these fields, so this has to run first.
	 */
	protected void addBtnListener() {
		operate_layout = (LinearLayout) findViewById(R.id.operate_linearLayout);

		titleView = (TextView) findViewById(R.id.nvai_title);
		back_btn = (Button) findViewById(R.id.back_btn);
		file_edit_complete = (Button) findViewById(R.id.file_edit_complete);
		orderby_image = (ImageView) findViewById(R.id.orderby_image);
		file_edit = (ImageView) findViewById(R.id.file_edit);
		orderby = findViewById(R.id.orderby);
		orderby_type = findViewById(R.id.orderby_type);
		orderby_time = findViewById(R.id.orderby_time);
		orderby_az = findViewById(R.id.orderby_az);

		back_btn.setOnClickListener(listener);
		file_edit_complete.setOnClickListener(listener);
		file_edit.setOnClickListener(listener);
		orderby.setOnClickListener(listener);
		orderby_type.setOnClickListener(listener);
		orderby_time.setOnClickListener(listener);
		orderby_az.setOnClickListener(listener);
	}
	
	/**
	 * Handles the title bar, sort bar and bottom buttons. During a load or refresh only back
	 * works: it drops the load, pops the folder and shows its cached rows. Buttons and other views
	 * are told apart with instanceof, because the edit icon and sort views are not Buttons.
	 */
	protected View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			if (isRefresh || loading) {
				if (v instanceof Button && v.getId() == R.id.back_btn) {
					loading2BackFolder();
					backFolder();
					showDbFileFolderList();
				} else {
					toast(R.string.loading);
				}
				return;
			}
			Button btn;
			if (v instanceof Button) {
				btn = (Button) v;
				switch (btn.getId()) {
				case R.id.back_btn:
					
					// At root, back finishes the current activity instead of popping.
					if (trackList.isEmpty()) {
						ActivityManager.getCurrent().finish();
					} else {
						backFolder();
						showDbFileFolderList();
					}
					break;
				case R.id.file_edit_complete:
					switchingOperate();//退出编辑模式
					break;
				case R.id.complete_btn: // 完成
					switchingOperate();
					break;
				case R.id.star_btn: // 星标文件
					starFiles();
					break;
				case R.id.download_btn: // 下载文件
					downloadSelectedList();
					break;
				case R.id.delete_btn: // 删除文件
					deleteSelectedList();
					break;
				case R.id.selectall_btn: // 全选文件
					selectall();
					break;
				}
			} else {
				switch (v.getId()) {
				case R.id.orderby: // 排序
					orderby_type.setBackgroundResource(R.drawable.selector_sort_type);
					orderby_time.setBackgroundResource(R.drawable.selector_sort_time);
					orderby_az.setBackgroundResource(R.drawable.selector_sort_az);
					switchingOrderBy();
					break;
				case R.id.file_edit: // 显示checkbox
					switchingOperate();
					break;
				case R.id.orderby_type: // 按文件类型排序
					sortType = 1;
					sortItem();
					break;
				case R.id.orderby_time: // 按时间排序
					sortType = 2;
					sortItem();
					break;
				case R.id.orderby_az: // 按名称排序
					sortType = 3;
					sortItem();
					break;
				}
			}
		}
	};

	protected boolean hasSelectedAll = false;

	int folderWeight = 0;
	/**
	 * Each check box tap re-evaluates which bottom buttons are enabled.
	 */
	protected CustomAdapter.OnClickCheckboxListener checkboxListener = new CustomAdapter.OnClickCheckboxListener() {
		public void onClickCheckbox(int position) {

			displayBottomBtn();
		}
	};
	
	/**
	 * With nothing checked, delete, download and star are all disabled. Otherwise delete and star
	 * are enabled, and download only when no folder is checked. Example: two files checked enable
	 * all three; a file and a folder leave download disabled.
	 */
	private void displayBottomBtn() {
		
		boolean isAllFiles = true;
		Button del_btn = (Button) findViewById(R.id.delete_btn);
		Button down_btn = (Button) findViewById(R.id.download_btn);
		Button star_btn = (Button) findViewById(R.id.star_btn);
		List<FileFolder> checkedList = customAdapter.getCheckedItem();
		for (FileFolder ff : checkedList) {
			if (ff.isDir()) {
				isAllFiles = false;
				break;
			}
		}
		if (checkedList.isEmpty()) {
			del_btn.setBackgroundResource(R.drawable.delete_press);
			buttonEnable(del_btn, false);

			down_btn.setBackgroundResource(R.drawable.downdown_press);
			buttonEnable(down_btn, false);
			
			star_btn.setBackgroundResource(R.drawable.download_press);
			buttonEnable(star_btn, false);
		} else {
			if (isAllFiles) {
				down_btn.setBackgroundResource(R.drawable.downdown);
				buttonEnable(down_btn, true);
			} else {
				down_btn.setBackgroundResource(R.drawable.downdown_press);
				buttonEnable(down_btn, false);
			}
			del_btn.setBackgroundResource(R.drawable.delete);
			buttonEnable(del_btn, true);
			
			star_btn.setBackgroundResource(R.drawable.download);
			buttonEnable(star_btn, true);
		}
	}

	/**
	 * Attaches a first adapter built straight from fileFolderList, without the search row, and
	 * sets the pull-to-refresh, tap and long-press handlers.
	 */
	protected void addListViewListener() {
		customAdapter = new CustomAdapter(fileFolderList);
		listView.setAdapter(customAdapter);
		customAdapter.areAllItemsEnabled();

		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				isRefresh = true;
				refresh();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				if (isRefresh) {
					toast(R.string.loading);
					return;
				}
				
				if (customAdapter == null) {
					return;
				} else {
					curSel = position - 1;
					curFileAndFolder = (FileFolder) parent.getItemAtPosition(position);
					// Type 0 is a file or folder, type 1 the search row, and other types such as
					// the filter row do nothing.
					switch (curFileAndFolder.getType()) {
					case 0:
						// In edit mode a tap toggles the entry's check unless its uncheck flag is
						// set; outside it, folders and entries of size -1 open as folders,
						// everything else as files.
						if (showChecked) {
							if (!curFileAndFolder.isUncheck() && view instanceof LinearLayout) {
								CheckBox cb = (CheckBox) view .findViewById(R.id.filefolder_checkBox);
								cb.setChecked(curFileAndFolder.switchChecked());
								displayBottomBtn();
							}
						} else {
							if (curFileAndFolder.isDir() || curFileAndFolder.getSize() == -1) {
								openFolder();
							} else {
								openFile();
							}
						}
						break;
					case 1://搜索栏
						// trackList is copied before the search screen opens.
						trackListBeforeJump.clear();
						trackListBeforeJump.addAll(trackList);
						jumpIntent(SearchFileActivity.class);
						break;
					default:
						break;
					}
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				if (isRefresh) {
					toast(R.string.loading);
					return true;
				}
				
				// Long presses are refused in sort-bar mode and edit mode with a matching toast.
				if (operation > 0) { //显示操作标签
					switch (operation) {
					case 1:
						toast(R.string.operation_orderby);
						return true;
					case 2:
						toast(R.string.operation_check);
						return true;
					}
					return true;
				}
				
				curFileAndFolder = (FileFolder) parent.getItemAtPosition(position);
				int i = position - 1;
				
				if (customAdapter == null) {
					return true;
				} else {
					curSel = i;
					if (curFileAndFolder.getType() == 1) {//搜索
						return true;
					}
					// Returning false lets the list's default long-press handling run; true
					// swallows it for the search row.
					return false;
				}
			}// onItemLongClick
		});
	}

	protected void backHomePage() {};

	/**
	 * Builds the foreground download dialog with the entry's size as its maximum, the share-type
	 * list and the upload-type list. Cancelling the download dialog pauses the download through
	 * cancelProgressdlg.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
		case IConfig.PROGRESS_DIALOG:
			downloadProDialog = new JiekProgressDialog(this);
			downloadProDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			downloadProDialog.setMax(curFileAndFolder != null ? (int) curFileAndFolder.getSize() : 0);
			downloadProDialog.setProgress(0);
			downloadProDialog.setMessage(getString(R.string.downloading));
			downloadProDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cancelProgressdlg();
				}
			});
			dlg = downloadProDialog;
			break;
		case IConfig.SHARELIST_DIALOG:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(curFileAndFolder.getName());
			
			builder.setItems(R.array.sharetype, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					processSharefile(which);
				}
			});
			dialog = builder.create();
			dlg = dialog;
			break;
		case IConfig.UPLOAD_DIALOG:
			dialog = null;
			AlertDialog.Builder abuilder = new AlertDialog.Builder(this);
			abuilder.setTitle(R.string.upload_type);
			abuilder.setItems(R.array.upload_type, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					chooserUploadType(which);
				}
			});
			dialog = abuilder.create();
			dlg = dialog;
			break;
		default:
			dlg = null;
			break;
		}
		return dlg;
	}

	public void updateProgressNumber() {
		downloadProDialog.setMax(curFileAndFolder != null ? (int) curFileAndFolder.getSize() : 0);
		downloadProDialog.setProgress(0);
	}

	/**
	 * Each time the download dialog is shown, the cache and temporary directories are created if
	 * missing, the dialog is reset for curFileAndFolder, any earlier Downloader is paused and a
	 * new one is started into the cache directory. On Wi-Fi it gets the local IPv4 address and its
	 * p2p flag, which the search screen turns off.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		switch (id) {
		case IConfig.PROGRESS_DIALOG:
			if (downloadProDialog != null) {
				try {
					FileUtil.existFile(getLocalCacheDirectory());
					FileUtil.existFile(getLocalTempDirectory());
				} catch (IOException e) {
					Message msg = new Message();
					// Message -2 with the failing path in MSG; the download is not started.
					msg.what = -2;
					Bundle data = new Bundle();
					data.putString("MSG", getLocalTempDirectory() + " 路径无法创建，可能是SDCARD不存在");
					msg.setData(data);
					handler.sendMessage(msg);
					return;
				}
				if (curFileAndFolder != null) {
					downloadProDialog.setProgress(0);
					downloadProDialog.setMax((int) curFileAndFolder.getSize());
					downloadProDialog.setMessage(getString(R.string.downloading) + "\n\n" + curFileAndFolder.getName());
					
					String path;
					try {
						path = resolveInside(getLocalCacheDirectory(), curFileAndFolder.getName());
					} catch (IOException e) {
						e.printStackTrace();
						toast("文件下载不成功");
						return;
					}
					
					if (downloader != null) {
						downloader.pause();
					} else {
						e("　新加进的任务："+ curFileAndFolder);
					}
					downloader = new Downloader(curFileAndFolder, getCurrentlyDownloadUrl(curFileAndFolder), path, 1, this, downloadHandler, null);
					if (isWifi()) {
						if (this instanceof SearchFileActivity) {
							downloader.setP2pflag(false);
						} else {
							downloader.setP2pflag(true);
						}
						downloader.setMyip(getLocalIpAddress());
					}
					if (!downloader.isdownloading()) {
						downloader.download();	// 下载开始
					}
				}
			}
			break;
		case IConfig.SHARELIST_DIALOG:
			if (dialog != null) {
				dialog.setTitle(curFileAndFolder.getName());
			}
			break;

		}
	}
	
	/**
	 * Joins base and name, checks that the canonical result lies under the canonical base
	 * directory, and returns the plain joined path. Example: base "/sdcard/x/" with "a.txt" gives
	 * "/sdcard/x/a.txt", while "../y" resolves to "/sdcard/y" and throws. base needs a trailing
	 * separator: "/sdcard/x" with "a.txt" gives "/sdcard/xa.txt", which fails the check.
	 */
	private String resolveInside(String base, String name) throws IOException {
		String dirPath = new File(base).getCanonicalPath();
		String targetPath = new File(base + name).getCanonicalPath();
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		if (!targetPath.startsWith(prefix)) {
			throw new IOException("Invalid file name: " + name);
		}
		return base + name;
	}

	/**
	 * Download URL for an entry: domain, download endpoint and the encoded path as "path". The
	 * same string identifies the task to the service in verifyDoingTask. If encoding fails, the
	 * URL ends at "?path=".
	 */
	private String getCurrentlyDownloadUrl(FileFolder fileFolder) {
		StringBuilder uriBuilder = new StringBuilder(getString(R.string.api_domain) 
				+ getString(R.string.api_download));
		uriBuilder.append("?path=");
		try {
			uriBuilder.append(Tools.u8encode(fileFolder.getPath()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return uriBuilder.toString();
	}

	protected void uploadFiles_menu() {
		showDialog(IConfig.UPLOAD_DIALOG);
	}
	
	public void createFolder() {
		getFolderNameAndCreateFolder(this);
	}
	
	/**
	 * 查找文件夹名称是否存在
	 * @param fileFolderName
	 * @return
	 */
	private boolean findFolderName(String fileFolderName) {
		
		// Exact, case-sensitive match against folder names only, so a file with the same name does
		// not block a folder.
		for (FileFolder ff : fileFolderList) {
			if (ff.isDir() && ff.getName().equals(fileFolderName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Shows a name dialog and validates the name: empty after trimming, characters
	 * Tools.fileNameFilter rejects, an existing folder name, or a current path longer than 200
	 * characters each toast and keep the dialog open. A valid name closes it, disables back and
	 * new folder, and posts the mkdir request on a worker thread; success comes back as message 10
	 * with EXECUTE CreateFolder and the new entry.
	 */
	public void getFolderNameAndCreateFolder(Context context) {
		try {
			dialog = new Dialog(context);
			dialog.setTitle(R.string.create_folder_title);
			LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    final View myView = factory.inflate(R.layout.addtext, null);
		    dialog.setContentView(myView); 
			dialog.show();
			
			final EditText edtText = (EditText) myView.findViewById(R.id.editText);
			edtText.setHint(R.string.create_folder_hint);

			Button enterbtn = (Button) myView.findViewById(R.id.enter);
			enterbtn.setText(R.string.confirm);
			enterbtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String textFolderName = edtText.getText().toString();
					if (textFolderName == null || textFolderName.trim().equals("")) {
						toast(R.string.create_folder_isnull);
					} else {
						textFolderName = textFolderName.trim();
						if (!Tools.fileNameFilter(textFolderName)) {
							toast(getString(R.string.folder_filter_error) + "  /\\:*?\"<>|");
							return;
						} else if (findFolderName(textFolderName)) {
							toast(R.string.create_folder_exist);
							return;
						} else if (getAllPath().length() > 200) {
							toast(R.string.create_folder_toolong);
							return;
						}
						dialog.dismiss();
						//新建文件夹时，禁用返回和新建按钮
						
						findViewById(R.id.back_btn).setClickable(false);
						findViewById(R.id.new_folder).setClickable(false);
						
						viewLoading.setVisibility(View.VISIBLE);
						
						final FileFolder ff = new FileFolder();
						ff.setName(textFolderName);
						// The new folder's path is the current path plus the name and "/", the
						// form downloadData receives and getAllPath later returns.
						ff.setPath(getAllPath() + textFolderName + "/");
						ff.setDir(true);
						ff.setShareFolderFlag("0");
						ff.setStar(0);
						ff.setTimeModified(System.currentTimeMillis());
						ff.setLocation(0);
						ff.setMd5("");
						ff.setRemotefullpath(getAllPath());
						ff.setShare("");
						ff.setVersion(0);
						ff.setSize(0);
						
						new Thread() {
							public void run() {
								Message msg = new Message();
								msg.what = 10;
								Bundle bundle = new Bundle();
								try {
									bundle.putString("EXECUTE", "CreateFolder");
									bundle.putParcelable("MSG", ff);

									String url = getString(R.string.api_domain) + getString(R.string.api_mkdir);
									Map<String, String> params = new HashMap<String, String>();
									params.put("username", UserInfo.username);
									params.put("isSafe", "0");
									params.put("newDir", u8encode(ff.getPath()));
									String backString = doPost(url, params);
									bundle.putString("MSG1", backString);
								} catch (Exception e) {
									// Failure becomes message -2 with a text; 415 or 403 get the
									// no-permission text.
									msg.what = -2;
									bundle.putString("MSG", getString(R.string.create_folder_error));
									if (e instanceof JiekException) {
										JiekException jiekE = (JiekException) e;
										if (jiekE.errorcode == 415
												|| jiekE.errorcode == 403) {
											bundle.putString("MSG", getString(R.string.no_create_weight));
										}
									}
								} finally {
									msg.setData(bundle);
									handler.sendMessage(msg);
								}
							};
						}.start();
					}
				}
			});
			Button cancelbtn = (Button) myView.findViewById(R.id.back);
			cancelbtn.setText(R.string.cancel);
			cancelbtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Only choice 0 is handled: it sends domain plus current path plus name as plain text through
	 * a chooser.
	 */
	public void sendMail(int which) {
		switch (which) {
		case 0:
			String path = getString(R.string.api_domain) + getAllPath() + curFileAndFolder.getName();
			Intent email = new Intent(android.content.Intent.ACTION_SEND);
			email.setType("plain/text");
			String emailSubject = "share file or folder";
			email.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
			email.putExtra(android.content.Intent.EXTRA_TEXT, path);
			startActivity(Intent.createChooser(email, getString(R.string.chooser_email)));
			break;
		}
	}
	
	/**
	 * Indices follow R.array.upload_type: 0 images, 1 video, 2 files.
	 */
	public void chooserUploadType(int which) {
		switch (which) {
		case 0://照片
			uploadImages();
			break;
		case 1://视频
			uploadVideo();
			break;
		case 2:
			uploadFiles();
			break;
		}
	}
	
	protected void uploadImages() {
		jumpUploadIntent(UploadImagesActivity.class);
	}
	protected void uploadVideo() {
		jumpUploadIntent(UploadVideosActivity.class);
	}
	protected void uploadFiles() {
		jumpUploadIntent(UploadFileActivity.class);
	}
	protected void jumpUploadIntent(Class cla) {};
	
	/**
	 * Requests a share link on the calling thread, parses it, shows the share dialog and then
	 * sends it by whichmenu: 0 email, 1 SMS, 2 clipboard, any other value nothing more. Error
	 * codes 453, 415 and 403 give the no-permission text; an empty reply or parse failure gives
	 * the share error.
	 */
	public void processSharefile(int whichmenu) {
		
		StringBuilder uriBuilder = new StringBuilder(context.getString(R.string.api_domain) + context.getString(R.string.api_fileshare));

		String sharelink;
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("deadline", "");
			params.put("auth", "1");
			params.put("all", "1");
			params.put("path", Tools.u8encode(curFileAndFolder.getPath()));
			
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
			return;
		}
		
		try {
			sharelink = ShareLink_Parse.parse(sharelink);
		} catch (Exception e) {
			e.getStackTrace();
			toast(R.string.share_error);
			return;
		}
		
		showShareDialog(sharelink, curFileAndFolder);
		switch (whichmenu) {
		case 0:
			Intent it = new Intent(Intent.ACTION_SEND);
			it.setType("plain/text");
			String emailBody = "下载地址: " + sharelink + "文件名：" + curFileAndFolder.getName() + "\n文件大小：" + curFileAndFolder.getSizeAndUnits();
			it.putExtra(android.content.Intent.EXTRA_SUBJECT, curFileAndFolder.getName());
			it.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
			startActivity(Intent.createChooser(it, "请选择邮件发送软件"));
			break;
		case 1:
			Uri smsToUri = Uri.parse("smsto:");
			Intent mIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
			mIntent.putExtra("sms_body", curFileAndFolder.getName() + ": " + sharelink);
			startActivity(mIntent);
			break;
		case 2:
			ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
			clip.setText(sharelink);
			if (clip.hasText()) {
				toast(R.string.sharelink_success);
			} else {
				toast(R.string.sharelink_failure);
			}
			break;
		}
	}

	/**
	 * Pauses only a Downloader that is still running, and resets the bar.
	 */
	public void cancelProgressdlg() {
		if (downloader != null && downloader.isdownloading()) {
			downloader.pause();
			downloadProDialog.setProgress(0);
		}
	}

	/**
	 * On RESULT_OK the activity re-registers and reinitialises its preferences and DB; request 1
	 * shows the cached rows and request 2 reloads.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case RESULT_OK:
			ActivityManager.add(this);
			initSharedPreferences();
			initDBHelper();
			
			if (requestCode == 1) {
				showDbFileFolderList();
			} else if (requestCode == 2) {
				refresh();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * If any folder is checked, it is unchecked and the whole batch is refused. A file is skipped
	 * when a DB row with the same remote path, name and size is local or temporary (location 1 or
	 * 2). Temporary files are copied to local. The rest are marked 11 and queued. A checked entry
	 * without download permission refuses the batch.
	 */
	protected void downloadSelectedList() {
		for (FileFolder ff : customAdapter.getCheckedItem()) {
			if (!ff.isDownloadable()) {
				toast(R.string.no_download_weight);
				return;
			}
		}
		
		if (!getExtStorageState()) {
			toast(R.string.noexternalstorage);
			return;
		}
		boolean flag = false;
		for (FileFolder ff : customAdapter.getCheckedItem()) {
			if (ff.isDir()) {
				ff.setChecked(false);
				flag = true;
			}
		}
		if (flag) {
			customAdapter.notifyDataSetChanged();
			toast(R.string.downloadlist_donotfolder);
			return;
		} else if (customAdapter.getCheckedItem().size() == 0) {
			toast(R.string.downloadlist_isnull);
			return;
		}
		// loading stays true until the queue work below finishes.
		loading = true;
		
		HashSet<FileFolder> tmpset = new HashSet<FileFolder>();
		ArrayList<FileFolder> dbFolderList = getDbDownloadedList();
		boolean addFlag = false;
		// addFlag is reset for each file, and a matching DB row clears it. Example: "a.txt" of
		// 1200 bytes is skipped if the folder has a local row "a.txt" of 1200 bytes, but queued
		// again if that row says 1000.
		for (FileFolder ff : customAdapter.getCheckedItem()) {
			if (!ff.isDir()) {
				addFlag = true;
				for (FileFolder dbFileFolder : dbFolderList) {
					if (ff.getRemotefullpath().equals(dbFileFolder.getRemotefullpath())
							&& ff.getName().equals(dbFileFolder.getName())
							&& ff.getSize() == dbFileFolder.getSize()) {
						addFlag = false;
					}
				}
				// A successful copy also clears addFlag; a copy that throws leaves it, so the file
				// is queued.
				if (ff.isTempLocalFile()) {
					ff.setStorePath(getLocalTempDirectory());
					File file = ff.getStoreFile();
					if (file.exists()) {
						FileInputStream in;
						try {
							String target = resolveInside(getLocalDirectory(), ff.getLocalname());
							in = new FileInputStream(file);
							RandomAccessFile out = new RandomAccessFile(target, "rw");
	
							int len;
							byte[] buffer = new byte[8096];
							while ((len = in.read(buffer)) != -1) {
								out.write(buffer, 0, len);
							}
							in.close();
							out.close();
							ff.setLocation(1);
							updateFileFolderTYPE(ff);
							file.delete();
							addFlag = false;
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				if (addFlag) {
					ff.setLocation(11);
					ff.setStorePath(getLocalDirectory());
					tmpset.add(ff);
				}
			}
		}
		// DB rows are updated before queuing so the location 11 mark survives a reload.
		if (tmpset.size() > 0) {
			updateFileFolderSet(tmpset);
			for (FileFolder ff : tmpset) {
				// isFresh false skips the per-task redraw; the list is redrawn once at the end.
				serviceDownloadFile(false, ff);
			}
		}
		loading = false;
		// toastCount reports the tasks added and resets the counter for the next batch.
		toastCount(downloadTaskCount);
		
		switchingOperate();
		customAdapter.notifyDataSetChanged();
		
	}
	
	
	/*
	 * 获得本目录已下载到本地或临时目录的文件，用于批量下载时跳过。
	 */
	protected ArrayList<FileFolder> getDbDownloadedList() {
		initDBHelper();
		return   dbHelper.query("filelist", 
				"remotefullpath = ? and userkey = ? and dir = 0 and location in (1 , 2) ",
				new String[] { getAllPath(), UserInfo.username });
	}

	/**
	 * Queues one file after checking external storage and reports the result through toastCount.
	 */
	public synchronized void serviceDownloadFile(final FileFolder ff) {
		
		if (!getExtStorageState()) {
			toast(R.string.noexternalstorage);
			return;
		}
		
		serviceDownloadFile(true, ff);
		toastCount(downloadTaskCount);		
	}

	private int downloadTaskCount = 0;
	
	/*
	 * 将下载任务加入后台服务队列
	 */
	public synchronized void serviceDownloadFile(boolean isFresh, final FileFolder ff) {
		
		// Queues one download on the background service, into the cache directory under the
		// entry's name. A name leaving that directory ends the call without a task. When the
		// service accepts the task, it is started and downloadTaskCount counts it; an exception,
		// such as a missing service, only toasts.
		try {
			FileUtil.existFile(getLocalCacheDirectory());
		} catch (IOException e1) {
		}
		
 	    String path;
		try {
			path = resolveInside(getLocalCacheDirectory(), ff.getName());
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		TaskInfo ti = new TaskInfo(40, getCurrentlyDownloadUrl(ff), path, ff.getName(), (int) ff.getSize(), null, null, ff);
		try {
			if (myService.addTask(ti)) {
				myService.doDownloadTast(); //进入下载
				if (isFresh) {
					customAdapter.notifyDataSetChanged();
				}
				downloadTaskCount++;
			}
		} catch (Exception e) {
			e.printStackTrace();
			toast("DownloadSvr is null");
		}
	}
	
	/**
	 * Pops the current folder; at root nothing is popped.
	 */
	private void backFolder() {
		isRefresh = false;
		int size = trackList.size();
		if (size > 0) {
			trackList.remove(size - 1);
		}
		
		listView.setRefreshable(true);
	}

	/**
	 * Handles a back action: returns true when it was used here, false at root with the back
	 * button hidden. With the screen off it exits; during a load it does nothing. Edit mode closes
	 * first, then folders pop one at a time.
	 */
	@Override
	public boolean doComplete() {
		
		if (screenOffFlag) {
			exit();
			return true;
		} else if (loading) {
			return true;
		}
		
		if (isRefresh) {
			loading2BackFolder();
		}
		
		boolean flag = true;
		
		if (fileFolderList.size() > 0 && showChecked) {
			switchingOperate();
		} else if (trackList.size() > 0) {
			backFolder();
			showDbFileFolderList();
		} else {
			hideView(back_btn);
			flag = false;
		}
		
		return flag;
	}
	
	/**
	 * 中止刷新状态，以便返回上一级目录
	 */
	private void loading2BackFolder() {
		// Clears loading so downloadData, insertList2DB and notifyTask drop a load in flight,
		// resets the refresh UI and then blocks the calling thread for 300 ms.
		loading = false;
		listView.onRefreshComplete();
		viewLoading.setVisibility(View.GONE);
		isRefresh = false;
		isFirstLoading = false;
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * A count of 0 gives a generic added message instead of the number.
	 */
	protected void toastCount(int count) {
		if (count > 0) {
			toast("添加了 " + count + " 条到后台队列");
		} else {
			toast("已添加到下载列表");
		}
		downloadTaskCount = 0;
	}
	
	/**
	 * Deletes the given entries with one form POST carrying username and one path field per entry.
	 * Files still downloading are removed from the service queue before the request is sent. A
	 * status other than 200 throws JiekException with that status, and items the server did not
	 * mark SUCCESS are toasted together through H_BATCH_DEL_EXCEPTION.
	 */
	protected void doPostFiles2removes(ArrayList<FileFolder> filelist) throws Exception{
		
		//先获取网络状态
		if (!detectNetworkStatus()){
			throw new JiekException(-2, getString(R.string.network_disconnect));
		}

		HttpURLConnection httpcon;
	    URL myFileUrl = null;
	    String httpurl = getString(R.string.api_domain) + getString(R.string.api_removes);
	    // Only http and https URLs are used; any other scheme throws before connecting.
	    if (httpurl.startsWith("https://")) {
		    myFileUrl = new URL(httpurl);
		    httpcon = (HttpsURLConnection) myFileUrl.openConnection();
	    } else if (httpurl.startsWith("http://")) {
		    myFileUrl = new URL(httpurl);
		    httpcon = (HttpURLConnection) myFileUrl.openConnection();
	    } else {
	    	throw new Exception("");
	    }

	    httpcon.setDoInput(true);
		httpcon.setDoOutput(true);
		httpcon.setConnectTimeout(6000);
		httpcon.setReadTimeout(10000);
		httpcon.setRequestMethod("POST");
		httpcon.setRequestProperty("Connection", "Keep-Alive");
		httpcon.setRequestProperty("Charset", "UTF-8");
		httpcon.setRequestProperty("User-Agent", DeviceManager.getClientParameter());
		httpcon.setRequestProperty("Cookie", UserInfo.cookie);
		httpcon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

		DataOutputStream out = new DataOutputStream(httpcon.getOutputStream());
	    StringBuilder sb = new StringBuilder();
		sb.append("username=" + UserInfo.username);
		ArrayList<FileFolder> dflist = new ArrayList<FileFolder>();
		for (int i=0;i<filelist.size();i++){
			sb.append("&path=");
			FileFolder ff = filelist.get(i);
			sb.append(Tools.u8encode(ff.getPath()));
			if (!ff.isDir() && ff.isDownloading()) {
				e("批删除文件远程： " + ff);
				dflist.add(ff);
			}
		}
		if (!dflist.isEmpty()) {
			myService.delDownloadTaskList(dflist);//加列表中，批量删除
		}
		out.writeBytes(sb.toString());
		out.flush();
		out.close();

		// getResponseCode sends the request and waits for the reply, within the 6 s connect and 10
		// s read timeouts set above.
		int res = httpcon.getResponseCode();
		if (res != 200) {
			throw new JiekException(res, " verify status: " + res);
		}

		InputStreamReader insr = new InputStreamReader(httpcon.getInputStream());
		int respInt = insr.read();
		StringBuffer tmpsb = new StringBuffer();
		while (respInt != -1) {
			tmpsb.append((char) respInt);
			respInt = insr.read();
		}

		System.out.println(" json:  " + tmpsb.toString());
		JSONObject json = new JSONObject(tmpsb.toString());
		JSONArray jsonArr = json.getJSONArray("data");
		StringBuilder strBuilder = new StringBuilder();
		// Example: items for "/a" marked SUCCESS and "/b" failed give one line, "/b" plus its
		// message.
		for (int i = 0; i < jsonArr.length(); i++) {
			JSONObject item = jsonArr.getJSONObject(i);
			if (!item.getString("code").equals("SUCCESS")) {
				strBuilder.append(item.getString("srcpath"));
				strBuilder.append(" ");
				strBuilder.append(item.getString("message"));
				strBuilder.append("\n");
			}
		}
		if (strBuilder.length() > 0) {
			Bundle bundle = new Bundle();
			bundle.putString("message", strBuilder.toString());
			Message message = Message.obtain();
			message.what = IConfig.H_BATCH_DEL_EXCEPTION;
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}
	
	/**
	 * Returns the first non-loopback IPv4 address across all interfaces, or null when there is
	 * none or listing fails; onPrepareDialog hands it to the Downloader on Wi-Fi.
	 */
	protected String getLocalIpAddress() {
	    try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress()) {
	                    String ip = inetAddress.getHostAddress();
                        if (InetAddressUtils.isIPv4Address(ip)) {
                        	return ip;
                        }
	                }
	            }
	        }
	    } catch (SocketException ex) {
	    }
	    return null;
	}
	
	/**
	 * 给当前文件或文件夹加星标
	 */
	protected void starFileFolder(FileFolder ff) {
		
		// Stars curFileAndFolder on the calling thread; the star mark is set only when tipJson
		// accepts the reply, and 453, 415, 403 or any other failure toasts.
		StringBuilder uriBuilder = new StringBuilder(context.getString(R.string.api_domain) + context.getString(R.string.api_star));
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("path", Tools.u8encode(curFileAndFolder.getPath()));

			String json = doPost(uriBuilder.toString(), params);
			if (tipJson(json)) {
				curFileAndFolder.setStar(1);
			}
		} catch (JiekException e) {
			if (e.errorcode == 453 || e.errorcode == 415 || e.errorcode == 403) {
				toast(R.string.operation_failure);
			} else {
				toast("状态：" + e.errorcode + " ==> 2131099885");
			}
		} catch (Exception e) {
			toast(R.string.operation_failure);
		}
	}
	
	/**
	 * 取消文件与文件夹的星标
	 */
	protected void starCancelFileFolder(FileFolder ff) {
		// Mirror of starFileFolder that removes the star and sets 0 on success.
		StringBuilder uriBuilder = new StringBuilder(context.getString(R.string.api_domain) + context.getString(R.string.api_starcancel));

		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("path", Tools.u8encode(curFileAndFolder.getPath()));

			String json = doPost(uriBuilder.toString(), params);
			if (tipJson(json)) {
				curFileAndFolder.setStar(0);
			}
		} catch (JiekException e) {
			if (e.errorcode == 453 || e.errorcode == 415 || e.errorcode == 403) {
				toast(R.string.operation_failure);
			} else {
				toast("状态：" + e.errorcode + " ==> 2131099885");
			}
		} catch (Exception e) {
			toast(R.string.operation_failure);
		}
	}
	
	/**
	 * Inside the star folder the same button removes stars. The request runs off the UI thread and
	 * its result is handled back on it. On success the list reloads and edit mode closes; on
	 * failure edit mode stays open.
	 */
	protected void starFiles() {
		
		final StringBuilder uriBuilder = new StringBuilder(context.getString(R.string.api_domain));
		
		if (getAllPath().equals("/root/星标文件/")) {
			uriBuilder.append(context.getString(R.string.api_starcancel));
		} else {
			uriBuilder.append(context.getString(R.string.api_star));
		}

		// Checked entries are taken on the UI thread before the thread starts.
		final ArrayList<FileFolder> checkedList = customAdapter.getCheckedItem();
		new Thread() {
			public void run() {
				String reply = null;
				Exception error = null;
				try {
					reply = doPostFilesStar(uriBuilder.toString(), checkedList);
				} catch (Exception e) {
					error = e;
				}
				final String json = reply;
				final Exception failure = error;
				handler.post(new Runnable() {
					public void run() {
						try {
							if (failure != null) {
								// Rethrowing lets one set of catch blocks handle both network and
								// reply errors on the UI thread.
								throw failure;
							}
							tipJson(json);
						} catch (JiekException e) {
							if (e.errorcode == 453 || e.errorcode == 415 || e.errorcode == 403) {
								toast(R.string.operation_failure);
							} else {
								toast("状态：" + e.errorcode + " ==> 2131099885");
							}
							return;
						} catch (Exception e) {
							toast(R.string.operation_failure);
							return;
						}
						// Success reloads the folder and closes edit mode.
						isFirstLoading = true;
						handler.sendEmptyMessage(IConfig.H_REFRESH);
						switchingOperate();
					}
				});
			}
		}.start();
	}
	
	/**
	 * Posts username and one path field per entry as a form to httpurl and returns the body; a
	 * status other than 200 throws JiekException with that status.
	 */
	protected String doPostFilesStar(String httpurl, ArrayList<FileFolder> filelist) throws Exception {
		// 先获取网络状态
		if (!detectNetworkStatus()) {
			throw new JiekException(-2, getString(R.string.network_disconnect));
		}
		HttpURLConnection httpcon;
		URL myFileUrl = null;
		if (httpurl.startsWith("https://")) {
			myFileUrl = new URL(httpurl);
			httpcon = (HttpsURLConnection) myFileUrl.openConnection();
		} else if (httpurl.startsWith("http://")) {
			myFileUrl = new URL(httpurl);
			httpcon = (HttpURLConnection) myFileUrl.openConnection();
		} else {
			throw new Exception("");
		}
		httpcon.setDoInput(true);
		httpcon.setDoOutput(true);
		httpcon.setConnectTimeout(6000);
		httpcon.setReadTimeout(10000);
		httpcon.setRequestMethod("POST");
		httpcon.setRequestProperty("Connection", "Keep-Alive");
		httpcon.setRequestProperty("Charset", "UTF-8");
		httpcon.setRequestProperty("User-Agent", DeviceManager.getClientParameter());
		httpcon.setRequestProperty("Cookie", UserInfo.cookie);
		httpcon.setRequestProperty("Content-Type",	"application/x-www-form-urlencoded;charset=UTF-8");

		DataOutputStream out = new DataOutputStream(httpcon.getOutputStream());
		StringBuilder sb = new StringBuilder();
		sb.append("username=" + UserInfo.username);
		for (int i = 0; i < filelist.size(); i++) {
			sb.append("&path=");
			FileFolder ff = filelist.get(i);
			sb.append(Tools.u8encode(ff.getPath()));
		}
		out.writeBytes(sb.toString());
		out.flush();
		out.close();

		int res = httpcon.getResponseCode();
		if (res != 200) {
			throw new JiekException(res, " verify status: " + res);
		}
		// The body is read one char at a time with the platform's default charset, since the
		// reader is given none.
		InputStreamReader insr = new InputStreamReader(httpcon.getInputStream());
		int respInt = insr.read();
		StringBuffer tmpsb = new StringBuffer();
		while (respInt != -1) {
			tmpsb.append((char) respInt);
			respInt = insr.read();
		}

		return tmpsb.toString();
	}
}
