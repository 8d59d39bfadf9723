/*
 * User settings kept with Java serialization in config.dat under MainWindow.appdir, plus static
 * server endpoints and the thresholds ConnectionManager uses to switch CDN. load returns the saved
 * object, or a fresh default when the file is missing or unreadable; save writes the whole object
 * back. The static constants are not serialized, so every instance shares them.
 */
package org.belvatro.xdman.core.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.belvatro.xdman.gui.MainWindow;

/**
 * 程序设置,序列化保存在MainWindow.appdir下
 */
public class XDMConfig implements Serializable {

	/**
	 * Fixed so an existing config.dat still deserializes after compatible changes to the class.
	 */
	private static final long serialVersionUID = 5418926403512367921L;

	private static final String FILE_NAME = "config.dat";

	/** 服务地址 */
	private static final String ACTIVE_DOMAIN = "http://page1.yunfile.com/";
	private static final String ACTIVE_DOMAIN_BAK = "http://page2.yunfile.com/";

	/** 请求新的cdn列表 */
	public static final String RETRY_CDN_URL = ACTIVE_DOMAIN + "view?module=downLoader&action=getRetryCdnUrlList";
	/** cdn节点上的接口(节点端口8080) */
	public static final String CACHE_STATE_URL = "/downloader/cacheState.jsp";
	public static final String FORCE_CACHE_URL = "downloader/forceCache.jsp";
	public static final String CDN_REAL_SPEED_URL = "/downloader/realSpeed.jsp";

	/** 开始下载多久后开始测速(ms) */
	public static final long START_TO_TEST_SPEED = 5 * 1000;
	/** 慢速持续多久后换cdn(ms) */
	public static final long LOWSPEED_DURATION = 10 * 1000;
	/** 两次换cdn的最短间隔(ms) */
	public static final long CHANGE_CDN_GAPTIME = 15 * 1000;
	/** 低于该速度算慢速(bytes/s) */
	public static final long CHANGE_CDN_SPEED = 100 * 1024;
	/** 换cdn的次数上限 */
	public static final int RETRY_COUNT = 3;

	public License license;
	/** null为zh_CN */
	public String language;
	/**
	 * How many rows MainWindow.next lets activeList hold before it stops starting queued ones.
	 */
	public int maxConn = 1;
	public String destdir;
	public String aria2Md5;
	public String ariaConfigVer;

	public XDMConfig() {
		File downloads = new File(System.getProperty("user.home"), "Downloads");
		// Defaults to the Downloads folder in the user's home when it exists, otherwise to the
		// home itself.
		destdir = downloads.isDirectory() ? downloads.getAbsolutePath() : System.getProperty("user.home");
	}

	public static String getActiveDomain() {
		return ACTIVE_DOMAIN;
	}

	public static String getActiveDomainBak() {
		return ACTIVE_DOMAIN_BAK;
	}

	public static String getUserAgent() {
		return "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
	}

	/** 读取保存的设置,没有则返回默认设置 */
	public static XDMConfig load() {
		// Any read failure, such as a corrupt file or an incompatible class, is printed and falls
		// through to the defaults, so startup goes on.
		File file = new File(MainWindow.appdir, FILE_NAME);
		if (file.exists()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				return (XDMConfig) in.readObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return new XDMConfig();
	}

	/**
	 * Synchronized so two saves from different threads never write the file at the same time.
	 */
	public synchronized void save() {
		File file = new File(MainWindow.appdir, FILE_NAME);
		// Creates appdir if it is missing, so the first save succeeds.
		file.getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
