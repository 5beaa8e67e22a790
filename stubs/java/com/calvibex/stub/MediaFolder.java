package com.calvibex.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's MediaStore provider (authority "media"), which Robolectric lacks: the
 * image and video files under external storage (hidden folders skipped), as the media scanner
 * indexes them. Answers only what the app asks of content://media/external/{images,video}/
 * {media,thumbnails}[/id]: columns _id, _data, _display_name, title, bucket_display_name,
 * image_id / video_id; selection "column=?"; sort "column [ASC|DESC]". A thumbnail row points at
 * the file itself (no thumbnails are made); internal storage holds no media. Ids stay fixed per file.
 */
public class MediaFolder extends ContentProvider {
	private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp"),
			VIDEOS = Arrays.asList("mp4", "3gp", "mkv", "webm", "avi", "mov");
	private final Map<String, Long> ids = new HashMap<String, Long>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		List<String> seg = uri.getPathSegments(); // external|internal, images|video, media|thumbnails[, id]
		boolean video = seg.get(1).equals("video");
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		if (seg.get(0).equals("external"))
			scan(Environment.getExternalStorageDirectory(), video ? VIDEOS : IMAGES, video ? "video_id" : "image_id", rows);
		if (seg.size() > 3)
			rows.removeIf(r -> !r.get("_id").toString().equals(seg.get(3)));
		if (selection != null) {
			String col = selection.replaceAll("\\s*=\\s*\\?\\s*", "").trim();
			rows.removeIf(r -> !String.valueOf(r.get(col)).equals(args[0]));
		}
		if (sort != null) {
			String[] s = sort.trim().split("\\s+");
			rows.sort((a, b) -> (s.length > 1 && s[1].equalsIgnoreCase("desc") ? -1 : 1)
					* (a.get(s[0]) instanceof Long ? ((Long) a.get(s[0])).compareTo((Long) b.get(s[0]))
							: a.get(s[0]).toString().compareTo(b.get(s[0]).toString())));
		}
		String[] cols = projection != null ? projection : rows.isEmpty() ? new String[] { "_id" }
				: rows.get(0).keySet().toArray(new String[0]);
		MatrixCursor cursor = new MatrixCursor(cols);
		for (Map<String, Object> r : rows) {
			Object[] values = new Object[cols.length];
			for (int i = 0; i < cols.length; i++)
				values[i] = r.get(cols[i]);
			cursor.addRow(values);
		}
		return cursor;
	}

	private void scan(File dir, List<String> types, String idColumn, List<Map<String, Object>> rows) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		Arrays.sort(files);
		for (File f : files) {
			String name = f.getName(), ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
			if (f.isDirectory() && !name.startsWith(".")) {
				scan(f, types, idColumn, rows);
			} else if (f.isFile() && types.contains(ext)) {
				Long id = ids.computeIfAbsent(f.getPath(), k -> (long) ids.size() + 1);
				Map<String, Object> r = new HashMap<String, Object>();
				r.put("_id", id);
				r.put(idColumn, id);
				r.put("_data", f.getPath());
				r.put("_display_name", name);
				r.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
				r.put("bucket_display_name", dir.getName());
				rows.add(r);
			}
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
