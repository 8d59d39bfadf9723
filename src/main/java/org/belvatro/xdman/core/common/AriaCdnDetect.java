/*
 * Runs on its own thread to decide whether a download in the list should move to another CDN node,
 * reusing the cache, force-cache and speed probes inherited from CdnDetect. run takes the file key
 * from the item's URL, gathers the hosts already used, and picks one of three paths: a pending
 * forced-cache node, a line-error switch, or a speed test of the current node. A switch goes
 * through the manager's stopAndStart; the other outcomes, including a caught exception, clear the
 * item's isCdnChanging flag. getNewCdnUrl asks the retry service for candidates and may store a
 * forced-cache node on the item for a later run.
 */
package org.belvatro.xdman.core.common;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zendezo.util.MD5Util;
import org.belvatro.xdman.core.common.http.HttpRequester;
import org.belvatro.xdman.core.common.http.HttpRespons;
import org.belvatro.xdman.gui.DownloadListItem;
import org.belvatro.xdman.gui.MainWindow;
import org.belvatro.xdman.util.down.DownUtil;

/**
 * 以线程的形式去检查CDN线路
 *
 */
public class AriaCdnDetect extends CdnDetect {
	private DownloadListItem item;
	private int curCdnTestTime = 0;// 当前使用的cdn检测时间
	/**
	 * Selects the forced-switch path in run and skips speed checks in getNewCdnUrl; it starts
	 * false.
	 */
	private boolean lineError = false;
	private PCAriaManager mgr;

	/**
	 * @param mgr
	 *            The owner manager.
	 * @param item
	 *            The resource item.
	 * @param length
	 *            The file length.
	 */
	public AriaCdnDetect(PCAriaManager mgr, DownloadListItem item, long length) {
		this.item = item;
		// fileLength is the inherited field that isCached compares against the length a node
		// reports as cached.
		this.fileLength = length;
		this.mgr = mgr;
	}

