package com.galrovik.bdeyes.utils.image;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class FileUtils {

	/** 裁剪头像的存放目录 */
	public static String SDPATH = Environment.getExternalStorageDirectory() + "/bdsky/";

	/**
	 * SDPATH下的fileName是否存在（""即SDPATH本身）
	 */
	public static boolean isFileExist(String fileName) {
		return new File(SDPATH + fileName).exists();
	}

	/**
	 * 在SDPATH下建目录（""即SDPATH本身）
	 */
	public static File createSDDir(String dirName) throws IOException {
		File dir = new File(SDPATH + dirName);
		// An existing path is returned as it is, even if it is a plain file. The IOException is
		// raised only when mkdirs cannot create a missing path.
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("无法创建目录 " + dir);
		}
		return dir;
	}

	/**
	 * 删除目录path及其中全部文件
	 */
	public static void deleteDir(String path) {
		File dir = new File(path);
		if (!dir.exists() || !dir.isDirectory()) {
			return;
		}
		// listFiles returns null if the directory cannot be read. Then only the final delete runs,
		// and that delete fails on a non-empty directory. No delete result is checked.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					deleteDir(file.getPath());
				} else {
					file.delete();
				}
			}
		}
		dir.delete();
	}
}
