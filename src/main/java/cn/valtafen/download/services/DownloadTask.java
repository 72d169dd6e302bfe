/*
 * Downloads one template zip, unpacks it and records its category in the local category list. The
 * constructor takes type and categoryId from the last two path segments and rejects other URLs
 * with MalformedURLException. run then downloads to a temp file, unzips it into
 * <path>/<fixType>/<categoryId>, registers the category and deletes the temp file; any exception
 * deletes the temp file and reports errorDownload. cancel sets a volatile flag that the read loop
 * checks.
 */
package cn.valtafen.download.services;

import android.content.Context;

import cn.valtafen.build.entity.Categories;
import cn.valtafen.build.entity.Category;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.IOUtils;
import cn.valtafen.util.UnZip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * 下载一个模板包 …/android/&lt;type&gt;/&lt;categoryId&gt;.zip，解压到 &lt;path&gt;/&lt;fixType&gt;/&lt;categoryId&gt;/，
 * 再把该分类登记到本地的 &lt;path&gt;/&lt;fixType&gt;/category
 */
public class DownloadTask extends Thread
{
	/**
	 * Static, so every task in the process serializes its read-modify-write of the category file.
	 */
	private static final Object CATEGORY_LOCK = new Object();
	private static final int BUFFER_SIZE = 8192;

	private Context context;
	/** 下载地址 */
	private String url;
	private URL remote;
	/** 模板根目录 */
	private String path;
	private int type;
	private int categoryId;
	/** 任务监听者 */
	private DownloadTaskListener listener;
	private HttpURLConnection connection;
	/**
	 * Volatile so that a cancel from another thread is seen by the read loop.
	 */
	private volatile boolean interrupt = false;
	private long downloadSize;
	private long totalSize;
	/**
	 * Stays at 99 or below during the transfer; 100 is set only after the whole body is read.
	 */
	private long downloadPercent;

	public DownloadTask(Context context, String url, String path, DownloadTaskListener listener) throws MalformedURLException
	{
		this.context = context;
		this.url = url;
		this.remote = new URL(url);
		this.path = path;
		this.listener = listener;
		// 地址的最后两段为类型和分类: …/<type>/<categoryId>.zip
		String[] segments = remote.getPath().split("/");
		if (segments.length < 2 || !segments[segments.length - 1].endsWith(".zip"))
			throw new MalformedURLException("not a template url: " + url);
		String name = segments[segments.length - 1];
		try
		{
			type = Integer.parseInt(segments[segments.length - 2]);
			// Drops the four characters of ".zip".
			categoryId = Integer.parseInt(name.substring(0, name.length() - 4));
		}
		catch (NumberFormatException e)
		{
			throw new MalformedURLException("not a template url: " + url);
		}
	}

	/** 工作任务执行，同步完成下载、解压与登记 */
	@Override
	public void run()
	{
		if (listener != null)
			listener.preDownload(this);
		// The type and the category in the name keep concurrent tasks apart, e.g. 3_12.zip.tmp.
		File zipFile = new File(path, String.format("%d_%d.zip.tmp", type, categoryId));
		try
		{
			download(zipFile);
			// A cancelled transfer throws here so the partial file is never unzipped.
			if (interrupt)
				throw new IOException("download cancelled: " + url);
			File dest = new File(path, Templates.fixType(type) + File.separator + categoryId);
			dest.mkdirs();
			UnZip.unzip(zipFile, dest);
			register();
			zipFile.delete();
			if (listener != null)
				listener.finishDownload(this);
		}
		catch (Exception e)
		{
			zipFile.delete();
			if (listener != null)
				listener.errorDownload(this, e);
		}
	}

	private void download(File zipFile) throws IOException
	{
		zipFile.getParentFile().mkdirs();
		connection = (HttpURLConnection) remote.openConnection();
		// 5 s to connect, 60 s per read.
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(60000);
		InputStream in = null;
		OutputStream out = null;
		try
		{
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("http " + code + ": " + url);
			// -1 when the server sends no length; then no intermediate progress is published, only
			// 100 at the end.
			totalSize = connection.getContentLength();
			in = connection.getInputStream();
			out = new FileOutputStream(zipFile);
			byte[] buffer = new byte[BUFFER_SIZE];
			int len;
			while (!interrupt && (len = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, len);
				downloadSize += len;
				if (totalSize > 0)
				{
					// 100 只在下载完成后给出
					long percent = Math.min(99, downloadSize * 100 / totalSize);
					// Publishing only on change limits progress callbacks to at most one per
					// percent.
					if (percent != downloadPercent)
					{
						downloadPercent = percent;
						publishProgress();
					}
				}
			}
			// A cancelled transfer never reports 100.
			if (!interrupt)
			{
				downloadPercent = 100;
				publishProgress();
			}
		}
		finally
		{
			if (out != null)
				out.close();
			if (in != null)
				in.close();
			connection.disconnect();
		}
	}

	/** 发布进度 */
	private void publishProgress()
	{
		if (listener != null)
			listener.updateProcess(this);
	}

	/**
	 * 把服务端分类列表中的该分类（先按原类型，再按fixType 保存的 download/cateogry_&lt;type&gt;.json）
	 * 放到本地分类列表的最前面，已有则替换（没有服务端条目时保留本地条目）
	 */
	private void register()
	{
		int fixType = Templates.fixType(type);
		// The server entry is looked up under the original type first, then under fixType.
		Category category = findServerCategory(type);
		if (category == null && fixType != type)
			category = findServerCategory(fixType);
		boolean known = category != null;
		if (category == null)
		{
			category = new Category();
			category.setCategoryId(categoryId);
		}
		// the category list then shows the unpacked preview/cover/cover.png, as for a bundled category
		category.setThumbnail(null);
		synchronized (CATEGORY_LOCK)
		{
			// The lock is held across read, change and write so that two tasks cannot overwrite
			// each other's entries.
			Categories categories = AppUtils.readCategories(fixType);
			if (categories == null)
				categories = new Categories();
			ArrayList<Category> list = categories.getCategories();
			if (list == null)
			{
				list = new ArrayList<Category>();
				categories.setCategories(list);
			}
			int index = -1;
			for (int i = 0; i < list.size(); i++)
			{
				if (list.get(i).getCategoryId() == categoryId)
				{
					index = i;
					break;
				}
			}
			// A new category goes to the front; an existing one is replaced only when server data
			// was found, otherwise it stays as it is.
			if (index < 0)
				list.add(0, category);
			else if (known)
				list.set(index, category);
			File file = new File(path, fixType + File.separator + "category");
			AppUtils.write2File(file, categories.toJSONObject().toString());
			Templates.clear();
		}
	}

	private Category findServerCategory(int type)
	{
		File json = IOUtils.createFile("/download", String.format("cateogry_%d.json", type));
		if (!json.exists())
			return null;
		Categories categories = AppUtils.readCategories(json.getAbsolutePath());
		if (categories == null || categories.getCategories() == null)
			return null;
		for (Category category : categories.getCategories())
		{
			if (category.getCategoryId() == categoryId)
				return category;
		}
		return null;
	}

	/** 取消下载 */
	public void cancel()
	{
		interrupt = true;
		// If cancelled before the connection opens, download still connects but the read loop
		// never runs, and run reports an error.
		if (connection != null)
			connection.disconnect();
	}

	public String getUrl()
	{
		return url;
	}

	/** 下载进度 0-100 */
	public long getDownloadPercent()
	{
		return downloadPercent;
	}
}
