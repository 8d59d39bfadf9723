/*
 * Probes CDN nodes for a download held by a ConnectionManager and, as a thread, switches the
 * download to a better node when one is found. run reads the manager's referring URL, used nodes,
 * forced-cache node, URL and length. It then chooses between a pending forced-cache node, a
 * line-error switch and a speed test of the current node, and passes any chosen URL to
 * newCdnAndRestart. The protected probes isCached, forceCache and realSpeed query a service on
 * port 8080 by default and are shared with subclasses, while getNewCdnUrl asks the retry service
 * for candidates. After its decision, run clears the manager's changeCdning flag.
 */
package org.belvatro.xdman.core.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.belvatro.xdman.core.common.http.HttpRequester;
import org.belvatro.xdman.core.common.http.HttpRespons;
import org.belvatro.xdman.gui.MainWindow;
import org.belvatro.xdman.util.down.DownUtil;

/**
 * 检测CDN线路，必要时切换到新的CDN并重启下载
 */
public class CdnDetect extends Thread {
	private ConnectionManager connectionManager;
	private int curCdnTestTime = 0;// 当前使用的cdn检测时间
	/**
	 * Set only by the two-argument constructor; when true, run forces a switch and getNewCdnUrl
	 * skips speed tests.
	 */
	private boolean lineError = false;
	/**
	 * Compared by isCached against the length a node reports; run overwrites it from the manager.
	 */
	protected long fileLength = 0;

	/**
	 * @param connectionManager
	 * @param lineError
	 *            是否因线路错误而强制换源
	 */
	public CdnDetect(ConnectionManager connectionManager, boolean lineError) {
		this.connectionManager = connectionManager;
		this.lineError = lineError;
	}

	/**
	 * Leaves connectionManager null; AriaCdnDetect uses this form and supplies its own run.
	 */
	public CdnDetect() {
		super();
	}

	@Override
	public void run() {
		String conRefurl = connectionManager.conRefurl;// 从链接中分割出fixufid,再换成userid,fileid
		Set<String> usedCdns = connectionManager.usedCdns;
		String forcedCacheCdn = connectionManager.forcedCacheCdn; // 强制切换路线
		// Captured before any switch, so the check after the try can tell whether newCdnAndRestart
		// changed the manager's URL.
		String lineUrl = connectionManager.url;
		fileLength = connectionManager.length;
		System.out.println("fileLength:" + fileLength);
		String fixufid = conRefurl.split("/")[4];
		StringBuilder usedCdnsStr = new StringBuilder();
		String split = ";";
		for (String usedCdn : usedCdns) {
			usedCdnsStr.append(getUsedCdnHost(usedCdn)).append(split);
		}
		try {
			if (!"".equals(forcedCacheCdn)) {// 强制切换
				if (isCached(getHost(forcedCacheCdn), fixufid)) {
					connectionManager.newCdnAndRestart(forcedCacheCdn);
				}
			} else if (lineError) {
				// 出现链接打不开的错误，强制换源
				String newCdnUrl = getNewCdnUrl(usedCdnsStr.toString(), fixufid);
				connectionManager.newCdnAndRestart(newCdnUrl);
			} else {
				String curUrlHost = getHost(connectionManager.url);
				curCdnTestTime = realSpeed(curUrlHost);
				// Whole seconds under 5 count as fast; -1 (probe failed) or 5 and above go
				// straight to a switch.
				if (curCdnTestTime >= 0 && curCdnTestTime < 5) {
					// 当前链接速度还行，先确认这条链接是否缓存了
					boolean curCdnIsCached = isCached(curUrlHost, fixufid);
					if ((!curCdnIsCached)) {
						// 当前链接没有缓存再去请求服务器，获取有效的链接去
						String newCdnUrl = getNewCdnUrl(
								usedCdnsStr.toString(), fixufid);
						if (isCached(getHost(newCdnUrl), fixufid)) {// 新cdn已经缓存的就直接切换了
							connectionManager.newCdnAndRestart(newCdnUrl);
						}
					} else {
						// Fast and already cached: the server's choice is still passed to
						// newCdnAndRestart as it is.
						String newCdnUrl = getNewCdnUrl(
								usedCdnsStr.toString(), fixufid);
						connectionManager.newCdnAndRestart(newCdnUrl);
					}
				} else {// 当前链接太慢或者打不开，那么命令其换CDN
					String newCdnUrl = getNewCdnUrl(usedCdnsStr.toString(),
							fixufid);
					// 重启任务，从新cdn从新下载任务
					connectionManager.newCdnAndRestart(newCdnUrl);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Cleared after every path through the try, including a caught exception.
		connectionManager.changeCdning = false;
		// 线路错误却没有换到新的cdn（没有可用的，或出错）时，任务报错
		if (lineError && lineUrl.equals(connectionManager.url)) {
			connectionManager.fail();
		}
	}

	private String getNewCdnUrl(String usedCdnsStr, String fixufid)
			throws IOException {
		String cdnRequestUrl = XDMConfig.RETRY_CDN_URL;
		HttpRequester request = new HttpRequester();
		request.setDefaultContentEncoding("UTF-8");
		Map<String, String> params = new HashMap<String, String>();
		String[] results = DownUtil.refixUseridFileid(fixufid);
		params.put("userId", results[0]);
		params.put("fileId", results[1]);
		params.put("fixufid", fixufid);
		params.put("usedUrls", usedCdnsStr); // 向服务器请求新的CDN链接
		License lic = null;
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
			if (!"".equals(cdns)) {
				String[] result = cdns.split(";");
				List<String> newCdnlist = Arrays.asList(result);
				for (String newCdn : newCdnlist) {
					if (isCached(getHost(newCdn), fixufid)) {
						// 检测服务器返回的节点有无被缓存过这个文件了，如果已经被缓存过的，那么直接返回使用
						if (lineError) {// 因为线路错了，已经不用再检测速度了，因为是换源了
							return newCdn;
						} else {
							int newCdnTestTime = realSpeed(getHost(newCdn));
							if (newCdnTestTime >= 0
									&& newCdnTestTime < curCdnTestTime + 10) {
								return newCdn;
							}
						}
					}
				}
				if (lineError) {
					if (forceCache(newCdnlist.get(0), fixufid)) {
						connectionManager.forcedCacheCdn = newCdnlist.get(0);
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
								connectionManager.forcedCacheCdn = newCdn;
								return "";
							}
						}
					}
				}
			} else {
				connectionManager.haveAvalidCdn = false;
			}
		}
		return "";
	}

