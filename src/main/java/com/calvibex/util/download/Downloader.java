/*
 * Runs one file transfer on a background thread: it restores the resume offset from Dao, may ask a
 * LAN peer over UDP, fetches the rest from the server with an HTTP Range, and reports to a
 * Handler. The volatile state field is shared between the caller and the worker; pause and reset
 * change it, and the worker checks it between reads. done is the running byte count, saved at each
 * percent step and again when the thread ends.
 */
package com.calvibex.util.download;

import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.calvibex.activity.R;
import com.calvibex.constant.IConfig;
import com.calvibex.model.FileFolder;
import com.calvibex.model.PointInfo;
import com.calvibex.model.UserInfo;
import com.obtalor.device.DeviceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * 单线程文件下载：在自己的线程里下载到 localfile，已有部分时用 Range 续传（进度记在 Dao）。
 * p2p 打开时先向局域网询问（PointInfo 查询包发往 DPSERVER:DPPORT），有节点回应则从节点下载，否则从服务器。
 * 发给 handler：41 进度（arg1 已下载总字节），42 完成（arg1 文件大小，obj 通知），43 异常（"MSG"）。
 */
public class Downloader {

	/** PointInfo.packet_type：查询 / 回应 */
	public static final short DP_QUERY = 1;
	public static final short DP_ANSWER = 2;

	private FileFolder ff;
	private String urlstr;
	private String localfile;
	private Context context;
	private Handler handler;
	private Notification notification;
	private Dao dao;
	private boolean p2pflag = false;
	private String myip;
	/** 状态：40 等待，41 下载中，42 完成，43 异常，61 暂停 */
	private volatile int state = 40;
	/** 本地文件已有的字节数 */
	private long done;
	private String md5;

	/** threads：只用一个线程 */
	public Downloader(FileFolder ff, String urlstr, String localfile, int threads, Context context,
			Handler handler, Notification notification) {
		this.ff = ff;
		this.urlstr = urlstr;
		this.localfile = localfile;
		this.context = context;
		this.handler = handler;
		this.notification = notification;
		this.dao = new Dao(context);
	}

	/**
	 * state is set before the thread starts, so a second call right after finds 41 and does
	 * nothing.
	 */
	public void download() {
		if (!isdownloading()) {
			state = 41;
			new DownloadThread().start();
		}
	}

