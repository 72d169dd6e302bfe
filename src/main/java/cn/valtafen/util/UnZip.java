/*
 * Extracts the entries of a zip file into resultDir through Commons Compress, creating parent
 * folders as needed and skipping any entry whose canonical path falls outside resultDir.
 */
package cn.valtafen.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

public class UnZip {
	public static void unzip(File zipFile, File resultDir)
			throws ArchiveException, IOException {

		InputStream is = new FileInputStream(zipFile);

		ArchiveInputStream in = null;

		try {
			// 创建一个zip输入（解压）实例
			in = new ArchiveStreamFactory().createArchiveInputStream("zip", is);

			// The trailing separator makes the prefix test below accept only paths inside
			// resultDir, so a sibling folder such as resultDir-other does not match.
			String rootPath = resultDir.getCanonicalPath() + File.separator;
			// 每个zip文件需要循环操作，进行相应的操作
			ZipArchiveEntry tmpEntry = null;
			while ((tmpEntry = (ZipArchiveEntry) in.getNextEntry()) != null) {
				// 这里只是解压文件相应的方法
				File outfile = new File(resultDir.getCanonicalPath() + "/"
						+ tmpEntry.getName());
				// 跳过解压目录之外的条目
				if (!outfile.getCanonicalPath().startsWith(rootPath)) {
					continue;
				}
				// 目录条目只需创建文件夹
				if (tmpEntry.isDirectory()) {
					outfile.mkdirs();
					continue;
				}
				// 如果文件上一层文件夹没有预先建好，那么我们需要在创建文件的时候，新建文件夹
				outfile.getParentFile().mkdirs();
				OutputStream outstream = new FileOutputStream(outfile);

				try {
					// Copies the current entry's bytes from the archive stream; the output file is
					// closed after each entry while the archive stream stays open for the next
					// one.
					org.apache.commons.compress.utils.IOUtils.copy(in, outstream);
				} finally {
					outstream.close();
				}
			}
		} finally {
			if (in != null) {
				in.close();
			} else {
				is.close();
			}
		}

		is.close();

	}
}
