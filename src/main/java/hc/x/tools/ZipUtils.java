/*
 * Writes a flat zip archive, reading each file fully through one shared 8 KB buffer.
 */
package hc.x.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	/**
	 * Writes the files, each under its own name, into zipFile.
	 */
	public static void zipFiles(Collection<File> files, File zipFile) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			byte[] buf = new byte[8192];
			for (File file : files) {
				// Each entry is named by its file name alone, so directories are dropped, and
				// ZipOutputStream throws on a second entry with the same name.
				zip.putNextEntry(new ZipEntry(file.getName()));
				InputStream in = new FileInputStream(file);
				try {
					int len;
					while ((len = in.read(buf)) != -1) {
						zip.write(buf, 0, len);
					}
				} finally {
					in.close();
				}
				zip.closeEntry();
			}
		} finally {
			// Closing writes the archive's central directory. The close sits in finally, so a
			// failure part way still closes the stream and leaves a partial zipFile.
			zip.close();
		}
	}
}