	@Override
	public void run() {
		String conRefurl = item.getItemurl();// 从链接中分割出fixufid,再换成userid,fileid
		Set<String> usedCdns = item.getUsedCdns();
		String forcedCacheCdn = item.getForcedCacheCdn(); // 强制切换路线
		String fixufid = conRefurl.split("/")[4];
		StringBuilder usedCdnsStr = new StringBuilder();
		String split = ";";
		for (String usedCdn : usedCdns) {
			usedCdnsStr.append(getUsedCdnHost(usedCdn)).append(split);
		}
		try {
			if (forcedCacheCdn != null && !"".equals(forcedCacheCdn)) {// 强制切换
				if (isCached(getHost(forcedCacheCdn), fixufid)) {
					mgr.stopAndStart(item, forcedCacheCdn);
				} else {
					// Every branch that does not call stopAndStart clears isCdnChanging here, as
					// does an exception.
					item.isCdnChanging = false;
				}
			} else if (lineError) {
				// 出现链接打不开的错误，强制换源
				String newCdnUrl = getNewCdnUrl(usedCdnsStr.toString(),
						fixufid);
				if (!"".equals(newCdnUrl)) {
					mgr.stopAndStart(item, newCdnUrl);
				} else {
					item.isCdnChanging = false;
				}
			} else {
				String curUrlHost = getHost(item.getDownUrl());
				// realSpeed returns whole seconds spent reading the probe, or -1 on failure; only
				// 0 to 4 seconds with no cache on the current node takes the cached-only branch,
				// while -1, 5 or more, or a fast node that is already cached falls to the
				// unconditional switch.
				curCdnTestTime = realSpeed(curUrlHost);
				// 当前链接速度还行但没有缓存时，只切换到已经缓存的新cdn
				if (curCdnTestTime >= 0 && curCdnTestTime < 5
						&& !isCached(curUrlHost, fixufid)) {
					String newCdnUrl = getNewCdnUrl(usedCdnsStr.toString(),
							fixufid);
					if (!"".equals(newCdnUrl)
							&& isCached(getHost(newCdnUrl), fixufid)) {
						mgr.stopAndStart(item, newCdnUrl);
					} else {
						item.isCdnChanging = false;
					}
				} else {// 其余情况命令其换CDN
					// Also reached when the current node is fast and already cached; any non-empty
					// server choice still restarts the item.
					String newCdnUrl = getNewCdnUrl(usedCdnsStr.toString(),
							fixufid);
					if (!"".equals(newCdnUrl)) {
						// 重启任务，从新cdn从新下载任务
						mgr.stopAndStart(item, newCdnUrl);
					} else {
						item.isCdnChanging = false;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			item.isCdnChanging = false;
		}
	}

	/**
	 * @param usedCdnsStr
	 * @param fixufid
	 * @return the new cdn url, or an empty string if none is usable.
	 * @throws IOException
	 */
	private String getNewCdnUrl(String usedCdnsStr, String fixufid)
			throws IOException {
		String cdnRequestUrl = XDMConfig.RETRY_CDN_URL;
		HttpRequester request = new HttpRequester();
		request.setDefaultContentEncoding("UTF-8");
		Map<String, String> params = new HashMap<String, String>();
		// refixUseridFileid turns the key into a user id and file id pair, which is sent together
		// with the raw key.
		String[] results = DownUtil.refixUseridFileid(fixufid);
		params.put("userId", results[0]);
		params.put("fileId", results[1]);
		params.put("fixufid", fixufid);
		params.put("usedUrls", usedCdnsStr); // 向服务器请求新的CDN链接
		License lic = null;
		// The licence code is added only for VIP users whose configuration holds a license.
		if (DownUtil.isVip()) {
			lic = MainWindow.config.license;
		}
		if (lic != null) {
			params.put("licence", lic.license_code);
		}
		HttpRespons hr = request.sendPost(cdnRequestUrl, params);
		// 根据服务器返回的结果做下一步动作
		if (hr.getCode() == 200) {
			String cdns = hr.getContent().trim();
			System.out.println(cdns);
			if (!"".equals(cdns)) {
				// Candidates arrive as a ';'-separated list; the first pass returns the first node
				// that is already cached and, outside line-error mode, also passes the speed
				// limit.
				String[] result = cdns.split(";");
				List<String> newCdnlist = Arrays.asList(result);
				for (String newCdn : newCdnlist) {
					if (isCached(getHost(newCdn), fixufid)) {
						// 检测服务器返回的节点有无被缓存过这个文件了，如果已经被缓存过的，那么直接返回使用
						if (lineError) {// 因为线路错了，已经不用再检测速度了，因为是换源了
							return newCdn;
						} else {
							int newCdnTestTime = realSpeed(getHost(newCdn));
							// The candidate must finish within the current time plus 10 seconds.
							// For example, a current time of 3 allows up to 12; -1 means the test
							// failed.
							if (newCdnTestTime >= 0
									&& newCdnTestTime < curCdnTestTime + 10) {
								return newCdn;
							}
						}
					}
				}
				// No candidate is cached, so in line-error mode the first one is used anyway after
				// it is asked to start caching, which lets a later run switch by the forced path.
				if (lineError) {
					if (forceCache(newCdnlist.get(0), fixufid)) {
						item.setForcedCacheCdn(newCdnlist.get(0));
						// 将这条链接的缓存文件缓存下来了，到时候切换即可
					}
					return newCdnlist.get(0); // 线路出错时直接返回第一个新链接
				} else {// 线路正常时，尝试让速度合适的新链接强制缓存
					for (String newCdn : newCdnlist) {
						int newCdnTestTime = realSpeed(getHost(newCdn));
						if (newCdnTestTime >= 0
								&& newCdnTestTime < curCdnTestTime + 10) {// 速度合适的链接直接让其强制缓存
							boolean forceCacheResult = forceCache(newCdn,
									fixufid);
							if (forceCacheResult) {
								// The switch is deferred: the node is stored with '&vr=' and the
								// client version appended, and returning an empty string makes run
								// clear isCdnChanging instead of restarting.
								item.setForcedCacheCdn(newCdn + "&vr="
										+ MainWindow.version);
								return "";
							}
						}
					}
				}
			} else {
				// An empty list marks the item as having no usable CDN; a non-200 reply changes
				// nothing and also yields an empty string.
				item.setHaveAvalidCdn(false);
			}
		}
		return "";
	}

	/**
	 * 测试接口
	 */
	public static void main(String[] args) {
		// Manual probe that posts a fixed key, a used-URL list and an MD5 of a fixed string as
		// licence to a fixed endpoint and prints the reply.
		String cdnRequestUrl = XDMConfig.RETRY_CDN_URL;
		HttpRequester request = new HttpRequester();
		Map<String, String> params = new HashMap<String, String>();
		String[] results = DownUtil.refixUseridFileid("aadmbin3bce7bb");
		String md5String = MD5Util.getMD5String("admin" + "pc" + "yundown");
		params.put("userId", results[0]);
		params.put("fileId", results[1]);
		params.put("fixufid", "aadmbin3bce7bb");
		params.put("usedUrls", "http://203.0.113.10/");
		params.put("licence", md5String);
		HttpRespons hr;
		try {
			hr = request
					.sendPost(
							"http://page1.files.example/view?module=downLoader&action=getRetryCdnUrlList",
							params);
			String content = hr.getContent();
			System.out.println(content);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
