/*
 * Builds paths under the app's root folder on external storage and copies, downloads and deletes
 * files there. getFolder normalises path segments and creates the folder; createFile, and
 * getFileByPath through it, build on getFolder and create parent folders but never the file
 * itself. copy is the shared loop behind copyFile and copyURLToFile and closes both streams it is
 * given, while openOut closes the input when the output can't be opened, so neither stream is left
 * open. saveData names downloaded data by the MD5 of its URL.
 */
package cn.valtafen.util;

import android.os.Environment;

import cn.valtafen.Const;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * 应用在 SD 卡上的根目录（/.cn.valtafen）下的文件夹和文件
 */
public final class IOUtils {

	private static final int BUFFER = 8192;

	private IOUtils() {
	}

	/**
	 * 根目录
	 */
	public static String getRootPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + Const.DIR_ROOT;
	}

	/**
	 * 根目录下的文件夹（不存在时创建），各段用 "/" 连接："build","10/3" 和 "/build/10/3" 是同一文件夹
	 */
	public static File getFolder(String... parts) {
		StringBuilder path = new StringBuilder();
		for (String part : parts) {
			// Splitting on runs of slashes or backslashes and skipping empty pieces drops leading,
			// trailing and doubled separators, so "build//10\3/" also gives /build/10/3.
			for (String name : part.split("[/\\\\]+")) {
				if (name.length() > 0) {
					path.append('/').append(name);
				}
			}
		}
		// With no parts, or only separators, the path is empty and the root folder itself is
		// returned.
		File folder = new File(getRootPath() + path);
		folder.mkdirs();
		return folder;
	}

	/**
	 * 根目录下的文件或文件夹，不创建
	 */
	public static File getPath(String name) {
		return new File(getRootPath(), name);
	}

	/**
	 * 文件夹下的文件：创建它所在的文件夹，不创建文件本身
	 */
	public static File createFile(String folder, String name) {
		File file = new File(getFolder(folder), name);
		// The name may contain a slash, so the file's real parent can sit below the folder
		// getFolder made; that parent is created here.
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		return file;
	}

	public static File createFile(String folder, String name, String suffix) {
		return createFile(folder, name + suffix);
	}

	public static File getFileByPath(String folder, String name, String suffix) {
		return createFile(folder, name, suffix);
	}

	/**
	 * 删除文件夹及其内容
	 */
	public static void deleteFolder(File folder) {
		if (folder == null || !folder.exists()) {
			return;
		}
		// listFiles returns null for a plain file, so a file skips the loop and is just deleted;
		// folders are emptied depth first because File.delete removes only empty folders.
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteFolder(file);
			}
		}
		folder.delete();
	}

	/**
	 * 复制全部内容，并关闭两个流
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		// The byte total: a 20000-byte stream is read in chunks of up to 8192 bytes and the method
		// returns 20000.
		long count = 0;
		try {
			byte[] buffer = new byte[BUFFER];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				count += len;
			}
			out.flush();
		} finally {
			// The nested finally still closes out when closing in throws.
			try {
				in.close();
			} finally {
				out.close();
			}
		}
		return count;
	}

	/**
	 * in is passed only so it can be closed when the output can't be opened; once both streams
	 * reach copy, copy closes them.
	 */
	public static OutputStream openOut(InputStream in, File file) throws IOException {
		try {
			return new FileOutputStream(file);
		} catch (IOException e) {
			in.close();
			throw e;
		}
	}

	public static boolean copyFile(File src, File dst) {
		File parent = dst.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try {
			InputStream in = new FileInputStream(src);
			copy(in, openOut(in, dst));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 下载到文件，返回字节数；失败时删除不完整的文件
	 */
	public static long copyURLToFile(URL url, File file) throws IOException {
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try {
			InputStream in = url.openStream();
			return copy(in, openOut(in, file));
		} catch (IOException e) {
			// The partly written file is deleted before the exception is passed on; a failure in
			// url.openStream also lands here.
			file.delete();
			throw e;
		}
	}

	/**
	 * 保存下载的数据，文件名取 url 的 MD5 加扩展名；folder 为 null 时存到 /download
	 */
	public static String saveData(String folder, String url, byte[] data) {
		String name = StringUtils.toMD5(url);
		int slash = url.lastIndexOf('/');
		int dot = url.lastIndexOf('.');
		// An extension is kept only when the last dot follows the last slash and sits at most five
		// characters from the end, dot included: "a/b.jpeg" keeps ".jpeg", "a/b.webmx" keeps none,
		// and "a.b/c" keeps none.
		if (dot > slash && url.length() - dot <= 5) {
			name += url.substring(dot);
		}
		File file = createFile(folder == null ? Const.DIR_DOWNLOAD : folder, name);
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			// Success returns the absolute path; a failed write returns null with the file
			// removed.
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
			return null;
		}
	}

}
