/*
 * Runs HTTP downloads on a background thread and reports back through a Handler to optional
 * listeners. The JSON form reads a size-capped text body and delivers it with its url and id. The
 * file form streams a size-capped body into savePath and reports rising percentages. A worker
 * posts CONNECT once it starts connecting, UPDATE steps while reading a file, and finally COMPLETE
 * or ERROR. EventHandler turns these messages into listener calls on the thread that built the
 * manager.
 */
package com.calvibex.util;

import static com.calvibex.util.DownloadConfigs.*;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class DownloadManagerAsync extends Logs {
	 
	/**句柄处理管理*/
	EventHandler mHandler ;
	
	/**
	 * Handler's no-argument constructor binds to the Looper of the current thread, so the manager
	 * must be created on a thread with a Looper; all listener calls then run on that thread.
	 */
	public DownloadManagerAsync() {
		if(mHandler==null){
			mHandler = new EventHandler(this);
		}
	}
	/**连接 监听*/
	private OnDownloadConnectListener mOnDownloadConnectListener;
	/**数据传送的状态 监听*/
	private OnDownloadUpdateListener mOnDownloadUpdateListener;
	/**数据传送完成 监听*/
	private OnDownloadCompleteListener mOnDownloadCompleteListener;
	/**数据传送异常 监听*/
	private OnDownloadErrorListener mOnDownloadErrorListener;
	
	/**
	 * Latest worker only: each download call replaces it, so diedThread reaches just the most
	 * recent one while earlier workers keep running.
	 */
	private Thread thread ;
	/**
	 * Json数据下载
	 * @param id 用户区分的标示
	 * @param url 下载地址
	 * @param params 下载参数
	 */
	public void download(final Integer id, final String url, final String params) {
		
		if (thread!=null && thread.isAlive()) {
		}
		thread =new Thread(new Runnable() {
			
			@Override
			public void run() {
				BufferedReader inputStream = null;
				try {
					String murl = url;
					// METHOD is "get", so the query is always appended: url "a" with params "x=1"
					// becomes "a?x=1". params is sent exactly as given.
					if (METHOD.equals("get")) {
						murl += "?" + params;
					}
					// Every JSON download waits three seconds before connecting; an interrupt
					// during this wait lands in the catch and is reported as an error.
					Thread.sleep(3000);
					w(" url: " + murl);
					sendMessage(DOWNLOAD_CONNECT);
					URL sourceUrl = new URL(murl);
					URLConnection urlConn = sourceUrl.openConnection();
					//链接超时
					urlConn.setConnectTimeout(DOWNLOAD_TIMEOUT_JSON);
					//接收内容长度
					int maxlength = urlConn.getContentLength();
					
					//数据量判断 大小 超过触发器大小，将不下载
					if(maxlength <= DOWNLOAD_JSON_MAXLENGTH){
						// getContentLength() is -1 when the length is unknown, which passes the
						// size check; the body read then stops at the same limit.
						inputStream =new BufferedReader(new InputStreamReader(
							urlConn.getInputStream(),	"UTF-8"));// 默认以UTF-8编码接收数据
						
						StringBuffer sb=new StringBuffer();
						String s;
						// readLine drops line breaks, so the collected body has none; the limit is
						// counted in characters, 40 * 1024 = 40960.
						while (( s=inputStream.readLine())!=null) {
							sb.append(s);
							if (sb.length() > DOWNLOAD_JSON_MAXLENGTH) throw new Exception(murl+" is too big ,dont to loading ");
						}
						inputStream.close();
						// The complete listener receives this String[] as its Object: the url
						// without params, the id as text, then the body.
						String dataCallback [] = new String[]{url,id.toString(),sb.toString()};
						sendMessage(DOWNLOAD_COMPLETE,dataCallback);
					}else{
						//文件过大不处理
						e(murl+" is too big ,dont to loading ");
						sendMessage(DOWNLOAD_ERROR,new Exception(String.valueOf(id)+" ;"+murl+" is too big ,dont to loading "));
					}
					
				} catch (Exception e) {
					try {
						if (inputStream != null) inputStream.close();
					} catch (Exception e1) {
					}
					sendMessage(DOWNLOAD_ERROR,e);
				}
			}
		});
		thread.start();
	}
	/** 
	 * 文件下载(图片) 
	 *
	 * @param url 下载地址
	 * @param savePath 保存地址
	 */
	public void download(final String url,final String savePath){
		
		if (thread!=null && thread.isAlive()) {
		}
		thread =new Thread(new Runnable() {
			
			@Override
			public void run() {
				InputStream inputStream = null;
				FileOutputStream outputStream = null;
				try {
					// A null savePath fails before any CONNECT message, so the error listener can
					// fire with no prior connect call.
					if(savePath==null){
						sendMessage(DOWNLOAD_ERROR,new Exception(" download images to save,but the savePath is null,dont to download! "));
						return;
					}
					sendMessage(DOWNLOAD_CONNECT);
					w("url: "+url+" >>>  "+savePath);
					//取得连接
					URL sourceUrl = new URL(url);
					URLConnection urlConn = sourceUrl.openConnection();
					urlConn.setConnectTimeout(DOWNLOAD_TIMEOUT_IMAGE);
					
					//获取接收流
					inputStream = urlConn.getInputStream();
					
					//接收内容长度
					int maxlength = urlConn.getContentLength();
					
					//数据量判断 大小 超过触发器大小，将不下载
					if(maxlength > DOWNLOAD_IMG_MAXLENGTH){
						e(url+" is too big ,dont to loading ");
						sendMessage(DOWNLOAD_ERROR,new Exception(url+" is too big ,dont to loading "));
						inputStream.close();
						return;
					}else{
						//创建文件
						FileUtil.createFile(savePath);
						//创建写文件流
						outputStream = new FileOutputStream(savePath);
						i("    image savePath: "+savePath);
						//根据分块大小创建buffer
						int divideRange = (maxlength>=0 && maxlength<DOWNLOAD_PIECE_SIZE)?maxlength:DOWNLOAD_PIECE_SIZE;
						
						// Buffer is the declared length when that is 0 to 4095, else 4096: 1000
						// bytes gives a 1000-byte buffer, while 30000 or an unknown -1 gives 4096.
						// With 0 the loop never runs and an empty file completes.
						byte[] buffer = new byte[divideRange];
						
						int nowlength =0;
						int length = 0;
						int lastPersent=0;
						// Stops at the declared length (none when -1) or at end of stream, whichever comes first.
						while ((maxlength<0 || nowlength<maxlength) && length!=-1) {
							length = inputStream.read(buffer);
							// Percent is nowlength*100/maxlength, so 4096 read of a declared 40960
							// gives 10. An unknown length of -1 makes it negative, so no UPDATE is
							// sent then; otherwise only a rise over the last sent value is posted.
							if(length>-1){
								//数据冲刷缓冲区到文件
								outputStream.write(buffer, 0, length);
								//取得当前接收大小
								nowlength+=length;
								//取得百分比大小
								int persent = (nowlength*100/maxlength);
								
								//百分比大于上一次进度，并且数据接收成功
								if(persent > lastPersent){
									//发送接收状态，参数:返回标示，百分比
									sendMessage(DOWNLOAD_UPDATE,persent,nowlength);
									lastPersent = persent;
								}
							}
						}
						// Both streams are closed before COMPLETE is posted, so the file is fully
						// written when the listener receives savePath.
						i("    image savePath complete ");
						//刷新文件流 与关闭文件流
						outputStream.close();
						inputStream.close();
						//发送接收状态，参数:返回标示，数据
						sendMessage(DOWNLOAD_COMPLETE,savePath);
						
					}
						
				} catch (Exception e) {
					// Any failure closes whichever streams were opened and reports the exception;
					// a partly written file stays at savePath.
					e("    image savePath error ");
					try {
						if (outputStream != null) outputStream.close();
						if (inputStream != null) inputStream.close();
					} catch (Exception e1) {
					}
					sendMessage(DOWNLOAD_ERROR,e);
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Interrupts the latest worker if it is alive and posts an error either way, so the error
	 * listener fires even with no download running.
	 */
	public void diedThread (){
		if (thread!=null && thread.isAlive()) {
			thread.interrupt();
		}
		sendMessage(DOWNLOAD_ERROR,new Exception(" I'm trying to download off. url: "));
	}
	
	
	/*
	 * 事件手柄 
	 */
	private class EventHandler extends Handler {

		private DownloadManagerAsync manager;

		public EventHandler(DownloadManagerAsync manager) {
			this.manager = manager;
		}

		@Override
		public void handleMessage(Message msg) {
				
				// Listeners are read as each message is handled, so one set after a download
				// starts still gets later events; a null listener drops its event.
				switch (msg.what) {
				case DOWNLOAD_CONNECT:
					if(mOnDownloadConnectListener!=null)mOnDownloadConnectListener.onDownloadConnect(manager);
					break;
				case DOWNLOAD_UPDATE:
					if(mOnDownloadUpdateListener!=null)mOnDownloadUpdateListener.onDownloadUpdate(manager,msg.arg1);
					break;
				case DOWNLOAD_COMPLETE:
					if(mOnDownloadCompleteListener!=null)mOnDownloadCompleteListener.onDownloadComplete(manager,msg.obj);
					break;
				case DOWNLOAD_ERROR:
					if(mOnDownloadErrorListener!=null)mOnDownloadErrorListener.onDownloadError(manager,(Exception)msg.obj);
					break;
				}
			}
		
	}
	
	/**
	 * 发送一个信息到句柄
	 */
	private void sendMessage(int what, Object obj){
		Message msg = mHandler.obtainMessage(what, obj);
		mHandler.sendMessage(msg);
	}
	private void sendMessage(int what){
		Message msg = mHandler.obtainMessage(what);
		mHandler.sendMessage(msg);
	}
	/**
	 * arg1 carries the percent and arg2 the byte count; the handler forwards only arg1.
	 */
	private void sendMessage(int what,int arg1,int arg2){
		Message msg = mHandler.obtainMessage(what,arg1,arg2);
		mHandler.sendMessage(msg);
	}
	
	/** 下载连接监听器 */
	public interface OnDownloadConnectListener {
		void onDownloadConnect(DownloadManagerAsync manager);
	}

	/** 下载更新监听器 */
	public interface OnDownloadUpdateListener {
		void onDownloadUpdate(DownloadManagerAsync manager,int persent);
	}

	/** 下载完成监听器 */
	public interface OnDownloadCompleteListener {;
		void onDownloadComplete(DownloadManagerAsync manager,Object obj);
	}
	/** 下载异常监听器 */
	public interface OnDownloadErrorListener {;
		void onDownloadError(DownloadManagerAsync manager,Exception e);
	}

	/** 设置下载连接监听器 */
	public void setOnDownloadConnectListener(OnDownloadConnectListener listener) {
		mOnDownloadConnectListener = listener;
	}

	/** 设置下载更新监听器 */
	public void setOnDownloadUpdateListener(OnDownloadUpdateListener listener) {
		mOnDownloadUpdateListener = listener;
	}

	/** 设置下载完成监听器 */
	public void setOnDownloadCompleteListener(OnDownloadCompleteListener listener) {
		mOnDownloadCompleteListener = listener;
	}
	/** 设置下载异常监听器 */
	public void setOnDownloadErrorListener(OnDownloadErrorListener listener) {
		mOnDownloadErrorListener = listener;
	}

}
