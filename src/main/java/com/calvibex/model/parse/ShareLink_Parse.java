/*
 * Reads the short link from the data.shorturl field of a share-link reply, and any JSONException
 * reaches the caller.
 */
package com.calvibex.model.parse;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享链接解析
 *
 */
public class ShareLink_Parse {

	 //解析分享链接请求返回数据
    public static String parse(String sjson) throws JSONException, UnsupportedEncodingException{
    	JSONObject sjo = new JSONObject(sjson);
    	sjo = sjo.getJSONObject("data");
    	return sjo.getString("shorturl");
    } 
  
}
