/*
 * Copies each entry of the reply's data.subfiles array into the result after adding the keys the
 * local file table uses, with arg1 set to 0. A missing key or bad JSON ends the loop, and the
 * entries already added are returned.
 */
package com.calvibex.model.parse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人文件解析
 *
 */
public class MyShareJsonParse {

	public JSONArray parse(String json) {

		JSONArray ja = new JSONArray();

		try {
			JSONObject jo = new JSONObject(json);
			JSONObject jd = jo.getJSONObject("data");
			JSONArray jas = jd.getJSONArray("subfiles");
			for (int i = 0; i < jas.length(); i++) {
				JSONObject joi = jas.getJSONObject(i);
				String name = joi.getString("fileName");
				joi.put("name", name);
				joi.put("share", joi.getString("authority"));
				joi.put("md5", joi.getString("md5"));
				joi.put("time", joi.getLong("lastModifiedTime"));
				joi.put("arg1", 0);  // 0:非收藏文件  1:收藏文件
				String ppath = joi.getString("path");
				// Cuts off the name and the separator before it: "/docs/x.txt" (11 chars) with
				// name "x.txt" keeps 11-1-5 = 5 chars, giving "/docs".
				ppath = ppath.substring(0, ppath.length()-1-name.length());
				joi.put("remotefullpath", ppath);
				joi.put("remark", ppath);
				joi.put("path", joi.getString("path"));
				joi.put("shareFolderFlag", joi.getString("shareFolderFlag"));

				ja.put(joi);
			}

		} catch (JSONException e) {
		}

		return ja;
	}

}
