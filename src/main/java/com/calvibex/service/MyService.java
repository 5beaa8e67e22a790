/*
 * Runs a bound Android service that keeps two first-in-first-out queues of transfer tasks, one for
 * downloads and one for uploads, and starts a new worker of a kind only while that kind's busy
 * flag is clear. Callers queue work with addTask, which drops repeats by local file path through a
 * history set shared by both queues, and then call doDownloadTast or doUploadTast. Those take the
 * head of the list, build an ongoing progress notification and start a Downloader or Uploader. The
 * workers report through downloadHandler and uploadHandler, which update the notification, write
 * the file's state through DBHelper and forward the message to the activity ActivityManager
 * reports as current. On completion or failure they call deleteCurrentlyTask, which drops the head
 * and starts the next task, while pause, delete and restart methods stop the running transfer or
 * remove queued entries.
 */
package com.calvibex.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.calvibex.activity.ActivityManager;
import com.calvibex.activity.DisplayFileManagerActivity;
import com.calvibex.activity.HallTabActivity;
import com.calvibex.activity.LocalFileActivity;
import com.calvibex.activity.R;
import com.calvibex.activity.SettingActivity;
import com.calvibex.activity.UploadListActivity;
import com.calvibex.constant.FileField;
import com.calvibex.constant.IConfig;
import com.calvibex.model.FileFolder;
import com.calvibex.model.TaskInfo;
import com.calvibex.persistent.DBHelper;
import com.calvibex.persistent.SharePersistent;
import com.calvibex.service.upload.Uploader;
import com.calvibex.util.Tools;
import com.calvibex.util.download.Downloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Clients reach the instance through MyServiceBinder and call its public methods directly; the
 * per-queue counters below only feed the "n / total" notification text and decide when a finished
 * batch's notification is cancelled.
 */
public class MyService extends Service {

	/**
	 * Replaced on every initDBHelper call, so updateFileFolder always works on a freshly fetched
	 * DBHelper singleton.
	 */
	protected DBHelper dbHelper;
	private Context context;
	/**
	 * Fetched lazily by setSession and getSession and set back to null by initSharedPreferences,
	 * so the next access fetches it again.
	 */
	private SharePersistent spInstance;//shared preferences

	/**
	 * true: 两个文件管理结束下载必须要不显示进度条，要显示已经下载和没下载的文件信息，false
	 * 在下载的过程中要显示进度条，任务已经下载完成后 ,不显示
	 */
	private boolean unshownotification = false;

	private NotificationManager notificationManager = null;
	/**
	 * Holds the local file path of every task addTask accepted. It is shared by both queues, so a
	 * reset of either queue in initDownloadData or initUploadData also forgets the other queue's
	 * paths.
	 */
	public Set<String> taskHistorySet = new HashSet<String>();
	/* 通知相关属性 */

	private int uploadNotifiId = 0X3ffffffe;
	/**
	 * Rebuilt by upload() for each task and by the done case of uploadHandler; the uploading and
	 * exception cases edit this object in place before it is posted again.
	 */
	private Notification uploadNotification;
	/* 任务相关属性 */
	public ArrayList<TaskInfo> uploadTaskList = new ArrayList<TaskInfo>();// 上传任务列表
	/**
	 * Static, and never set back to null in the shown code, so after a queue empties it still
	 * refers to the last task handled.
	 */
	private static TaskInfo uploadCurrTask = null;// 正被处理的上传任务
	/**
	 * Busy flag: set by doUploadTast when a task starts, cleared when deleteCurrentlyTask finishes
	 * it or an exception is reported.
	 */
	private static Boolean isUploadling = false;
	private Uploader uploader = null;
	/**
	 * One-based position of the running upload in the current batch; with 3 tasks queued, the
	 * second one shows "2 / 3".
	 */
	private int uploadingSize = 0;//正在上传的队列
	private int uploadFailureSize = 0;
	/**
	 * Number of uploads added since the last reset; a failed upload lowers it and uploadingSize by
	 * one each, so the failure leaves the "n / total" count.
	 */
	private int allUploadTaskSize = 0;//上传队列

	/**
	 * Staging list filled through putUploadReadyFF or putUploadReadyList and drained into the
	 * database and the upload queue by insertUploadReadyList.
	 */
	private ArrayList<FileFolder> uploadReadyList = new ArrayList<FileFolder>();//准备上传的列表,保存了临时状态的上传文件队列

	/* 通知相关属性 */
	private int downloadNotifiId = 0X3fffffff;
	private Notification downloadNotification;
	/* 任务相关属性 */
	public ArrayList<TaskInfo> downloadTaskList = new ArrayList<TaskInfo>();// 下载任务列表
	/**
	 * Static like uploadCurrTask; deleteCurrentlyTask and move2LocalPath read the local file from
	 * this field, not from the task they are given.
	 */
	private static TaskInfo downloadCurrTask = null;// 正被处理的下载任务
	private static Boolean isDownloadling = false;
	private Downloader downloader = null;
	private int downloadingSize = 0;
	private int allDownloadTaskSize = 0;

	/**
	 * The binder returns the live service object, so every bound client shares these queues and
	 * counters.
	 */
	private MyServiceBinder serviceBinder = new MyServiceBinder();

	public class MyServiceBinder extends Binder {
		public MyService getService() {
			logVerbose("getService");
			return MyService.this;
		}
	}

	/**
	 * Resets both queues and counters first, then sets unshownotification so later
	 * showNotification calls post nothing until addTask clears it. Workers are paused and dropped
	 * only if they report a transfer in progress; the static current tasks are left as they are.
	 */
	public void killAllTast() {
		initData();
		this.unshownotification = true;
		if (downloader != null && downloader.isdownloading()) {
			downloader.pause();
			downloader = null;
		}
		if (uploader != null && uploader.isUploading()) {
			uploader.pause();
			uploader = null;
		}
		this.cancelNotification();
	}

