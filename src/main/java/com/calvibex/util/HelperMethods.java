/*
 * Talks to the server's HTTP API. doPost sends a form-encoded POST with the shared cookie and a
 * device User-Agent and returns the body as one string; the public methods build the parameter
 * map, call doPost and parse the JSON reply. getSubShareFolderNum reads one count, and
 * getFileFolderList turns listings into FileFolder objects, picking endpoint and field names by
 * path. Network and status failures surface as JiekException, while malformed JSON is printed and
 * whatever was parsed so far is returned.
 */
package com.calvibex.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.calvibex.activity.R;
import com.calvibex.activity.exception.JiekException;
import com.calvibex.model.FileFolder;
import com.calvibex.model.UserInfo;
import com.obtalor.device.DeviceManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelperMethods {
    /**
     * Hands every check to the platform's default hostname verifier, so HTTPS connections get its
     * standard host name matching.
     */
    static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER =new HostnameVerifier() {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };
	
	/**
	 * 统计分享文件夹底下的文件夹个数
	 * @param path 上层文件夹路径
	 * @return 文件夹个数，解析失败为-1
	 */
	public static int getSubShareFolderNum(Context ctx, String path, Handler handler) throws JiekException {
		// Returns -1 when the reply is not JSON or lacks an integer sharefolder_num; the path is
		// URL-encoded here because doPost writes values verbatim.
		String apiUrl = ctx.getString(R.string.api_getfileinfo);
		Map<String,String> param = new HashMap<String, String>();
		try {
			param.put("path", URLEncoder.encode(path, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		apiUrl = ctx.getString(R.string.api_domain) + apiUrl;
		String rst = doPost(apiUrl, param, handler);
		int res = -1;
		try {
			JSONObject jsonRoot = new JSONObject(rst);
			res = jsonRoot.getInt("sharefolder_num");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Opens the connection, writes the form body when map is non-null, then requires status 200
	 * and a supported client before reading the body.
	 */
	protected static String doPost(String httpurl, Map<String, String> map, Handler handler) throws JiekException {
		StringBuilder sbResponse = new StringBuilder();
		if (httpurl == null)
			throw new JiekException("url is null");
		try {
			HttpURLConnection httpcon;	
			if (httpurl.startsWith("https://")) {
				httpcon = (HttpsURLConnection)new URL(httpurl).openConnection();	
				((HttpsURLConnection)httpcon).setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);			
			} else {		
				httpcon = (HttpURLConnection)new URL(httpurl).openConnection();
			}
			httpcon.setDoOutput(true);
			httpcon.setDoInput(true);
			httpcon.setRequestProperty("Charset", "UTF-8");
			httpcon.setRequestMethod("POST");
			httpcon.setInstanceFollowRedirects(true);
			httpcon.setRequestProperty("User-Agent", DeviceManager.getClientParameter());
			httpcon.setConnectTimeout(6000);
			httpcon.setReadTimeout(6000);
			// UserInfo.cookie is shared static state; each request carries whatever value it holds
			// at that moment.
			httpcon.setRequestProperty("Cookie", UserInfo.cookie);
			if (map != null) {
				httpcon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				DataOutputStream out = new DataOutputStream(httpcon.getOutputStream());
				StringBuilder sb = new StringBuilder();
				// flag records whether a pair was written yet: the first pair gets no "&", later
				// ones do, so {a=1, b=2} becomes "a=1&b=2" in the HashMap's iteration order.
				boolean flag = false;
				for (Map.Entry<String, String> m : map.entrySet()) {
					if (!flag) {
						if (flag)
							flag = false;
						else
							flag = true;
					} else {
						sb.append("&");
					}
					sb.append(m.getKey() + "=" + m.getValue());
				}
				// writeBytes keeps only the low eight bits of each char, so values must already be
				// ASCII, as URL encoding makes them.
				out.writeBytes(sb.toString());
				out.flush();
				out.close();
			}
			// With a null map nothing was written; getResponseCode sends the request and reads the
			// status either way.
			int status = httpcon.getResponseCode();
			if (status != 200) {
				httpcon.disconnect();
				// Any status other than 200 throws with that code, other 2xx codes included.
				throw new JiekException(status, "网络请求错误");
			}
			String validity = httpcon.getHeaderField("Client-Validity");
			String version = httpcon.getHeaderField("Client-Current-Version");
			// An unsupported client posts message 70 carrying the update URL and VERSION headers,
			// then throws; handler must be non-null whenever the server may send this header.
			if (validity != null && validity.equals("NotSupported")) {
				final String url = httpcon.getHeaderField("Client-Update-Info");
				Bundle bundle = new Bundle();
				bundle.putString("URL", url);
				bundle.putString("VERSION", version);
				Message msg = Message.obtain();
				msg.what = 70;
				msg.setData(bundle);
				handler.sendMessage(msg);
				httpcon.disconnect();
				throw new JiekException("需要升级客户端才可正常使用");
			}
			// Lines are joined without separators, so a multi-line body arrives as one line.
			BufferedReader buffReader = new BufferedReader(new InputStreamReader(httpcon.getInputStream()));
			String strTemp = "";
			while (null != (strTemp = buffReader.readLine())) {
				sbResponse.append(strTemp);
			}
			httpcon.disconnect();
		} catch (ClientProtocolException e) {
			// ClientProtocolException is an IOException, so it must stay caught first to keep its
			// plain message instead of the -3 code other I/O errors get.
			throw new JiekException(e.getMessage());
		} catch (IllegalStateException e) {
			throw new JiekException(e.getMessage());
		} catch (IOException e) {
			throw new JiekException(-3, e.getMessage());
		}
		return sbResponse.toString();
	}
	
	/**
	 * Dispatches on path, which must be non-null: "root" merges two requests, the starred and
	 * shared-folder paths post only username to the caller's apiUrl, and any other path lists that
	 * folder.
	 */
	public static List<FileFolder> getFileFolderList(Context ctx, String apiUrl, String path, Handler handler) throws JiekException {
		List<FileFolder> fflist = new ArrayList<FileFolder>();
		if(path.equals("root")) {
			apiUrl = ctx.getString(R.string.api_domain) + ctx.getString(R.string.api_mobilelist);
			Map<String,String> param = new HashMap<String, String>();
			param.put("username", UserInfo.username);
			param.put("path", "");
			param.put("type", "root");
			String rst = doPost(apiUrl, param, handler);
			try {
				JSONObject jsonRoot = new JSONObject(rst);
				int errCode = jsonRoot.getInt("code");
				// A reply code other than 200 becomes a JiekException with the server's code and
				// message.
				if (errCode != 200)
					throw new JiekException(errCode, jsonRoot.getString("message"));
				JSONArray jsonArray = jsonRoot.getJSONArray("result");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject f = jsonArray.getJSONObject(i);
					FileFolder ff = new FileFolder();
					ff.setId(i);
					ff.setTimeModified(f.getLong("version"));
					ff.setDir(f.getInt("isdir") == 1);
					ff.setName(f.getString("filename"));
					ff.setSize(f.getLong("size"));
					ff.setLocation(0);
					ff.setShare(f.getString("isshare"));
					ff.setVersion(1);
					ff.setMd5(f.getString("md5"));
					ff.setPath(f.getString("path"));
					ff.setShareFolderFlag("");
					ff.setStar(0);
					fflist.add(ff);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The second request appends filter entries after the root ones; a JSON error in the
			// first part does not stop it.
			apiUrl = ctx.getString(R.string.api_domain) + ctx.getString(R.string.api_mobilelist_filter);
			Map<String,String> param2 = new HashMap<String, String>();
			param2.put("username", UserInfo.username);
			rst = doPost(apiUrl, param2, handler);
			try {
				JSONObject jsonRoot = new JSONObject(rst);
				JSONObject results = jsonRoot.getJSONObject("data");
				JSONArray jsonArray = results.getJSONArray("result");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject f = jsonArray.getJSONObject(i);
					FileFolder ff = new FileFolder();
					// Ids restart at 0 here, so a filter entry can share its id with a root entry.
					ff.setId(i);
					ff.setTimeModified(0L);
					ff.setDir(true);
					ff.setName(f.getString("filename"));
					ff.setSize(0L);
					ff.setLocation(0);
					ff.setShare("");
					ff.setVersion(1);
					// Filter entries are always directories with zero size and time; md5 holds the
					// api value and the path is built as "/root/<filename>/".
					ff.setMd5(f.getString("api"));
					ff.setPath("/root/" + f.getString("filename") + "/");
					ff.setShareFolderFlag("");
					ff.setStar(0);
					fflist.add(ff);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (path.equals("/root/星标文件/")) {
			// This branch and the next use apiUrl unchanged and read the same subfiles layout,
			// mapping mark to star 1 or 0.
			Map<String,String> param = new HashMap<String, String>();
			param.put("username", UserInfo.username);
			String rst = doPost(apiUrl, param, handler);
			try {
				JSONObject jsonRoot = new JSONObject(rst);
				JSONObject data = jsonRoot.getJSONObject("data");
				JSONArray jsonArray = data.getJSONArray("subfiles");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject f = jsonArray.getJSONObject(i);
					FileFolder ff = new FileFolder();
					ff.setId(i);
					ff.setTimeModified(f.getLong("version"));
					ff.setDir(f.getBoolean("dir"));
					ff.setName(f.getString("fileName"));
					ff.setSize(f.getLong("mobilesize"));
					ff.setLocation(0);
					ff.setShare(f.getString("authority"));
					ff.setVersion(1);
					ff.setMd5(f.getString("md5"));
					ff.setPath(f.getString("path"));
					ff.setShareFolderFlag(f.getString("shareFolderFlag"));
					ff.setStar(f.getBoolean("mark") ? 1 : 0);
					fflist.add(ff);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (path.equals("/root/我的共享文件夹/")) { 
			Map<String,String> param = new HashMap<String, String>();
			param.put("username", UserInfo.username);
			String rst = doPost(apiUrl, param, handler);
			try {
				JSONObject jsonRoot = new JSONObject(rst);
				JSONObject data = jsonRoot.getJSONObject("data");
				JSONArray jsonArray = data.getJSONArray("subfiles");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject f = jsonArray.getJSONObject(i);
					FileFolder ff = new FileFolder();
					ff.setId(i);
					ff.setTimeModified(f.getLong("version"));
					ff.setDir(f.getBoolean("dir"));
					ff.setName(f.getString("fileName"));
					ff.setSize(f.getLong("mobilesize"));
					ff.setLocation(0);
					ff.setShare(f.getString("authority"));
					ff.setVersion(1);
					ff.setMd5(f.getString("md5"));
					ff.setPath(f.getString("path"));
					ff.setShareFolderFlag(f.getString("shareFolderFlag"));
					ff.setStar(f.getBoolean("mark") ? 1 : 0);
					fflist.add(ff);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Any other path lists that folder; shareFolderFlag is read here but left empty in the
			// root listing.
			apiUrl = ctx.getString(R.string.api_domain) + ctx.getString(R.string.api_mobilelist);
			Map<String, String> param = new HashMap<String, String>();
			param.put("username", UserInfo.username);
			try {
				param.put("path", Tools.u8encode(path));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			String rst = doPost(apiUrl, param, handler);
			try {
				JSONObject jsonRoot = new JSONObject(rst);
				int errCode = jsonRoot.getInt("code");
				if (errCode != 200)
					throw new JiekException(errCode, jsonRoot.getString("message"));
				JSONArray jsonArray = jsonRoot.getJSONArray("result");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject f = jsonArray.getJSONObject(i);
					FileFolder ff = new FileFolder();
					ff.setId(i);
					ff.setTimeModified(f.getLong("version"));
					ff.setDir(f.getInt("isdir") == 1);
					ff.setName(f.getString("filename"));
					ff.setSize(f.getLong("size"));
					ff.setLocation(0);
					ff.setShare(f.getString("isshare"));
					ff.setVersion(1);
					ff.setMd5(f.getString("md5"));
					ff.setPath(f.getString("path"));
					ff.setShareFolderFlag(f.getString("shareFolderFlag"));
					// favorites is optional: a missing or non-integer value gives star 0 without
					// dropping the entry.
					try {
						ff.setStar(f.getInt("favorites"));
					} catch (JSONException e) {
						ff.setStar(0);
					}
					fflist.add(ff);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
		return fflist;
	}

}
