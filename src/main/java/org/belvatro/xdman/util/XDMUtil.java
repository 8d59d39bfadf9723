/*
 * Static helpers that turn download data into display text: a file name cut from a URL, sizes and
 * remaining time, URL and magnet tests, and a category chosen by matching the extension against
 * the lists below.
 */
package org.belvatro.xdman.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class XDMUtil {
	private static final long KB = 1024, MB = KB * 1024, GB = MB * 1024;

	/**
	 * Lowercase extensions; findCategory checks the lists in this order and takes the first hit.
	 */
	private static final String[] COMPRESSED = { "zip", "rar", "7z", "gz", "tgz", "bz2", "xz", "tar", "iso", "cab", "z", "lzh", "arj" };
	private static final String[] DOCUMENT = { "doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt", "rtf", "odt", "ods", "odp", "wps", "chm", "epub", "mobi", "csv" };
	private static final String[] MUSIC = { "mp3", "wav", "wma", "aac", "flac", "ape", "ogg", "m4a", "mid", "midi", "amr" };
	private static final String[] VIDEO = { "mp4", "avi", "mkv", "rmvb", "rm", "wmv", "flv", "mov", "mpg", "mpeg", "3gp", "m4v", "webm", "ts", "vob", "f4v" };
	private static final String[] PROGRAM = { "exe", "msi", "apk", "dmg", "deb", "rpm", "jar", "bat", "sh", "bin", "ipa" };

	/** url路径的最后一段(解码后),没有时为"FILE" */
	public static String getFileName(String url) {
		String path = url;
		int index = path.indexOf('#');
		if (index >= 0) {
			path = path.substring(0, index);
		}
		index = path.indexOf('?');
		if (index >= 0) {
			path = path.substring(0, index);
		}
		index = path.indexOf("://");
		if (index < 0) {
			return "FILE";
		}
		path = path.substring(index + 3);
		if (path.indexOf('/') < 0) {
			return "FILE";
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		if ("".equals(name)) {
			return "FILE";
		}
		try {
			// 路径中的'+'不是空格
			name = URLDecoder.decode(name.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			// 不是合法的编码,保留原样
		}
		return name;
	}

	public static String getFormattedLength(long length) {
		if (length < 0) {
			return "---";
		}
		// One decimal place: 1536 gives 1.5 KB and 1048576 gives 1.0 MB; a negative length means
		// unknown.
		if (length >= GB) {
			return String.format("%.1f GB", (float) length / GB);
		} else if (length >= MB) {
			return String.format("%.1f MB", (float) length / MB);
		} else if (length >= KB) {
			return String.format("%.1f KB", (float) length / KB);
		} else {
			return length + " B";
		}
	}

	public static boolean isMagnet(String s) {
		return s.trim().toLowerCase().startsWith("magnet:?");
	}

	/** http, https, ftp地址 */
	public static boolean validateURL(String s) {
		try {
			URL url = new URL(s.trim());
			String protocol = url.getProtocol().toLowerCase();
			return ("http".equals(protocol) || "https".equals(protocol) || "ftp".equals(protocol))
					&& url.getHost().length() > 0;
		} catch (MalformedURLException e) {
			return false;
		}
	}

	/** compressed, document, music, video, program 或 other */
	public static String findCategory(String filename) {
		if (filename == null) {
			return "other";
		}
		int index = filename.lastIndexOf('.');
		if (index < 0) {
			return "other";
		}
		// Only the text after the last dot counts: archive.tar.gz gives gz and so compressed; a
		// trailing dot gives an empty extension and other.
		String ext = filename.substring(index + 1).toLowerCase();
		if (contains(COMPRESSED, ext)) {
			return "compressed";
		}
		if (contains(DOCUMENT, ext)) {
			return "document";
		}
		if (contains(MUSIC, ext)) {
			return "music";
		}
		if (contains(VIDEO, ext)) {
			return "video";
		}
		if (contains(PROGRAM, ext)) {
			return "program";
		}
		return "other";
	}

	private static boolean contains(String[] exts, String ext) {
		for (String e : exts) {
			if (e.equals(ext)) {
				return true;
			}
		}
		return false;
	}

	/** 剩余时间 hh:mm:ss,速度为0时未知 */
	public static String getETA(long remaining, long speed) {
		if (speed <= 0) {
			return "---";
		}
		// Seconds are rounded up: 1000 bytes left at 300 per second gives 4, shown as 00:00:04;
		// past 99 hours the hour field just grows wider.
		long sec = (remaining + speed - 1) / speed;
		return String.format("%02d:%02d:%02d", sec / 3600, (sec % 3600) / 60, sec % 60);
	}

	public static String nvl(Object o) {
		return o == null ? "" : o.toString();
	}
}