	protected boolean isCached(String cdnUrl, String fixufid) {
		try {
			if (!cdnUrl.contains(":8")) {
				cdnUrl += ":8080";
			}
			String requestUrl = cdnUrl + XDMConfig.CACHE_STATE_URL;
			HttpRequester request = new HttpRequester();
			request.setDefaultContentEncoding("UTF-8");
			Map<String, String> params = new HashMap<String, String>();
			String[] results = DownUtil.refixUseridFileid(fixufid);
			params.put("userId", results[0]);
			params.put("fileId", results[1]);
			HttpRespons hr = request.sendGet(requestUrl, params);
			if (hr.getCode() == 200) {
				// The reply is 'code;length': 10 means a matching cache, and 1 means a cache whose
				// length must exceed fileLength, e.g. 1000 bytes cached against a fileLength of
				// 1000 gives false and 1001 gives true; any other code, a non-200 status or an
				// exception gives false.
				String[] result = hr.getContent().trim().split(";");
				if ("10".equals(result[0])) {// 相同缓存了
					return true;
				} else if ("1".equals(result[0])) {// 不相同缓存了
					long cdnFileLength = Long.parseLong(result[1]);
					if (cdnFileLength <= fileLength) {// 缓存的文件长度小于文件总的长度那么不能说文件已经被加速
						return false;
					} else {
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	protected boolean forceCache(String cdnUrl, String fixufid) throws IOException {
		HttpRequester request = new HttpRequester();
		request.setDefaultContentEncoding("UTF-8");
		Map<String, String> params = new HashMap<String, String>();
		String[] results = DownUtil.refixUseridFileid(fixufid);
		params.put("userId", results[0]);
		params.put("fileId", results[1]);
		// Unlike isCached, port 8080 is always appended to the bare host, and the node must answer
		// exactly '1'; I/O errors reach the caller.
		String startCacheUrl = getHost(cdnUrl) + ":8080/"
				+ XDMConfig.FORCE_CACHE_URL;
		HttpRespons hr = request.sendGet(startCacheUrl, params);
		if (hr.getCode() == 200) {
			String result = hr.getContent().trim();
			if ("1".equals(result)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 测试当前cdn链接的速度，返回读取测速数据所用的秒数，失败返回-1
	 */
	public int realSpeed(String cdnUrl) {
		try {
			if (!cdnUrl.contains(":8")) {
				cdnUrl += ":8080";
			}
			String speedUrl = cdnUrl + XDMConfig.CDN_REAL_SPEED_URL;
			URL url = new URL(speedUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Connecting is bounded at 30 seconds, and the timer starts after getInputStream, so
			// connection setup is excluded and only the body read is measured.
			conn.setConnectTimeout(30000);
			InputStream in = conn.getInputStream();
			long before = System.currentTimeMillis();
			readInputStream(in);
			long after = System.currentTimeMillis();
			// Integer division truncates, e.g. 4999 ms gives 4 and 999 ms gives 0.
			int useTime = (int) ((after - before) / 1000);
			if (in != null) {
				in.close();
			}
			return useTime;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * @param cdnUrl
	 * @return the host of the url. <br/>
	 *         EG: <code>http://203.0.113.1/</code> will return
	 *         <code>http://203.0.113.1</code>
	 */
	public static String getHost(String cdnUrl) {
		return cdnUrl.substring(0, cdnUrl.indexOf("/", 8));
	}

	/**
	 * @param cdnUrl
	 * @return the host of the url. <br/>
	 *         EG: <code>http://203.0.113.1/</code> will return
	 *         <code>http://203.0.113.1/</code>
	 */
	public static String getUsedCdnHost(String cdnUrl) {
		// Same cut as getHost but keeps the slash, giving the entries of the usedUrls list.
		return cdnUrl.substring(0, cdnUrl.indexOf("/", 8) + 1);
	}

	public static byte[] readInputStream(InputStream inputStream)
			throws IOException {
		byte[] buffer = new byte[1024];
		int len = 0;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Reads 1024-byte chunks until the end of the stream and returns every byte; realSpeed
		// uses it only for timing.
		while ((len = inputStream.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		bos.close();
		return bos.toByteArray();
	}

	public static void main(String[] args) {
	}
}