	/**
	 * Every bind gets the same binder object.
	 */
	@Override
	public MyServiceBinder onBind(Intent arg0) {
		return serviceBinder;
	}

	/**
	 * Each creation clears the stored preferences and removes any notification left under either
	 * fixed ID.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.context = this.getApplicationContext();
		this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		this.logVerbose("onCreate");
		this.initData();
		this.initSharedPreferences();
		cancelNotification();
	}

	/**
	 * Resets the download queue, counters and busy flag but leaves downloader and downloadCurrTask
	 * alone; it also clears the shared history set, so queued uploads can be added again.
	 */
	private void initDownloadData() {
		this.downloadTaskList.clear();
		taskHistorySet.clear();
		allDownloadTaskSize = 0;
		downloadingSize = 0;
		isDownloadling = false;
	}
	private void initUploadData() {
		this.uploadTaskList.clear();
		taskHistorySet.clear();
		allUploadTaskSize = 0;
		this.uploadingSize = 0;
		isUploadling = false;
	}
	private void initData() {
		this.initDownloadData();
		this.initUploadData();
	}

	/**
	 * Clears the preference store through SharePersistent and drops the cached instance so
	 * setSession and getSession fetch it again.
	 */
	protected void initSharedPreferences() {
		SharePersistent.clearSP();
		this.spInstance = null;
	}

	/**
	 * A null value is stored as an empty string; the preference file name comes from the
	 * sharedpreferences_filename resource.
	 */
	@SuppressWarnings("unchecked")
	private void setSession(String key, Object value) {
		if (value == null)
			value = "";
		if (spInstance == null) {
			this.spInstance = SharePersistent.getInstance(this
					.getString(R.string.sharedpreferences_filename));
		}
		this.spInstance.savePreference(this.context, key, value);
	}
	/**
	 * Reads the key as a string type and calls toString on whatever the store returns.
	 */
	private String getSession(String key) {
		if (spInstance == null) {
			this.spInstance = SharePersistent.getInstance(this
					.getString(R.string.sharedpreferences_filename));
		}
		return spInstance.getPerference(key, SharePersistent.TYPE_STRING).toString();
	}

	private void cancelNotification() {
		cancelNotification(uploadNotifiId);
		cancelNotification(downloadNotifiId);

	}

	private void cancelNotification(int notifiId) {
		this.notificationManager.cancel(notifiId);
	}

	/**
	 * Has an empty body: destroying the service neither stops the workers nor clears the queues or
	 * notifications.
	 */
	@Override
	public void onDestroy() {
	}

	private void toast(int r_string) {
		Toast.makeText(context, r_string, Toast.LENGTH_LONG).show();
	}
	private void toast(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		this.logInfo(msg);
	}
	/**
	 * Has an empty body, so a start intent triggers no work; tasks run only through the bound
	 * methods.
	 */
	@Override
	public void onStart(Intent intent, int startid) {
	}

	/**
	 * Both notifications are removed on unbind. The ternary yields false while either queue still
	 * holds a task and otherwise uses the default Service result.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		this.cancelNotification();
		return (this.uploadTaskList.size() + this.downloadTaskList.size() > 0) ? false
				: super.onUnbind(intent);
	}

	/**
	 * 
	 * @param ti
	 *            任务
	 * @return 任务是否新加入队列
	 */
	public synchronized boolean addTask(TaskInfo ti) {
		// The history set decides acceptance: bCount is compared with the size after add, so a
		// path already present leaves the size unchanged and nothing is queued. Example: with
		// {"a"} in the set, adding "a" keeps size 1 and returns false. A new path for a task that
		// is neither upload nor download is still recorded and returns true, yet joins neither
		// list. Nothing is started here; the caller must call doDownloadTast or doUploadTast.
		boolean result = false;
		this.unshownotification = false;
		int bCount = this.taskHistorySet.size();
		logError("service addTask: "+ti.getLocalfile());
		this.taskHistorySet.add(ti.getLocalfile());
		if (bCount != this.taskHistorySet.size()) {
			if (ti.isUpload()) {
				logError("service addTask (count: "+bCount+"): "+ti.getLocalfile());
				this.allUploadTaskSize++;
				this.uploadTaskList.add(ti);
			} else if (ti.isDownload()) {
				this.allDownloadTaskSize++;
				this.downloadTaskList.add(ti);
			}
			result = true;
		}
		return result;
	}

