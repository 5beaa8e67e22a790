/*
 * Turns a top-level JSON array of changed favourite files into FileFolder objects, splitting each
 * entry's path into its parent folder and its file name. Any JSON error, including a path with no
 * slash, propagates to the caller, so no partial list is ever returned.
 */
package com.calvibex.model.parse;

import com.calvibex.model.FileFolder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新收藏夹解析
 */
public class UpdateFavList_Parse {

	 public static ArrayList<FileFolder> parse(String sjson) throws JSONException, UnsupportedEncodingException{
		 JSONArray jsonA = new JSONArray(sjson);
		 ArrayList<FileFolder>  list = new ArrayList< FileFolder>();
	    	for(int i = 0; i < jsonA.length(); i++) {
	            JSONObject jo = (JSONObject) jsonA.get(i);
	            long timeModified = jo.getLong("lastModifiedTime");
	            
	            String path = jo.getString("path");
	        	// The last character is dropped first. For "/docs/x.txt/" this gives
	        	// "/docs/x.txt", whose last slash is at index 5, so remotefullpath is "/docs/"
	        	// with its slash and name is "x.txt". An empty path makes this substring throw
	        	// StringIndexOutOfBoundsException.
	        	path=path.substring(0, path.length()-1);
	            int lastIndex=path.lastIndexOf("/");
	            if(lastIndex<0) throw new JSONException("path is failure : " + path);
	            String remotefullpath = path.substring(0, lastIndex+1);
	            String name = path.substring(lastIndex+1);
	            
	            long size = jo.getLong("size");
	            String md5 = jo.getString("md5");
	            int version = jo.getInt("version");
	            
	            // Every entry is built as a file (dir false) with location 0, and its id is the
	            // array index.
	            FileFolder fileFolder = new FileFolder(i,
	            		                               timeModified, 
	            		                               false, 
	            		                               name,
	            		                               size, 
								                       0, 
								                       "", 
								                       version, 
								                       md5);
	            fileFolder.setRemotefullpath(remotefullpath); 
	            // The stored path is the untrimmed value from the reply, with its last character
	            // included.
	            fileFolder.setPath(jo.getString("path"));
	            list.add(fileFolder);
	    	}

		 return list;
	 }
}
