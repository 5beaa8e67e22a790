/*
 * Reshapes data.subfiles like the personal file parser, but marks entries as starred (arg1 1),
 * takes size from mobilesize and time from version, then sets version to 1. A JSON error ends the
 * loop, and the entries already added are kept.
 */
package com.calvibex.model.parse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收藏夹解析
 *
 */
public class StarJsonParse {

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
				
				try{
					// A missing or non-numeric mobilesize is caught here and stored as size -1, so
					// this is the only field that may be absent without ending the parse.
					joi.put("size", joi.getLong("mobilesize")); // 实际是mobilesize
				}catch(Exception e){
					joi.put("size", -1);
				}
				joi.put("md5", joi.getString("md5"));
				joi.put("time", joi.getLong("version"));
				joi.put("version", 1);
				joi.put("arg1", 1);  // 0:非收藏文件  1:收藏文件
				String ppath = joi.getString("path");
				ppath = ppath.substring(0, ppath.length()-1-name.length());
				joi.put("remotefullpath", ppath );
				joi.put("remark", ppath );
				joi.put("path", joi.getString("path"));
				joi.put("shareFolderFlag", joi.getString("shareFolderFlag"));
				ja.put(joi);
			}

		} catch (JSONException e) {
		}

		return ja;
	}

}