	/**
	 * Checks every queued download for an exact URL match; the running download counts too, since
	 * it stays at the head of the list until deleteCurrentlyTask removes it.
	 */
	public synchronized boolean verifyDoingTask(String url) {
		boolean result = false;
		for (TaskInfo ti : downloadTaskList) {
			if (ti.getUrl().equals(url)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * An empty queue resets the counters, so the next batch shows "1 / n" again. Otherwise the
	 * head starts only when no download is flagged busy; it stays in the list while running, and
	 * deleteCurrentlyTask removes it afterwards.
	 */
	public void doDownloadTast() {
		if (downloadTaskList == null || downloadTaskList.size() == 0) {
			initDownloadData();
			return;
		}
		if (!isDownloadling) {
			downloadingSize++;
			isDownloadling = true;
			downloadCurrTask = downloadTaskList.get(0);
			download();
		}
	}

	/**
	 * Same steps as doDownloadTast, but an Uploader that still reports a transfer in progress also
	 * blocks the start.
	 */
	public void doUploadTast() {
		if (uploadTaskList == null || uploadTaskList.size() == 0) {
			initUploadData();
			return;
		}
		if ((uploader == null || !uploader.isUploading()) && !isUploadling) {
			uploadingSize++;
			isUploadling = true;
			uploadCurrTask = uploadTaskList.get(0);
			upload();
		}
	}

	/**
	 * The notification opens the task's handling intent, used as an action string, when one is
	 * given, and HallTabActivity otherwise. It starts indeterminate at 0 with the text "filename n
	 * / total".
	 */
	private void download() {
		if (downloadCurrTask.getHandlingIntent() == null
				|| downloadCurrTask.getHandlingIntent().equals("")) {
			downloadNotification = serviceNotification(
					android.R.drawable.stat_sys_download, downloadCurrTask
							.getFilename()
							+ "      "
							+ downloadingSize
							+ " / "
							+ allDownloadTaskSize, new Intent(this,
							HallTabActivity.class), Notification.FLAG_ONGOING_EVENT,
							downloadCurrTask.getMax(), 0, true);
		} else {
			downloadNotification = serviceNotification(
					android.R.drawable.stat_sys_download, downloadCurrTask
							.getFilename()
							+ "      "
							+ downloadingSize
							+ " / "
							+ allDownloadTaskSize, new Intent(
							downloadCurrTask.getHandlingIntent()),
					Notification.FLAG_ONGOING_EVENT,
					downloadCurrTask.getMax(), 0, true);
		}
		this.showNotification(downloadNotifiId);
		logError("　新下载任务："+downloadCurrTask.getLocalfile());
		// Any earlier Downloader is paused before being replaced, so two workers do not keep
		// running at once.
		if (downloader != null) {
			logError(" 新任务来前的任务ＵＲＬ："+downloader.getUrlstr());
			downloader.pause();
		}
		downloader = new Downloader(downloadCurrTask.getFileFolder(),downloadCurrTask.getUrl(),
								downloadCurrTask.getLocalfile(), 1, context, 
								downloadHandler, downloadNotification);
		if (!downloader.isdownloading()) {
			downloader.download();
		}
	}

	/**
	 * Mirrors download(): the fallback screen is UploadListActivity. An image quality of 0 leaves
	 * the Uploader's own picture quality, and the start time in milliseconds is stored as
	 * last_uploadtime before the transfer begins.
	 */
	private void upload() {
		if (uploadCurrTask.getHandlingIntent() == null
				|| uploadCurrTask.getHandlingIntent().equals("")) {
			uploadNotification = serviceNotification(
					android.R.drawable.stat_sys_upload, uploadCurrTask.getFilename()
							+ "      " + uploadingSize + " / " + allUploadTaskSize,
					new Intent(this, UploadListActivity.class), Notification.FLAG_ONGOING_EVENT,
					uploadCurrTask.getMax(), 0, true);
		} else {
			uploadNotification = serviceNotification(
					android.R.drawable.stat_sys_upload, uploadCurrTask.getFilename()
							+ "      " + uploadingSize + " / " + allUploadTaskSize,
					new Intent(uploadCurrTask.getHandlingIntent()),
					Notification.FLAG_ONGOING_EVENT, uploadCurrTask.getMax(), 0,
					true);
		}
		this.showNotification(uploadNotifiId);
		uploader = new Uploader(uploadCurrTask.getUrl(), uploadCurrTask.getLocalfile(), 
								context, uploadHandler, uploadNotification);
		if (uploadCurrTask.getImageQuality() != 0) {
			uploader.setPicture_quality(uploadCurrTask.getImageQuality());
		}
		setSession("last_uploadtime", new Date().getTime());
		if (!uploader.isUploading()) {
			uploader.startUpload();
		}
	}

	/**
	 * 删除已经处理完的Task，并自动处理下一个
	 */
	public void deleteCurrentlyTask(TaskInfo taskInfo) {
		// For a download, the record is deleted only when the local file of downloadCurrTask is
		// exactly the expected size; the head is removed and the file moved. The notification is
		// cancelled when the finished task was the last of the batch: with 3 queued, finishing the
		// third gives 3 == 3. Clearing the busy flag and calling doDownloadTast starts the next
		// task or resets the counters. Any exception in either branch reaches the outer catch,
		// which cancels only the download notification.
		try {
			if (taskInfo.isDownload()) {
				// 本地文件大小与任务文件大小一致时删除下载记录
				File file = new File(downloadCurrTask.getLocalfile());
				if ((file.length() - taskInfo.getFilesize()) == 0) {
					downloader.delete(taskInfo.getUrl());
				}
				downloader.reset();
				try {
					if (!this.downloadTaskList.isEmpty()) {
						this.downloadTaskList.remove(0);
					}
					this.move2LocalPath(taskInfo.getFilesize());// 移动到本地目录
				} catch (Exception e) {
					e.printStackTrace();
					logError("deleteCurrentlyTask is failure! taskType: "
							+ taskInfo.getHandleType() + "   " + taskInfo.getFilename());
					logError("删除任务文件失败   " + downloadCurrTask.getLocalfile());
				}
				if (downloadCurrTask != null && downloadingSize == allDownloadTaskSize) {
					this.cancelNotification(downloadNotifiId);
				}
				isDownloadling = false;
				doDownloadTast();
			}else if(taskInfo.isUpload()){
				this.uploadTaskList.remove(0);
				if (uploadCurrTask != null && uploadingSize == allUploadTaskSize) {
					this.cancelNotification(uploadNotifiId);
				}
				isUploadling = false;
				doUploadTast();
			}
		} catch (Exception e1) {
			e1.getStackTrace();
			if(taskInfo!=null){
				logError("deleteCurrentlyTask is failure! taskType: "
						+ taskInfo.getHandleType() + "   " + taskInfo.getFilename());
			}
			this.cancelNotification(downloadNotifiId);
		}

	}

	/**
	 * Copies the finished file, only when its length equals filesize, to its grandparent directory
	 * under the FileFolder's local name, then deletes the source. A file at A/B/C ends up at
	 * A/<localname>. Since the delete follows the copy, a failed copy keeps the source file.
	 */
	private void move2LocalPath(int filesize) {
		File file = new File(downloadCurrTask.getLocalfile());
		long length = file.length();
		FileInputStream in = null;
		RandomAccessFile out = null;
		try {
			if ((length - filesize) == 0 && file.exists()) {
				in = new FileInputStream(file);
				String path = file.getParentFile().getParentFile().toString()
						+ "/" + downloadCurrTask.getFileFolder().getLocalname();
				out = new RandomAccessFile(path, "rw");
				out.setLength(0);// an older, longer file there keeps no trailing bytes
				// Copies in 8096-byte blocks until read returns -1 at end of file.
				byte[] buffer = new byte[8096];
				while (true) {
					int len = in.read(buffer);
					if (len == -1) {
						break;
					}
					out.write(buffer, 0, len);
				}
				in.close();
				out.close();
				file.delete();// 删除源文件
			}
		} catch (Exception e) {
			// Any exception during the copy, not only a full disk, produces this same toast; the
			// streams are then closed quietly.
			this.toast("磁盘空间不足：" + downloadCurrTask.getFilename());
			e.getStackTrace();
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * Uses external storage when it is mounted and the data directory otherwise.
	 */
	private File getExtStorageDirectory() {
		return (getExtStorageState()) ? 
				Environment.getExternalStorageDirectory() : Environment.getDataDirectory();
	}

	private boolean getExtStorageState() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Builds root/file_path/<NAME session value>/; a NAME never stored yields the store's default
	 * string in the path.
	 */
	private String getLocalDirectory() {
		return this.getExtStorageDirectory().toString() + "/"
				+ this.getString(R.string.file_path) + "/"
				+ this.getSession("NAME") + "/";
	}

	private String getLocalCacheDirectory() {
		return this.getLocalDirectory()
				+ getString(R.string.file_path_cache) + "/";
	}

	// 下载线程与主线程通信的Handler
	private Handler downloadHandler = new Handler() {
		// The handler is created while the service object is built, so messages from the download
		// worker are handled on that thread's looper and may touch the notification and activities
		// directly.
		@Override
		public void handleMessage(Message msg) {
			Message serviceMessage = Message.obtain();
			Bundle serviceBundle = new Bundle();
			Notification notify = downloadNotification;
			switch (msg.what) {
			// arg1 holds the bytes done so far; the current notification is edited in place and
			// posted again by the showNotification call at the end.
			case IConfig.H_DOWNLOADING:
				int size = msg.arg1;
				serviceMessage.arg1 = size;
				notify.contentView.setProgressBar(R.id.progress_bar,
						downloadCurrTask.getMax(), size, false);
				notify.contentView.setTextViewText(R.id.progress_text_msg,
						downloadCurrTask.getFilename() + "      "
								+ downloadingSize + " / " + allDownloadTaskSize);
				int maxSize = downloadCurrTask.getFilesize();
				// Dividing by maxSize/100 avoids the int overflow size*100 could hit on large
				// files. With maxSize 2,000,000 and size 500,000, that is 500000/20000 = 25 %.
				// Sizes of 100 or less use size*100/maxSize, an empty file counting as 1.
				String text = ((maxSize > 100) ? size / (maxSize / 100) : size
						* 100 / Math.max(maxSize, 1))
						+ " %  "
						+ Tools.getSizeAndUnitByLong(size)
						+ " / "
						+ Tools.getSizeAndUnitByLong(maxSize);
				notify.contentView.setTextViewText(R.id.progress_text, text);
				notify.flags |= Notification.FLAG_ONGOING_EVENT;
				break;
			// Replaces the notification with an auto-cancel "done" one, writes state 1 to the
			// database and flags HallTabActivity to refresh before moving on. If the queue is now
			// finished, deleteCurrentlyTask cancels the notification, but the showNotification
			// call at the end posts downloadNotification again, which is either this done
			// notification or the next task's.
			case IConfig.H_DOWNLOAD_DONE:
				notify = (Notification) msg.obj;
				size = msg.arg1;
				serviceMessage.arg1 = size;
				String title = " 下载完成 "
						+ downloadingSize + " / " + allDownloadTaskSize;
				downloadNotification = serviceNotification(R.drawable.done,
						title, new Intent(MyService.this, MyService.class),
						Notification.FLAG_AUTO_CANCEL, 
						downloadCurrTask.getMax(), size, false);
				updateFileFolder(1, downloadCurrTask);
				HallTabActivity.refreshTab1 = true ;				
				deleteCurrentlyTask(downloadCurrTask);
				break;
			// Turns the current notification into an error one and picks the stored state by
			// whether the message equals the no_download_weight text. Both counters drop before
			// deleteCurrentlyTask, so at "2 / 5" a failure leaves 1 / 4 and the next task shows "2
			// / 4".
			case IConfig.H_DOWNLOAD_EXCEPTION:
				String e_msg = msg.getData().getString("MSG");
				notify.flags = Notification.FLAG_AUTO_CANCEL;
				notify.icon = android.R.drawable.stat_notify_error;
				notify.contentView.setImageViewResource(R.id.process_img,
						android.R.drawable.stat_sys_warning);
				notify.contentView.setTextViewText(R.id.progress_text_msg, e_msg);
				notify.contentView.setTextColor(R.id.progress_text, Color.RED);
				notify.contentIntent = PendingIntent
						.getActivity(getApplicationContext(), 0, new Intent(
								MyService.this, HallTabActivity.class),
								PendingIntent.FLAG_UPDATE_CURRENT);
				if (e_msg.equals(getString(R.string.no_download_weight))) {
					updateFileFolder(FileField.DOWNLOADING_NOWEIGHT,
							downloadCurrTask);
				} else {
					updateFileFolder(FileField.DOWNLOADING_EXCEPTION, downloadCurrTask);
				}
				toast(e_msg);
				isDownloadling = false;
				downloadingSize--;
				allDownloadTaskSize--;
				deleteCurrentlyTask(downloadCurrTask);//下载失败，重置服务
				break;
			default:
				break;
			}
			// Only LocalFileActivity and DisplayFileManagerActivity receive a copy of the message;
			// LocalFileActivity also gets the MSG text, and any other current activity gets
			// nothing.
			Activity cActivity = ActivityManager.getCurrent();
			if (cActivity != null) {
				serviceMessage.what = msg.what;
				Bundle tmsg = msg.getData();
				serviceBundle.putString("remote",  tmsg.getString("remote"));
				serviceBundle.putString("filename",  tmsg.getString("filename"));
				serviceBundle.putString("filesize",  tmsg.getString("filesize"));
				serviceMessage.setData(serviceBundle);
				if (cActivity instanceof LocalFileActivity) {
					serviceBundle.putString("MSG",  tmsg.getString("MSG"));
					((LocalFileActivity) cActivity).downloadHandler
							.sendMessage(serviceMessage);
				} else {
					if (cActivity instanceof DisplayFileManagerActivity) {
						((DisplayFileManagerActivity) cActivity).serviceDownloadHandler
								.sendMessage(serviceMessage);
					}
				}
			}
			showNotification(downloadNotifiId);
		}
	};

	// 上传线程与主线程通信的Handler
	private Handler uploadHandler = new Handler() {
		// Every message must carry a numeric "filesize" string, since it is parsed before the
		// switch for all cases; a missing or non-numeric value throws here.
		@Override
		public void handleMessage(Message msg) {
			Message serviceMessage = Message.obtain();
			Bundle serviceBundle = new Bundle();
			Notification notify = uploadNotification;
			Bundle b = msg.getData();
			int _filesize = Integer.valueOf(b.getString("filesize"));
			int size;
			String text;
			switch (msg.what) {
			case IConfig.H_UPLOADING:
				size = msg.arg1;
				serviceMessage.arg1 = size;
				notify.contentView.setProgressBar(R.id.progress_bar,
						_filesize,size, false);
				notify.contentView.setTextViewText(R.id.progress_text_msg,
						uploadCurrTask.getFilename()+ "      " + uploadingSize
								+ " / " + allUploadTaskSize);
				text = "";
				try {
					// Same percent rule as the download handler but with no guard for zero: a size
					// of 0 throws inside the try, leaving text empty.
					text += ((_filesize > 100) ? size / (_filesize / 100) : size
					 * 100 / _filesize) + " %  ";
					text += Tools.getSizeAndUnitByLong(size) + " / "
								+ Tools.getSizeAndUnitByLong(_filesize);
				} catch (Exception e) {
				}
				notify.contentView.setTextViewText(R.id.progress_text,text);
				notify.flags |= Notification.FLAG_ONGOING_EVENT;
				logInfo(" uploading: " + uploadCurrTask.getFilename() + " ==> " + text);
				break;
			// The done notification uses the message's filesize as progress maximum; state 0 is
			// stored and the batch total saved as last_uploadcount before the next task starts.
			case IConfig.H_UPLOAD_DONE:
				size = msg.arg1;
				serviceMessage.arg1 = size;
				String title = "上传完成 " + uploadingSize + " / "+ allUploadTaskSize;
				uploadNotification = serviceNotification(R.drawable.done, 
														title,
														new Intent(MyService.this, HallTabActivity.class),
														Notification.FLAG_AUTO_CANCEL, 
														_filesize, size, false);
				logError(" uploading done: " + uploadCurrTask.getFilename() 
														+ " ==> " + title 
														+ "   >> "+uploadCurrTask.getMax()
														+"  <>  "+size);
				updateFileFolder(0, uploadCurrTask);
				setSession("last_uploadcount",allUploadTaskSize);
				HallTabActivity.refreshTab1 = true ;
				deleteCurrentlyTask(uploadCurrTask);// 继续上传其他文件
				break;
			// Counters drop by one and are held at zero or above, the failure count rises, and
			// deleteCurrentlyTask moves on to the next queued upload.
			case IConfig.H_UPLOAD_EXCEPTION:
				notify.flags = Notification.FLAG_AUTO_CANCEL;
				notify.icon = android.R.drawable.stat_notify_error;
				notify.contentView.setImageViewResource(R.id.process_img,
						android.R.drawable.stat_sys_warning);
				notify.contentView.setTextViewText(R.id.progress_text_msg,
						getString(R.string.uploading_error));
				notify.contentView.setTextColor(R.id.progress_text, Color.RED);
				notify.contentIntent = PendingIntent.getActivity(
																getApplicationContext(),
																0, 
																new Intent(MyService.this, UploadListActivity.class),
																PendingIntent.FLAG_UPDATE_CURRENT);
				updateFileFolder(FileField.UPLOADING_EXCEPTION,uploadCurrTask);
				isUploadling = false;
				uploadingSize--;
				allUploadTaskSize--;
				if(allUploadTaskSize<0)allUploadTaskSize=0;
				if(uploadingSize<0)uploadingSize=0;
				uploadFailureSize++;
				deleteCurrentlyTask(uploadCurrTask);//上传失败，重置服务
				break;
			default:
				break;
			}
			logInfo(msg.what + " ==> uploadHandler : " 
							+ b.getString("remote") + " " 
							+ b.getString("filename") + " " 
							+ b.getString("filesize"));
			// UploadListActivity receives a copy of the message; SettingActivity is only told
			// whether an upload is still flagged as running.
			Activity ac = ActivityManager.getCurrent();
			if (ac != null) {
				serviceMessage.what = msg.what;
				serviceBundle.putString("remote",  b.getString("remote"));
				serviceBundle.putString("filename",  b.getString("filename"));
				serviceBundle.putString("filesize",  b.getString("filesize"));
				serviceMessage.setData(serviceBundle);
				if (ac instanceof UploadListActivity) {
					((UploadListActivity) ac).uploadHandler.sendMessage(serviceMessage);
				}else if (ac instanceof SettingActivity ) {
					((SettingActivity) ac).refrushUploadStatus(isUploading());
				}
			}
			showNotification(uploadNotifiId);
		}
	};


	/**
	 * Each call fetches a new DBHelper and updates the row matched by the FileFolder's remote full
	 * path and the task's file name with the given state; any exception is swallowed, so a failed
	 * update leaves no trace.
	 */
	protected void updateFileFolder(int type, TaskInfo taskInfo) {
	    try {
	            this.initDBHelper();
	            FileFolder ff = taskInfo.getFileFolder();
	            this.dbHelper.update(type, ff.getRemotefullpath(), taskInfo.getFilename());
	        } catch (Exception e) {
	        	e.getStackTrace();
	    }
	}

	/**
	 * Same as the TaskInfo form, but the row is matched by the FileFolder's own name.
	 */
	protected void updateFileFolder(int type, FileFolder file) {
	    try {
	            this.initDBHelper();
	            this.dbHelper.update(type, file.getRemotefullpath(), file.getName());
	        } catch (Exception e) {
	        	e.getStackTrace();
	    }
	}

	/**
	 * Only the two fixed IDs are posted, each with its own current notification; any other ID is
	 * ignored, and nothing is posted while unshownotification is set.
	 */
	public void showNotification(int notifiId) {
		if (!this.unshownotification) {
			if(notifiId==downloadNotifiId){
				this.notificationManager.notify(notifiId,downloadNotification);
			}
			else if(notifiId==uploadNotifiId){
				this.notificationManager.notify(notifiId,uploadNotification);
			}
		}
	}
	/**
	 * The old singleton is released before a new one is fetched with this service's application
	 * context.
	 */
	protected void initDBHelper() {
		if (this.dbHelper != null) {
			//必须将之前的Context清除
			DBHelper.releaseInstance();
			this.dbHelper = null;
		}
		this.getDBHelperInstance();
	}

	private DBHelper getDBHelperInstance() {
		this.dbHelper = DBHelper.getInstance(this.context, this.getString(R.string.database_filename));
		return this.dbHelper;
	}

	/**
	 * Unlike updateFileFolder, this reuses an existing helper and fetches one only when none is
	 * held.
	 */
	protected long insert(String table,
			ContentValues values) {
		if (dbHelper == null) {
			dbHelper = this.getDBHelperInstance();
		}
		logInfo("insert into " + table);
		return dbHelper.insert(table, values);
	}

	protected boolean isEmpty(String str) {
		return (str == null || str.trim().equals(""));
	}

	/**
	 * System upload and download icons map to the app's drawables and the two system "done" icons
	 * to R.drawable.done; any other ID is used unchanged. The text under the bar shows process and
	 * mmax with units, and the PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT.
	 */
	private Notification serviceNotification(int riconResId,
			String messageText,   Intent intent,
			int notificationFlags, int mmax,
			int process,  boolean mprogressIndeterminate) {

		int iconResId = riconResId;
		switch (iconResId) {
		case android.R.drawable.stat_sys_upload:
			iconResId = R.drawable.uploading;
			break;
		case android.R.drawable.stat_sys_download:
			iconResId = R.drawable.downing;
			break;
		case android.R.drawable.stat_sys_download_done:
		case android.R.drawable.stat_sys_upload_done:
			iconResId = R.drawable.done;
			break;
		default:
			break;
		}
		Notification cNotification = new Notification(iconResId, messageText, System.currentTimeMillis());
		cNotification.flags = notificationFlags;
		cNotification.contentView = new RemoteViews(this.getPackageName(), R.layout.notification_process);// 初始化进度条布局
		cNotification.contentView.setProgressBar(R.id.progress_bar,  mmax,  process,  mprogressIndeterminate);// 设置progress属性
		cNotification.contentView.setImageViewResource(R.id.process_img,  iconResId);// 显示的icon
		cNotification.contentView.setTextViewText(R.id.progress_text_msg, messageText);
		cNotification.contentView.setTextViewText(R.id.progress_text,
				Tools.getSizeAndUnitByLong(process) + " / "+ Tools.getSizeAndUnitByLong(mmax));
		cNotification.contentIntent = PendingIntent.getActivity(this.context, 0, intent,
								                                      PendingIntent.FLAG_UPDATE_CURRENT);// 设置指定任务栏的PendingIntent
		return cNotification;
	}

	/* ++++++++++ 下面是本地文件管理相关的操作。 ++++++++++ */

	/**
	 * 
	 * @param df 传入需要删除的下载文件FileFoder 
	 */
	public synchronized void delDownloadTask(FileFolder df) {
		// Matches queued tasks on remark + name with no separator between them. The history entry
		// is removed only while a current download exists. If the file is the running download, it
		// is paused, given 300 ms to stop, stored as state 0 and passed to deleteCurrentlyTask,
		// which starts the next one; otherwise only the first queued match is removed.
		String filename = df.getRemark() + df.getName();
		if (this.downloadCurrTask != null) {// 如果是当前正在下载的文件，停止掉
			FileFolder currFF = this.downloadCurrTask.getFileFolder();
			this.taskHistorySet.remove(filename);
			if (currFF.getRemotefullpath().equals(df.getRemotefullpath()) 
					&& currFF.getName().equals(df.getName())) {
				this.downloader.pause();
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
				updateFileFolder(0,this.downloadCurrTask);
				deleteCurrentlyTask(this.downloadCurrTask);
				return;
			}
		}
		synchronized (this.downloadTaskList) {
			Iterator<TaskInfo> iter = this.downloadTaskList.iterator();
			while (iter.hasNext()) {
				TaskInfo taskInfo = iter.next();
				if (taskInfo.getLocalfile().equals(filename)) {
					this.updateFileFolder(0,taskInfo);
					this.downloadTaskList.remove(taskInfo);
					break;
				}
			}
		}
	}
	
	
	/**
	 * Same matching as delDownloadTask, but the stored state is DOWNLOADING_PAUSE instead of 0.
	 */
	public synchronized void pauseDownloadTask(FileFolder df) {
		String filename = df.getRemark() + df.getName();
		logDebug(" 删除文件名： " + filename);
		if (this.downloadCurrTask != null) {// 如果是当前正在下载的文件，停止掉
			FileFolder currFF = this.downloadCurrTask.getFileFolder();
			this.taskHistorySet.remove(filename);
			if (currFF.getRemotefullpath().equals(df.getRemotefullpath()) 
					&& currFF.getName().equals(df.getName())) {
				this.downloader.pause();
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {}
				this.updateFileFolder(FileField.DOWNLOADING_PAUSE,this.downloadCurrTask);
				deleteCurrentlyTask(this.downloadCurrTask);
				return;
			}
		}
		synchronized (this.downloadTaskList) {
			Iterator<TaskInfo> iter = this.downloadTaskList.iterator();
			while (iter.hasNext()) {
				TaskInfo taskInfo = iter.next();
				if (taskInfo.getLocalfile().equals(filename)) {
					this.updateFileFolder(FileField.DOWNLOADING_PAUSE,taskInfo);
					this.downloadTaskList.remove(taskInfo);
					break;
				}
			}
		}
	}
	/**
	 * The running download is only remembered during the loop and stopped after it, so
	 * deleteCurrentlyTask does not change downloadTaskList while it is being walked. A file found
	 * in no queue still gets state 0 written from its own FileFolder.
	 */
	public synchronized void delDownloadTaskList(ArrayList<FileFolder> dflist) {
		String filename;
		boolean delFlag = false;
		FileFolder currFF = null;
		FileFolder doingFF = null;
		TaskInfo taskInfo;
		synchronized (this.downloadTaskList) {
			for (FileFolder df : dflist) {
				filename = df.getRemark() + df.getName();
				logDebug(" 删除文件名： " + filename);
				if (this.downloadCurrTask != null) {// 如果是当前正在下载的文件，停止掉
					currFF = this.downloadCurrTask.getFileFolder();
					this.taskHistorySet.remove(filename);
					if (currFF.getRemotefullpath().equals(df.getRemotefullpath()) && currFF.getName().equals(df.getName())) {
						doingFF = currFF;
						continue;
					}
				}
				delFlag = false;
				Iterator<TaskInfo> iter = this.downloadTaskList.iterator();
				while (iter.hasNext()) {
					taskInfo = iter.next();
					if (taskInfo.getLocalfile().equals(filename)) {
						this.updateFileFolder(0,taskInfo);
						this.downloadTaskList.remove(taskInfo);
						delFlag = true;
						break;
					}
				}
				if (!delFlag)
					this.updateFileFolder(0,df);
			}
		}
		if(doingFF!=null){
			logDebug(" 最后删除文件名： " + this.downloadCurrTask.getFilename());
			this.downloader.pause();
			this.updateFileFolder(0,this.downloadCurrTask);
			deleteCurrentlyTask(this.downloadCurrTask);
		}
	}
	/**
	 * Rebuilds the task from the FileFolder: its URL comes from getCurrentlyDownloadUrl and its
	 * local file is store path + name. The DOWNLOADING_READY state is written even when addTask
	 * rejected a path already in the history set.
	 */
	public synchronized void restartDownloadTask(FileFolder df) {
		TaskInfo ti = new TaskInfo(40,
				getCurrentlyDownloadUrl(df),
				df.getStorePath() + df.getName(),
				df.getName(),  (int) df.getSize(),  null,  null, df);
		logDebug(" redownloading filename: " + df.getName() + " >>  " +this.addTask(ti));
		this.updateFileFolder(FileField.DOWNLOADING_READY, ti);
		doDownloadTast();
	}

	/**
	 * Yields api_domain + api_download + "?path=" + the encoded path; if encoding throws, the URL
	 * ends at "?path=".
	 */
	private String getCurrentlyDownloadUrl(FileFolder ff) {
		StringBuilder uriBuilder = new StringBuilder(this
				.getString(R.string.api_domain)
				+ this.getString(R.string.api_download));
		uriBuilder.append("?path=");
		try {
			uriBuilder.append(Tools.u8encode(ff.getPath()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return uriBuilder.toString();
	}

	/**
	 * Upload keys use remark + "/" + name, unlike the download keys. The running upload is paused
	 * without the 300 ms wait the download methods use.
	 */
	public synchronized void pauseUploadTask(FileFolder ff) {
		String localfile = ff.getRemark() + "/" + ff.getName();
		if (this.uploadCurrTask != null) {// 如果是当前正在上传的文件，停止掉
			FileFolder currFF = this.uploadCurrTask.getFileFolder();
			this.taskHistorySet.remove(localfile);
			if (currFF.getRemotefullpath().equals(ff.getRemotefullpath()) && currFF.getName().equals(ff.getName())) {
				if (this.uploader != null)
					this.uploader.pause();
				this.updateFileFolder(FileField.UPLOADING_PAUSE,this.uploadCurrTask);
				deleteCurrentlyTask(this.uploadCurrTask);
				return;
			}
		}
		synchronized (this.uploadTaskList) {
			Iterator<TaskInfo> iter = this.uploadTaskList.iterator();
			while (iter.hasNext()) {
				TaskInfo taskInfo = iter.next();
				if (taskInfo.getLocalfile().equals(localfile)) {
					this.updateFileFolder(FileField.UPLOADING_PAUSE,taskInfo);
					this.uploadTaskList.remove(taskInfo);
					break;
				}
			}
		}
	}

	/**
	 * Uses the FileFolder's remote full path as the task URL and its remark + "/" + name as the
	 * local file, the same shape insertUploadReadyList builds.
	 */
	public synchronized void restartUploadTask(FileFolder ff) {
		TaskInfo ti = new TaskInfo(50, ff.getRemotefullpath(),
				ff.getRemark() + "/" + ff.getName(), ff.getName(),
				(int) ff.getSize(), 
				null, null, ff);
		logDebug(" redownloading filename: " + ff.getName() + " >>  " + this.addTask(ti));
		this.updateFileFolder(FileField.UPLOADING_READY, ti);
		doUploadTast();
	}

	/**
	 * Reports the busy flag, not the Uploader's own state.
	 */
	public boolean isUploading() {
		return isUploadling;
	}

	/**
	 * These log helpers have empty bodies, but the string arguments given to them are still built,
	 * so expressions inside those arguments still run.
	 */
	private void logVerbose(String format) {
	}

	private void logInfo(String format) {
	}

	private void logDebug(String format) {
	}

	private void logError(String format) {
	}


	/**
	 * 将准备上传的文件写入数据库并加入上传队列
	 * @param username
	 * @param path
	 */
	public void insertUploadReadyList(String username,String path){
		// Quality 0 keeps the Uploader's default picture quality.
		insertUploadReadyList(username,path,0);
	}
	/**
	 * Does nothing when the staging list is empty. Each staged file gets a filelist row in
	 * UPLOADING_READY state for the user and remote path, and a task is built from its store path
	 * + "/" + name. Rows are inserted even for files addTask then skips as duplicates; afterwards
	 * the list is cleared and the queue started.
	 */
	public void insertUploadReadyList(String username,String path,int imgQuality) {
		if (uploadReadyList.size() > 0) {
			setSession("last_uploadfolder", path);
			ContentValues values;
			TaskInfo task;
			String fileName;
			for (FileFolder f : uploadReadyList) {
				values = new ContentValues();
				values.put("time", f.getTimeModified());
				values.put("dir", f.isDir());
				values.put("name", f.getName());
				values.put("share", f.getShare());
				values.put("version", f.getVersion());
				values.put("size", f.getSize());
				values.put("userkey", username);
				values.put("remotefullpath", path);
				values.put("location", FileField.UPLOADING_READY);
				values.put("md5", f.getMd5());
				values.put("remark", f.getStorePath());
				values.put("path", f.getPath());
				values.put("sharefolderflag", f.getShareFolderFlag());

				// The database insert happens inside this log argument, so taking out the call
				// would also stop the row from being written.
				logError("insert DB  " + path + f.getName() + "   >> "+ insert("filelist", values));
				f.setRemotefullpath(path);
				fileName = f.getStorePath() + "/" + f.getName();
				task = new TaskInfo(50, path, fileName, f.getName(), (int) f.getSize(),
						null, null, f);
				try {
					task.setImageQuality(imgQuality);
				} catch (Exception e) {
				}
				addTask(task);
			}
			this.toast("添加了 "+uploadReadyList.size()+" 条到后台队列");
			uploadReadyList.clear();
			doUploadTast();
		}
	}

	/**
	 * 取消正在上传的任务和上传队列
	 * @param usertoken
	 */
	public void cancle_uploadlist(String usertoken) {
		// Holds the upload list's lock while it empties the queue, stops and drops the worker,
		// removes the upload notification and deletes this user's rows in the three listed
		// location states; uploadCurrTask is left set.
		synchronized (this.uploadTaskList) {
			uploadTaskList.clear();
			// The cancelled files may be queued again (addTask refuses keys still in the history),
			// and the next batch counts from zero, as after initUploadData.
			taskHistorySet.clear();
			allUploadTaskSize = uploadingSize = 0;
			if (this.uploader != null) {
				this.uploader.pause();
			}
			this.uploader = null;
			this.cancelNotification(this.uploadNotifiId);
			isUploadling = false;
			this.initDBHelper();
			this.dbHelper.delete("filelist",
					"userkey = ? and location in ( 21, 23, 24)",
					new String[] { usertoken });
		}
	}

	/**
	 * Keeps the caller's list object itself, so later clear calls also empty the caller's list.
	 */
	public void setUploadReadyList(ArrayList<FileFolder> uploadReadyList) {
		this.uploadReadyList = uploadReadyList;
	}

	public void putUploadReadyFF(FileFolder ff) {
		this.uploadReadyList.add(ff);
	}
	public void putUploadReadyList(ArrayList<FileFolder> uploadReadyList) {
		this.uploadReadyList.addAll(uploadReadyList);
	}

	/**
	 * Returns the live staging list; changes made by the caller affect what insertUploadReadyList
	 * will queue.
	 */
	public ArrayList<FileFolder> getUploadReadyList() {
		return uploadReadyList;
	}

	public void clearUploadReadyList() {
		this.uploadReadyList.clear();
	}

}
