/*
 * Provides the shared upload machinery for activities: it asks the server how many bytes of a file
 * it already holds, then streams the rest as one multipart POST section and reports progress
 * through the handler to a horizontal progress dialog. The static uploadFlag is the shared stop
 * switch: the send loop throws once it reads false, and cancelling the dialog, an upload error and
 * onStop all clear it. toastCount summarises a batch from uploadTaskCount and unuploadList and
 * then resets both, so they must be filled before it runs. curFileAndFolder must be set before the
 * progress dialog is shown, because creating and preparing the dialog read its size and name.
 */
package com.calvibex.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calvibex.activity.exception.JiekException;
import com.calvibex.constant.IConfig;
import com.calvibex.model.FileFolder;
import com.calvibex.model.UserInfo;
import com.obtalor.device.DeviceManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public abstract class BaseUploadActivity extends BaseJiekActivity {

	/**
	 * Folder names from the root downward; getAllPath joins them into the remote path.
	 */
	ArrayList<String> beforeDirList = new ArrayList<String>();
	protected String remotePath = "";
	protected int maxcount = 999;
	/**
	 * Counted per batch and reset to zero by toastCount.
	 */
	protected int uploadTaskCount = 0;
	protected ArrayList<FileFolder> unuploadList = new ArrayList<FileFolder>();
	protected ListView listView;
	/**
	 * Static, so every instance reads the same switch; doPostFile aborts the transfer after the
	 * block it is sending once this is false.
	 */
	public static boolean uploadFlag = false;
	/** upload dialog */
	protected ProgressDialog uploadProDialog;
	/**
	 * File shown in the progress dialog; it must be non-null before showDialog(PROGRESS_DIALOG),
	 * or dialog creation fails on getSize.
	 */
	protected FileFolder curFileAndFolder;
	protected LinearLayout viewLoading;

	/**
	 * With queued tasks it toasts the count, appends any files already uploaded, and records time,
	 * count and folder in the session; with none it names the skipped files or shows the failure
	 * text. For example, 3 queued and 1 skipped gives the queue message plus that one file.
	 */
	protected void toastCount() {
		if (uploadTaskCount > 0) {
			String msg = "添加了 " + uploadTaskCount + " 条到后台队列";
			if (unuploadList.size() > 0) {
				msg += "\n所选"+unuploadList.size()+"个文件都已经上传过" + getUnuploadListMsg();
			}
			toast(msg);
			setSession("last_uploadtime", new Date().getTime());
			setSession("last_uploadcount", uploadTaskCount);
			setSession("last_uploadfolder", remotePath);
			if (ActivityManager.getUploadBarActivity() != null)
				ActivityManager.getUploadBarActivity().showHistoryArrow();
		} else {
			if (unuploadList.size() > 0) {
				toast("所选"+unuploadList.size()+"个文件都已经上传过" + getUnuploadListMsg());
			} else {
				toast(R.string.uploadlist_failure);
			}
		}
		// Both are reset, so calling again with no new work shows the failure toast.
		uploadTaskCount = 0;
		unuploadList.clear();

	}
	/**
	 * Skipped files are listed as "name:size" entries separated by four spaces after a heading; an
	 * empty list yields "".
	 */
	private String getUnuploadListMsg() {
		StringBuffer msg = new StringBuffer();
		msg.append("\n分别为：");
		if (unuploadList != null && unuploadList.size() > 0) {
			for (FileFolder fileFolder : unuploadList) {
				msg.append(fileFolder.getName()+":"+ fileFolder.getSizeAndUnits() +"    ");
			}
			return msg.toString();
		} else {
			return "";
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}
	/**
	 * 获取需要上传的文件集合
	 * @return  List<FileFolder>
	 * */
	protected ArrayList<FileFolder> getDbFileList() {
		// The base returns an empty list, so no files come back unless this is overridden.
		return new ArrayList<FileFolder>();
	}

	protected void clearBitmaps() {

	};

	protected void finishSelf(){
		ActivityManager.removeSelf();
		finish();
	};

	@Override
	protected void notifyTask(String[] msg) {
		super.notifyTask(msg);
		toast(R.string.upload_done);
		dismissProgressUpload();
	}

	@Override
	protected void notifyTaskError(String[] msg) {
		super.notifyTaskError(msg);
		toast(R.string.uploading_error);
		// Clearing the flag also stops any send loop still reading it.
		uploadFlag = false;
		dismissProgressUpload();
	}

	/**
	 * The values are ignored; this only shows the dialog, and onPrepareDialog resets its bar.
	 */
	public void progressUpdate(Integer[] values) {

		showDialog(IConfig.PROGRESS_DIALOG);
	}

	/**
	 * Progress goes through the handler so the UI thread applies it; "MSG" holds bytes sent
	 * including the resumed offset, and "MSG1" holds the total size.
	 */
	public void sendProgress(int upfilelen, int size){
		Message msg = new Message();
		msg.what = IConfig.H_PROGRESSUPDATE;
		Bundle data = new Bundle();
		data.putInt("MSG",upfilelen);
		data.putInt("MSG1",size);
		msg.setData(data);
		handler.sendMessage(msg);
	}
	/**
	 * 此处是用于获取服务器已经上传的文件的大小的
	 * */
	protected int getContInfoLenght(final FileFolder fileFolder,int upfilelen) throws JiekException, Exception {
		// The server's byte count comes from a GET carrying username, path, encoded name and MD5;
		// the reply is cut at its first newline and parsed, so "1048576\n..." yields 1048576, and
		// a non-numeric reply becomes a JiekException.
		final StringBuilder uriBuilder = new StringBuilder();
		uriBuilder.append(getString(R.string.api_domain));
		uriBuilder.append(getString(R.string.api_getcontinfo));
		try {
			// 用户名
			uriBuilder.append("?username=" + UserInfo.username);
			// 路径
			uriBuilder.append("&path=" +getU8Path(remotePath));
			// 文件名
			uriBuilder.append("&uploadedFile="	+ fileFolder.getUrlEncoderName());
			uriBuilder.append("&md5=" + fileFolder.getFileMD5());
			String value = doGet(uriBuilder.toString());
			try {
				int endIndex  = value.indexOf("\n", 0);
				// A reply that begins with a newline is left whole, so its parse fails and throws.
				if(endIndex != -1 && endIndex > 0){
					value = value.substring(0, endIndex);
				}
				return Integer.valueOf(value);
			} catch (final Exception e) {
				e.printStackTrace();
				throw new JiekException(e.getMessage());
			}

		} catch (final JiekException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Sends one multipart POST of text fields (username, password, linkid -1, append, the full
	 * size as filelen, the remaining size as datalen, path, md5), then file bytes starting at
	 * offset upfilelen until at least sectionLen bytes are sent or the file ends.
	 */
	protected void doPostFile(final FileFolder fileFolder, final File uploadFile, final int upfilelen, final int append, final int sectionLen) throws Exception {
		String end = "\r\n";
		String Hyphens = "--";
		// The boundary is made distinct per request from the current milliseconds and must match
		// the Content-Type header and every part delimiter.
		String boundary = "---------------------------"+ new Date().getTime();
		//在正常的post multiform格式中必须按照一定的格式去写，比如什么boundary之类的，否则传过去的数据是无法解析的。
		DataOutputStream dos = null;
		InputStream is = null;
		FileInputStream fStream = null;
		HttpURLConnection httpcon = null;
		try {
			String httpurl = getString(R.string.api_domain)+ getString(R.string.api_upload);
			httpcon = (HttpURLConnection) (new URL(httpurl).openConnection());
			httpcon.setDoInput(true);
			httpcon.setDoOutput(true);
			httpcon.setConnectTimeout(IConfig.HTTP_TIMEOUT);
			httpcon.setReadTimeout(90000);
			httpcon.setRequestMethod("POST");
			httpcon.setRequestProperty("Connection", "Keep-Alive");
			httpcon.setRequestProperty("Charset", "UTF-8");
			httpcon.setRequestProperty("Content-Type","multipart/form-data; boundary=" + boundary);
			httpcon.setRequestProperty("User-Agent", DeviceManager.getClientParameter());
			httpcon.setRequestProperty("Cookie",UserInfo.cookie);
			OutputStream actualOut = httpcon.getOutputStream();
			dos = new DataOutputStream(actualOut);
			// 首先组拼文本类型的参数
			dos.writeBytes(Hyphens + boundary + end);
			dos.writeBytes("Content-Disposition: form-data; name=\"username\"" + end + end);
			dos.writeBytes(UserInfo.username + end+ Hyphens + boundary + end);
			dos.writeBytes("Content-Disposition: form-data; name=\"password\"" + end + end);
			dos.writeBytes(UserInfo.getPasswd() + end + Hyphens + boundary + end);

			dos.writeBytes("Content-Disposition: form-data; name=\"linkid\"" + end + end);
			dos.writeBytes("-1" + end + Hyphens + boundary + end);

			dos.writeBytes("Content-Disposition: form-data; name=\"append\"" + end + end);
			dos.writeBytes(append + end + Hyphens + boundary + end);

			dos.writeBytes("Content-Disposition: form-data; name=\"filelen\"" + end + end);
			dos.writeBytes(fileFolder.getSize() + end + Hyphens + boundary + end);

			dos.writeBytes("Content-Disposition: form-data; name=\"datalen\"" + end + end);
			// For example, a size of 10000 with 4000 bytes already stored sends datalen 6000.
			dos.writeBytes(fileFolder.getSize() - upfilelen + end + Hyphens + boundary + end);

			dos.writeBytes("Content-Disposition: form-data; name=\"path\"" + end + end);
			dos.writeBytes(getU8Path(remotePath) + end + Hyphens + boundary + end);

			dos.writeBytes("Content-Disposition: form-data; name=\"md5\"" + end + end);
			dos.writeBytes(fileFolder.getFileMD5() + end+ Hyphens + boundary + end);
			// 此处放文件数据流
			dos.writeBytes("Content-Disposition: form-data; name=\"uploadedFile\"; filename=\"" + fileFolder.getUrlEncoderName() + "\"" + end);
			dos.writeBytes("Content-Type: application/octec-stream" + end);
			dos.writeBytes(end);
			// The part headers are flushed before the file bytes stream.
			dos.flush();
			actualOut.flush();
			int bytesRead = 0;
			fStream = new FileInputStream(uploadFile);
			// Bytes the server already holds are skipped, so the body resumes where the stored
			// copy ends.
			fStream.skip(upfilelen);
			int bufferSize = 8192;
			byte[] buffer = new byte[bufferSize];
			int uploadLen = 0;
			// Blocks of 8192 bytes are written, flushed, counted and reported; the section check
			// runs after each write, so with sectionLen 10000 the loop sends 8192, then 16384
			// bytes, and then stops.
			while ((bytesRead = fStream.read(buffer)) != -1) {
				dos.write(buffer, 0, bytesRead);
				dos.flush();
				actualOut.flush();
				uploadLen += bytesRead;
				sysout(fileFolder.getName() + " >>  upload length: " + uploadLen );
				sendProgress(upfilelen + uploadLen, (int) fileFolder.getSize());
				// The stop check comes after each block is written, so a cancel takes effect one
				// block late.
				if (!uploadFlag) {
					throw new JiekException(" upload stop: " + uploadFlag );
				}
			    if ( uploadLen >= sectionLen) {
				  break;
			    }
			}
			fStream.close();
			// The trailing "--" after the boundary ends the multipart body.
			dos.writeBytes(end + Hyphens + boundary + Hyphens + end);
			dos.flush();
			// 取回Servlet端返回的反馈信息
			int res = httpcon.getResponseCode();
			// A 500 response closes the stream and returns normally, so the caller sees no
			// exception; any other non-200 code throws.
			if (res == 500) {// Internal Server Error
				dos.close();
				return;
			}
			if (res != 200) {// !=HttpURLConnection.HTTP_OK  沒有上傳成功！
				throw new JiekException(" upload status: " + res);
			}
			is = httpcon.getInputStream();
			StringBuffer b = new StringBuffer();
			int ch;
			// The response body is drained to its end before the streams close.
			while ((ch = is.read()) != -1) {
				b.append((char) ch);
			}
			dos.close();
			is.close();
		} catch (Exception e) {
			e.getStackTrace();
			sysout(getClass().getSimpleName() + " >> exception: " + e.getMessage());
			// Every failure, including a stop and a bad status, is rethrown as a JiekException
			// that carries the original message.
			throw new JiekException(" upload IOException : " + e.getMessage());
		} finally {
			// A stop or a failed write leaves the loop early: the streams and the connection close here.
			try {
				if (fStream != null)
					fStream.close();
				if (dos != null)
					dos.close();
			} catch (IOException e) {
			}
			// The connection is released on both the success and the failure path.
			if (httpcon != null)
				httpcon.disconnect();
		}

	}
	/**
	 * The path is encoded with u8encode and its encoded slashes are restored, so path segments
	 * stay separated; if encoding fails, the raw path is returned.
	 */
	private String  getU8Path(String path) {
		try {
			return u8encode(path).replaceAll("%2F", "/");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return path;
	}
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
		// Built once by showDialog; cancelling it with the back key calls cancelProgressUpload.
		case IConfig.PROGRESS_DIALOG:
			uploadProDialog = new ProgressDialog(this);
			uploadProDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			uploadProDialog.setMax((int) curFileAndFolder.getSize());
			uploadProDialog.setProgress(0);
			uploadProDialog.setIcon(R.drawable.icon);
			uploadProDialog.setTitle(R.string.upload);
			uploadProDialog.setMessage(getString(R.string.upload));
			uploadProDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(final DialogInterface dialog) {
					cancelProgressUpload();
				}
			});

			dialog = uploadProDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		switch (id) {
		case IConfig.PROGRESS_DIALOG:
			// This runs on every showDialog, so each file starts at 0 with its own maximum and
			// name.
			if (uploadProDialog != null) {
				uploadProDialog.setProgress(0);
				uploadProDialog.setMax((int) curFileAndFolder.getSize());
				uploadProDialog.setMessage(curFileAndFolder.getName() + "   [ "	+ curFileAndFolder.getSizeAndUnits() + " ]" );
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Acts only while an upload runs, and the loop throws on its next block; it needs
	 * uploadProDialog to be non-null, which holds when its cancel listener makes the call.
	 */
	protected void cancelProgressUpload() {
		if(uploadFlag){
			uploadFlag = false;
			uploadProDialog.setProgress(0);
		}
	}

	protected void dismissProgressUpload() {
		if(uploadProDialog != null){
			uploadProDialog.setProgress(0);
			uploadProDialog.dismiss();
		}
	}

	/**
	 * Joins beforeDirList as "/a/b/"; an empty list gives "/".
	 */
	protected String getAllPath() {
		String tmpPath = "/";
		if (beforeDirList.size() > 0) {
			for (int i = 0; i < beforeDirList.size(); i++) {
				tmpPath += beforeDirList.get(i) + "/";
			}
			return tmpPath;
		} else {
			return tmpPath;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Any running send loop stops once the activity is no longer visible.
		uploadFlag = false;
	}

}
