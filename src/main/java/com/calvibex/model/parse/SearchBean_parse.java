/*
 * Parses a folder listing reply, whose top-level "subfiles" array holds one object per entry, into
 * FileFolder objects while the object is being constructed. Callers then read the result through
 * getList.
 */
package com.calvibex.model.parse;

import com.calvibex.model.FileFolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 浏览查看服务器文件树解析
 *
 */
public class SearchBean_parse {

	private List<FileFolder> list = new ArrayList<FileFolder>();

	public SearchBean_parse(String json) {
		try {
			JSONObject jo = new JSONObject(json);
			JSONArray jsonAL = jo.getJSONArray("subfiles");
			for (int i = 0; i < jsonAL.length(); i++) {
				JSONObject joi = jsonAL.getJSONObject(i);
				long timeModified = joi.getLong("lastModifiedTime");
				boolean dir = joi.getBoolean("dir");
				String name = joi.getString("fileName");
				long size = joi.getLong("size");
				int location = 0;
				String share = "";
				int version = 0;
				String md5 = joi.getString("md5");

				// The id is the entry's index in the reply, and location and version start at 0.
				// The share value passed here is replaced below by authority.
				FileFolder  ff=new FileFolder(i, timeModified, dir, name, size, location, share, version, md5);
				ff.setShareFolderFlag(joi.getString("shareFolderFlag"));
				ff.setPath(joi.getString("path"));
				ff.setShare(joi.getString("authority")); // 这里share取authority
				list.add(ff);
			}

		} catch (JSONException e) {
			// On a missing key or bad JSON the list keeps only the entries parsed before the
			// failure.
			e.printStackTrace();
		}

	}

	public List<FileFolder> getList() {
		return list;
	}

}
