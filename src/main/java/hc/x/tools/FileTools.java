package hc.x.tools;

import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;

import hc.x.api.CopyFileListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class FileTools {

	/**
	 * 0 no external storage, 1 mounted, 2 mounted read only.
	 */
	public static int getExternalStorageState() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return 1;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return 2;
		}
		return 0;
	}

	/**
	 * True for a file in assets; a directory entry or a missing name cannot be opened.
	 */
	public static boolean existsFileInAssest(AssetManager assets, String fileName) {
		try {
			assets.open(fileName).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Whole MB free on external storage.
	 */
	public static long getAvailaleSize() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / 1024 / 1024;
	}

	/**
	 * Copies on the caller's thread in chunks, calling update with each chunk's size, then onFinish
	 * with the path, or onError with the failure.
	 */
	public static void copyFile(InputStream in, String path, CopyFileListener<String> listener) {
		try {
			OutputStream out = new FileOutputStream(path);
			try {
				listener.onCreate(in.available(), path);
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
					listener.update(len, path);
				}
			} finally {
				out.close();
				in.close();
			}
		} catch (IOException e) {
			listener.onError(e.toString());
			return;
		}
		listener.onFinish(path);
	}

	/**
	 * The files of a directory, or null when it does not exist.
	 */
	public static ArrayList<File> refreshFileList(String dirPath) {
		File[] files = new File(dirPath).listFiles();
		if (files == null) {
			return null;
		}
		ArrayList<File> list = new ArrayList<File>();
		for (File f : files) {
			if (f.isFile()) {
				list.add(f);
			}
		}
		return list;
	}

	/**
	 * Deletes a file, or a directory with its contents.
	 */
	public static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
