/*
 * Decodes image files with power-of-two downsampling, scales bitmaps, and writes a bounded copy
 * next to the source. decode first reads only the bounds, then picks the sample size, then decodes
 * the pixels.
 */
package com.calvibex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {

	/** 读取图片，大图按2的倍数缩小采样(缩略图可能是原图) */
	public static Bitmap readBitMap(File file) throws FileNotFoundException {
		// 160 is the smallest side kept after sampling; e.g. a 1000x700 image samples by 4 to
		// about 250x175, since halving again would give 125x87.
		return decode(file, 160);
	}

	/**
	 * 缩放到 w*h；keepRatio 为 true 时保持宽高比，缩放到 w*h 之内
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h, boolean keepRatio) {
		if (keepRatio) {
			// The smaller ratio makes the limiting side fit exactly; e.g. 400x200 into 100x100
			// gives scale 0.25 and 100x50. Sides stay at least 1 so a very thin image still
			// scales.
			float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
			w = Math.max(1, Math.round(bitmap.getWidth() * scale));
			h = Math.max(1, Math.round(bitmap.getHeight() * scale));
		}
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	/**
	 * 生成不超过 w*h 的图片副本，存为同目录下的 t_文件名
	 */
	public static void saveMyBitmap(String src, int w, int h) throws IOException {
		File file = new File(src);
		// Sampling stops before either side would drop below max(w, h), so sampling alone does not
		// shrink the image below the box, and the zoom below only shrinks it further.
		Bitmap bitmap = decode(file, Math.max(w, h));
		if (bitmap == null)
			throw new IOException("can not decode " + src);
		if (bitmap.getWidth() > w || bitmap.getHeight() > h)
			bitmap = zoomBitmap(bitmap, w, h, true);
		FileOutputStream out = new FileOutputStream(new File(file.getParent(), "t_" + file.getName()));
		try {
			// The format follows the source name: a .png source stays PNG, and anything else is
			// written as JPEG at quality 90.
			bitmap.compress(src.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
					: Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
	}

	// 采样后宽高仍不小于 size
	private static Bitmap decode(File file, int size) throws FileNotFoundException {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), opt);
		int sample = 1;
		// Another doubling is taken only while both halved sides stay at or above size; an image
		// smaller than size keeps sample 1.
		while (opt.outWidth / (sample * 2) >= size && opt.outHeight / (sample * 2) >= size) {
			sample *= 2;
		}
		opt.inJustDecodeBounds = false;
		opt.inSampleSize = sample;
		InputStream in = new FileInputStream(file);
		try {
			return BitmapFactory.decodeStream(in, null, opt);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
