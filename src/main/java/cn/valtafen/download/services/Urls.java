/*
 * Process-wide set of template URLs being downloaded; it is synchronized so that any thread can
 * use it, and null URLs are ignored.
 */
package cn.valtafen.download.services;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 正在下载的模板地址，进程内共享
 */
public final class Urls {

	private static final Set<String> urls = Collections.synchronizedSet(new LinkedHashSet<String>());

	private Urls() {
	}

	public static void add(String url) {
		if (url != null) {
			urls.add(url);
		}
	}

	public static boolean contains(String url) {
		return url != null && urls.contains(url);
	}

	public static void remove(String url) {
		if (url != null) {
			urls.remove(url);
		}
	}

	public static void clear() {
		urls.clear();
	}
}