	class DownloadThread extends Thread {
		@Override
		public void run() {
			md5 = String.valueOf(ff.getMd5());
			long size = ff.getSize();
			int status = 0;
			try {
				// 有同一md5的记录才续传，否则从头开始
				done = Math.min(dao.getDone(urlstr, md5), new File(localfile).length());
				if (done < 0 || done > size)
					done = 0;
				RandomAccessFile raf = new RandomAccessFile(localfile, "rw");
				try {
					// Truncating to done drops any bytes past the resume point before writing
					// continues there.
					raf.setLength(done);
					// The peer is asked only while bytes remain and p2pflag is set; a peer failure
					// is printed, and the server then continues from wherever done reached.
					PointInfo peer = (done < size && p2pflag) ? askPeer() : null;
					if (peer != null) {
						try {
							fetch("http://" + peer.ip + ":" + peer.port + "/" + md5, raf, false);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// 节点没有给全的部分从服务器续传
					if (done < size && state == 41)
						status = fetch(urlstr, raf, true);
				} finally {
					raf.close();
					// Saving in finally records the reached offset even when a fetch throws, so
					// the next run resumes there.
					dao.save(urlstr, md5, done);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any state other than 41 means pause or reset, and the thread ends without sending a
			// result.
			if (state != 41)
				return;// 已暂停
			// These three statuses are reported as missing download permission; any other
			// shortfall, including an exception, becomes the generic download error.
			if (status == 403 || status == 415 || status == 453) {
				error(context.getString(R.string.no_download_weight));
			} else if (done != size) {
				error(context.getString(R.string.downloading_error));
			} else {
				state = 42;
				send(IConfig.H_DOWNLOAD_DONE, null);
			}
		}
	}

	/**
	 * 从 url 下载 done 之后的部分写入 raf，暂停时中止。
	 * @return HTTP 状态码
	 */
	private int fetch(String url, RandomAccessFile raf, boolean server) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(IConfig.HTTP_TIMEOUT);
		con.setReadTimeout(IConfig.SOCKET_TIMEOUT);
		con.setRequestProperty("User-Agent", DeviceManager.getClientParameter());
		if (server)
			con.setRequestProperty("Cookie", UserInfo.cookie);
		// A Range is sent only when bytes are already kept; e.g. done 10000 sends bytes=10000-.
		if (done > 0)
			con.setRequestProperty("Range", "bytes=" + done + "-");
		int status = con.getResponseCode();
		if (status == 200) {// 整个文件
			// A 200 means the server sent the whole file and ignored the range, so the local file
			// is emptied and written from the start.
			done = 0;
			raf.setLength(0);
		} else if (status != 206) {
			// Any status other than 200 or 206 ends the fetch with nothing written, and run maps
			// it to an error.
			con.disconnect();
			return status;
		}
		raf.seek(done);
		InputStream in = con.getInputStream();
		byte[] buffer = new byte[8192];
		long size = ff.getSize();
		// percent starts at the resume point, so the first notice comes at the next whole percent;
		// max(size, 1) avoids dividing by zero for an empty file.
		long percent = done * 100 / Math.max(size, 1);
		int len;
		// state is read before each read, so pause or reset stops the loop within one buffer once
		// the current read returns.
		while (state == 41 && (len = in.read(buffer)) != -1) {
			raf.write(buffer, 0, len);
			done += len;
			// 每增加1%通知一次进度，最后一块由42通知
			if (done < size && done * 100 / size > percent) {
				// E.g. size 50000 and done 10000 give 20; the count is saved at each step, so a
				// later run can resume near it.
				percent = done * 100 / size;
				dao.save(urlstr, md5, done);
				send(IConfig.H_DOWNLOADING, null);
			}
		}
		in.close();
		return status;
	}

	/**
	 * 在局域网中查找有该文件的节点，最多 DPMAXTRIES 次，每次等 DPTIMEOUT 毫秒。
	 * 查询地址取系统属性 calvibex.dpserver，默认 DPSERVER；端口 DPPORT。
	 * @return 回应的节点（ip、port），没有则 null
	 */
	private PointInfo askPeer() {
		DatagramSocket socket = null;
		try {
			// The query is a 136-byte PointInfo carrying the model name, this device's ip (empty
			// if unset) and the file md5; replies are read into buffers of the same size.
			byte[] query = new PointInfo((char) 1, (char) 0, (short) 1, 136, DP_QUERY, Build.MODEL,
					myip == null ? "" : myip, 0, 0, 0, md5).margeAll();
			InetAddress address = InetAddress.getByName(System.getProperty("calvibex.dpserver", IConfig.DPSERVER));
			socket = new DatagramSocket();
			socket.setBroadcast(true);
			socket.setSoTimeout(IConfig.DPTIMEOUT);
			// Each try sends the query again; the tries stop early once state leaves 41.
			for (int i = 0; i < IConfig.DPMAXTRIES && state == 41; i++) {
				socket.send(new DatagramPacket(query, query.length, address, IConfig.DPPORT));
				try {
					// Packets are read until one is an answer for this md5 with a positive port;
					// other packets are skipped, and the receive timeout ends the try.
					while (true) {
						byte[] buffer = new byte[136];
						socket.receive(new DatagramPacket(buffer, buffer.length));
						PointInfo answer = new PointInfo(buffer);
						if (answer.packet_type == DP_ANSWER && md5.equals(answer.md5) && answer.port > 0)
							return answer;
					}
				} catch (SocketTimeoutException e) {
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (socket != null)
				socket.close();
		}
		return null;
	}

	private void error(String msg) {
		state = 43;
		send(IConfig.H_DOWNLOAD_EXCEPTION, msg);
	}

	private void send(int what, String msg) {
		Message message = Message.obtain();
		message.what = what;
		message.arg1 = (int) done;
		message.obj = notification;
		// Every message carries the URL, remote path, name and size, so a receiver can tell apart
		// messages from different downloads.
		Bundle bundle = new Bundle();
		bundle.putString(IConfig.DAEMON_URL, urlstr);
		bundle.putString(IConfig.DAEMON_REMOTE, ff.getRemotefullpath());
		bundle.putString(IConfig.DAEMON_FILENAME, ff.getName());
		bundle.putString(IConfig.DAEMON_FILESIZE, String.valueOf(ff.getSize()));
		bundle.putString(IConfig.MESSAGE_MSG, msg);
		message.setData(bundle);
		handler.sendMessage(message);
	}

	public void pause() {
		// Pausing only changes state; the worker notices at its next check, saves done and ends
		// without a message.
		if (isdownloading())
			state = 61;
	}

	public boolean isdownloading() {
		return state == 41;
	}

	/** 删除该地址的下载记录 */
	public void delete(String url) {
		dao.delete(url);
	}

	/** 回到等待状态（正在下载的线程随之停止） */
	public void reset() {
		// reset sets 40 from any state, which also stops a running worker at its next check.
		state = 40;
	}

	public void setP2pflag(boolean p2pflag) {
		this.p2pflag = p2pflag;
	}

	public void setMyip(String myip) {
		this.myip = myip;
	}

	public String getUrlstr() {
		return urlstr;
	}
}
