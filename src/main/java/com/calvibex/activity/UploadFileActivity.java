/*
 * Lets the user browse a folder on external storage, check files in it, and hand them off for
 * upload. Navigation depth lives in the shared beforeDirList, and each change rebuilds
 * customAdapter from the folder on disk. Two paths leave the screen. The upload_to button gives
 * the filtered selection to the bound service and opens UploadToActivity. The upload_btn button
 * records each file in the "filelist" table, queues a TaskInfo per file with the service, and
 * starts it. The uploadFlag state is shared with UpdateProgressBar, which posts files in sections
 * and blocks new uploads while it runs.
 */
package com.calvibex.activity;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvibex.activity.exception.JiekException;
import com.calvibex.adapter.CustomAdapter;
import com.calvibex.constant.IConfig;
import com.calvibex.model.FileFolder;
import com.calvibex.model.TaskInfo;
import com.calvibex.model.UserInfo;
import com.calvibex.util.NameSortComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class UploadFileActivity extends BaseUploadActivity {
	
	private Button back_btn;
	private Button upload_to;
	CustomAdapter customAdapter;
	private Button upload_btn;
	private ArrayList<TaskInfo> taskList = new ArrayList<TaskInfo>();
	
    /**
     * Handles the back, cancel and upload_to buttons. For upload_to it requires a checked item and
     * a network, then drops files the filter rejects. If none are left, it shows a toast and stays
     * on the screen.
     */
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
			case R.id.upload_to:
				ArrayList<FileFolder> list = customAdapter.getCheckedItem();
				if (list == null || list.size() <= 0) {
					toast(R.string.upload_null);
					break;
				}
				
				if (!detectNetworkStatus()) {
					toast(R.string.network_disconnect);
					break;
				}
				
				ArrayList<FileFolder> checkedList = new ArrayList<FileFolder>();
				checkSelectItem2Task(checkedList);
				if (checkedList.size() == 0) {
					toast(R.string.reuploaded_exception);
					break;
				}
				myService.setUploadReadyList(checkedList);
				// Resets folder depth before this screen finishes, so the shared navigation list
				// starts empty next time.
				beforeDirList.clear();
				Bundle extras = new Bundle();
				extras.putBoolean("extra_key", false);
				jumpIntent(UploadToActivity.class, extras);
				finishSelf();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_file);
		context = this;
		ActivityManager.add(this);
		bindMyService();

		// upload_btn must be found before showListView, because fillAdapter disables it.
		upload_btn = (Button) this.findViewById(R.id.upload_btn);

		setProgressBarVisibility(true);
		setProgressBarIndeterminateVisibility(true);
		Bundle extras = getIntent().getExtras();
		// Expects the launching intent to carry extras whose "extra_key" string is the remote
		// target folder.
		remotePath = extras.getString("extra_key");
		((TextView) findViewById(R.id.nvai_title)).setText(R.string.title_file);
		showListView();
		buttonEnable(upload_btn, false);
		
	}

	/**
	 * listView and back_btn are assigned before fillAdapter runs, since fillAdapter and
	 * getLocalFolderList use both.
	 */
	private void showListView() {
		listView = (ListView) findViewById(R.id.localFileListView);
		back_btn = (Button) this.findViewById(R.id.back_btn);
		upload_to = (Button) this.findViewById(R.id.upload_to);
		back_btn.setText(R.string.title_video);
		fillAdapter();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				FileFolder fileFolder = (FileFolder) adapterView
						.getItemAtPosition(position);
				// Tapping a folder pushes its name and rebuilds the list. Tapping a file toggles
				// its checked state.
				if (fileFolder.isDir()) {
					beforeDirList.add(fileFolder.getName());
					fillAdapter();
				} else {
					if (view instanceof LinearLayout) {
						CheckBox cb = (CheckBox) view
								.findViewById(R.id.filefolder_checkBox);
						// switchChecked flips the item's state and returns the new value, and the
						// checkbox shows that value.
						cb.setChecked(fileFolder.switchChecked());
					}
					// The upload button stays enabled only while at least one item is checked.
					buttonEnable(upload_btn, customAdapter.getCheckedItem()
							.size() > 0);
				}
			}
		});
		addListener();
		back_btn.setOnClickListener(listener);
		upload_to.setOnClickListener(listener);
	}

	protected void addListener() {
		((Button) findViewById(R.id.upload_btn))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!detectNetworkStatus()) {
							toast(R.string.upload_network_error);
							return;
						}

						// uploadFlag is true while UpdateProgressBar is posting, so a new batch is
						// refused until that finishes.
						if (uploadFlag || customAdapter == null) {
							toast(R.string.reuploaded_exception);
							return;
						}

						if (customAdapter.getCheckedItem().size() <= 0) {
							return;
						}

						loading = true;

						ArrayList<FileFolder> tmpList = new ArrayList<FileFolder>();
						checkSelectItem2Task(tmpList);

						// Each file that passes the filter becomes one database row and one
						// TaskInfo. Both are keyed by remotePath and the file name.
						for (FileFolder fileFolder : tmpList) {
							String storePath = getExtStorageDirectory()
									.toString()
									+ getAllPath()
									+ fileFolder.getName();

							ContentValues contentValues = new ContentValues();
							contentValues.put("time",
									fileFolder.getTimeModified());
							contentValues.put("dir",
									fileFolder.isDir());
							contentValues.put("name",
									fileFolder.getName());
							contentValues.put("share",
									fileFolder.getShare());
							contentValues.put("version",
									fileFolder.getVersion());
							contentValues.put("size",
									fileFolder.getSize());
							contentValues.put("userkey",
									UserInfo.username);
							contentValues.put("remotefullpath",
									remotePath);
							contentValues.put("location",
									21);
							contentValues.put("md5",
									fileFolder.getMd5());
							contentValues.put("remark",
									fileFolder.getStorePath());
							contentValues.put("path",
									fileFolder.getPath());
							contentValues
									.put("sharefolderflag",
											fileFolder.getShareFolderFlag());
							d("insert DB  "
									+ remotePath
									+ fileFolder.getName()
									+ "   >> "
									+ insert("filelist",
											contentValues));

							taskList.add(new TaskInfo(50,
									remotePath, storePath, fileFolder.getName(),
									(int) fileFolder.getSize(), null, null,
									fileFolder));
						}

						// Only tasks the service accepts raise uploadTaskCount, which toastCount
						// then reports.
						for (TaskInfo task : taskList) {
							if (myService.addTask(task)) {
								uploadTaskCount += 1;
							}
						}
						myService.doUploadTast();

						toastCount();

						// taskList is a field, so it is cleared here; otherwise the next click
						// would queue this batch again.
						taskList.clear();

						loading = false;

						handler.sendEmptyMessage(IConfig.H_BACKPAGE);
					}
				});
	}

	/**
	 * Fills tmpList with the checked files worth uploading. It skips empty files and files larger
	 * than UPLOAD_MAXSIZE. It also skips any file whose remote path, name and size all match a
	 * database record, and adds that record to unuploadList. For example, a checked 100-byte a.txt
	 * bound for the same remote path as a 100-byte a.txt record is skipped. If the record says 120
	 * bytes, the file is kept.
	 */
	private void checkSelectItem2Task(ArrayList<FileFolder> tmpList) {
		ArrayList<FileFolder> dbFolderList = getDbFileList();
		boolean addFlag = true;
		for (FileFolder fileFolder : customAdapter.getCheckedItem()) {
			if (fileFolder.getSize() == 0
					|| fileFolder.getSize() > IConfig.UPLOAD_MAXSIZE)
				continue;

			for (FileFolder folder : dbFolderList) {
				if (fileFolder.getRemotefullpath().equals(
						folder.getRemotefullpath())
						&& fileFolder.getName().equals(folder.getName())
						&& fileFolder.getSize() == folder.getSize()) {
					unuploadList.add(folder);
					addFlag = false;
					break;
				}
			}
			if (addFlag) {
				tmpList.add(fileFolder);
			}
			// addFlag is reset for every checked file, so one match excludes only that file.
			addFlag = true;
		}
		dbFolderList.clear();
	}

	@Override
	protected void handlerDoSomething(Message msg) {
		switch (msg.what) {
		case IConfig.H_BACKPAGE:
			ActivityManager.removeSelf();
			setResult(RESULT_OK);
			finish();
			break;
		case IConfig.H_PROGRESSUPDATE:
			Bundle data = msg.getData();
			int uploadsize = data.getInt("MSG");
			int size = data.getInt("MSG1");
			uploadProDialog.setProgress(uploadsize);
			if (uploadsize == size) {
				dismissProgressUpload();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Builds a new adapter from fresh FileFolder objects, so no item is checked afterwards.
	 * Disabling upload_btn keeps the button in step with that. Folders show an arrow instead of a
	 * checkbox.
	 */
	protected void fillAdapter() {
		ArrayList<FileFolder> list = getLocalFolderList();
		LinearLayout layout = (LinearLayout) findViewById(R.id.empty_layout);
		// The adapter is replaced even for an empty folder, so no entry of the folder left stays.
		customAdapter = new CustomAdapter(this, list, true);
		customAdapter.setShowFolderChecked(false);
		customAdapter.setShowFolderArrow(true);
		listView.setAdapter(customAdapter);
		if (list.size() > 0) {
			layout.setVisibility(View.GONE);
		} else {
			layout.setVisibility(View.VISIBLE);
		}
		buttonEnable(upload_btn, false);

		setTitle("文件上传");
	}

	/**
	 * Labels the back button with the current folder's name, or a default label at the top level.
	 * It then lists the folder at the current depth, creating the folder if it does not exist.
	 */
	private ArrayList<FileFolder> getLocalFolderList() {

		back_btn.setText(beforeDirList.size() > 0 ? beforeDirList
				.get(beforeDirList.size() - 1) : "返回");

		String path = getExtStorageDirectory().toString() + getAllPath();
		File fPath = new File(path);
		if (!fPath.exists()) {
			fPath.mkdirs();
		}

		ArrayList<FileFolder> list = new ArrayList<FileFolder>();
		int index = 0;
		try {
			if (fPath.isDirectory()) {
				for (File f : fPath.listFiles()) {
					// Hidden folders (name starting with a dot) and zero-length files are left
					// out. Hidden files with content are kept.
					if ((f.isDirectory() && f.getName().startsWith("."))
							|| (!f.isDirectory() && f.length() == 0))
						continue;

					// index counts only the entries kept, so the ids run 0, 1, 2… without gaps
					// before sorting.
					FileFolder fileFolder = new FileFolder(index++,
							f.lastModified(), f.isDirectory(), f.getName(),
							f.length(), 0, fPath.getPath());
					fileFolder.setRemotefullpath(remotePath);
					fileFolder.setPath("local");
					fileFolder.setShareFolderFlag("0");
					list.add(fileFolder);
				}
			}
		} catch (Exception e) {
			sysout(" path is exception: " + fPath.getPath());
		}
		Collections.sort(list, new NameSortComparator());
		return list;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Reacts only to the first down event of the back key. The key is consumed only when
		// backPage moved up a folder.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (event.getRepeatCount() == 0) {
					if (backPage()) {
						return true;
					}
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * With depth one or more, it pops the last folder, reloads and returns true. During an upload
	 * it also shows a toast and finishes. At the top level it finishes with RESULT_OK and returns
	 * false.
	 */
	private boolean backPage() {
		if (beforeDirList.size() >= 1) {
			if (uploadFlag) {
				toast(R.string.uploading_unback);
				ActivityManager.removeSelf();
				setResult(RESULT_OK);
				finish();
			}
			beforeDirList.remove(beforeDirList.size() - 1);
			fillAdapter();
			return true;
		}
		ActivityManager.removeSelf();
		setResult(RESULT_OK);
		finish();
		return false;
	}

	/**
	 * Posts each checked file in sections of UPLOAD_SECTIONLEN bytes off the UI thread. It returns
	 * 1 when every file is done and -1 on any failure. The result, with the stored params, selects
	 * which notify method runs.
	 */
	class UpdateProgressBar extends AsyncTask<String, Integer, Integer> {
		public String[] taskParams;

		@Override
		protected Integer doInBackground(String... params) {
			if (params != null) {
				taskParams = params;
			}
			Integer result = 0;

			try {
				uploadFlag = true;
				for (FileFolder fileFolder : customAdapter.getCheckedItem()) {
					// Oversized files are skipped. A zero-size file enters the loop but never
					// posts, because its offset is already equal to its size.
					if (fileFolder.getSize() > IConfig.UPLOAD_MAXSIZE)
						continue;
					curFileAndFolder = fileFolder;
					// Passes -1 and the file size to progressUpdate on the UI thread before the
					// file's first section.
					publishProgress(-1, (int) curFileAndFolder.getSize());
					File file = fileFolder.getStoreFile();
					int sectionLen = IConfig.UPLOAD_SECTIONLEN;
					int upfilelen = 0;
					// Resumes from a stored offset for this file. An offset beyond the file size
					// restarts from 0.
					upfilelen = getContInfoLenght(fileFolder, upfilelen);
					if (upfilelen > fileFolder.getSize()) {
						upfilelen = 0;
					}
					sendProgress(upfilelen, (int) fileFolder.getSize());
					// Runs while offset < size. For example, a 2,000,000-byte file posts at
					// offsets 0 and 1,572,864.
					while (upfilelen < fileFolder.getSize()) {
						// isFirst is 0 only for the section at offset 0 and 1 for every later
						// section.
						int isFirst = upfilelen > 0 ? 1 : 0;
						try {
							doPostFile(fileFolder, file, upfilelen, isFirst,
									sectionLen);
						} catch (Exception e) {
							// A failed section clears uploadFlag, which ends both loops and makes
							// the task return -1.
							uploadFlag = false;
						}

						if (!uploadFlag) {
							break;
						}

						// The offset grows by a full section even after a short last section. That
						// overshoot ends the loop.
						upfilelen += sectionLen;
					}
					if (!uploadFlag) {
						break;
					}
				}

				if (!uploadFlag) {
					return -1;
				}
				// Clearing uploadFlag on success lets upload_btn start a new batch.
				uploadFlag = false;
				result = 1;
			} catch (JiekException e) {
				uploadFlag = false;
				return -1;
			} catch (Exception e) {
				uploadFlag = false;
				e.printStackTrace();
				return -1;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			switch (result) {
			case -1:
				notifyTaskError(taskParams);
				break;
			case 1:
				notifyTask(taskParams);
				break;

			default:
				break;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Forwards values from publishProgress, including the -1 start marker, to the shared
			// progress handler.
			progressUpdate(values);
		}
	}
}
