/*
 * Makes sure directories and files exist on disk, creating missing parent directories first.
 */
package com.calvibex.util;

import java.io.File;
import java.io.IOException;

public class FileUtil {

	/** 目录不存在时创建，创建失败抛出IOException */
	public static void existFile(String dir) throws IOException {
		File file = new File(dir);
		// isDirectory is checked first because mkdirs returns false for a directory that already
		// exists, which would otherwise be thrown as an error.
		if (!file.isDirectory() && !file.mkdirs())
			throw new IOException(dir);
	}

	/** 创建文件(含上级目录)，已存在时不动 */
	public static void createFile(String path) throws IOException {
		File file = new File(path);
		if (file.getParentFile() != null)
			existFile(file.getParent());
		file.createNewFile();
	}
}
