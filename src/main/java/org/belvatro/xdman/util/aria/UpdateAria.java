/*
 * Keeps a local aria2 install under the app's res/aria directory: the executable, its config, an
 * empty session file and a DHT file. checkAria creates whatever is missing, and it writes a
 * fetched executable only after its MD5 matches the one published in a JSON document on the active
 * domain. The config is fetched without such a check, and checkAndUpdate compares the published
 * md5 and config version with the values stored in MainWindow.config, refetching whatever differs.
 */
package org.belvatro.xdman.util.aria;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.sf.json.JSONObject;
import net.sf.json.util.JSONTokener;

import org.zendezo.util.MD5Util;
import org.belvatro.xdman.core.common.CdnDetect;
import org.belvatro.xdman.core.common.XDMConfig;
import org.belvatro.xdman.core.common.http.HttpRequester;
import org.belvatro.xdman.core.common.http.HttpRespons;
import org.belvatro.xdman.gui.MainWindow;

public class UpdateAria {
	private static String ariaDirPath = MainWindow.appdir + File.separator + "res" + File.separator + "aria";
	private static String ariaPath = ariaDirPath + File.separator + "aria2c.exe";
	private static String ariaConfPath = ariaDirPath + File.separator + "aria2.conf";
	private static String ariaSessionPath = ariaDirPath + File.separator + "aria2.session";
	private static String ariaDHTPath = ariaDirPath + File.separator + "dht.dat";
	private static String ariaUpdate = XDMConfig.getActiveDomain() + "downloader/yundown/aria2.json";

	public static boolean checkAria() throws IOException {
		File ariaDir = new File(ariaDirPath);
		File ariaConfig = new File(ariaConfPath);
		File aria = new File(ariaPath);
		File ariaSession = new File(ariaSessionPath);
		File ariaDHT = new File(ariaDHTPath);

		// Each step is joined with &&, so after the first failure the remaining downloads and file
		// creations are skipped; e.g. if mkdirs returns false, downAria is never called and false
		// is returned.
		boolean result = true;
		if (!ariaDir.exists()) {
			result = ariaDir.mkdirs();
			result = result && downAria();
			result = result && ariaSession.createNewFile();
			result = result && ariaDHT.createNewFile();
		} else {
			// An existing directory is repaired piece by piece, creating only the missing files;
			// aria2.conf is not checked here but by checkConfig.
			if (!ariaDHT.exists()) {
				result = result && ariaDHT.createNewFile();
			}

			if (!aria.exists()) {
				result = result && downAria();
			}

			if (!ariaSession.exists()) {
				result = result && ariaSession.createNewFile();
			}

			if (!ariaDHT.exists()) {
				result = result && ariaDHT.createNewFile();
			}
		}

		return result;
	}

	public static boolean checkConfig() {
		File ariaConf = new File(ariaConfPath);
		return ariaConf.exists();
	}

	private static boolean downAria() {
		HttpURLConnection conn = null;
		FileOutputStream fos = null;
		InputStream inputStream = null;
		try {
			URL url = new URL(XDMConfig.getActiveDomainBak() + "/downloader/yundown/aria2c.exe");
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(3000);
			conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
			inputStream = conn.getInputStream();
			byte[] data = CdnDetect.readInputStream(inputStream);
			// The body is fully buffered and verified before the target file is opened, so a
			// rejected download leaves any existing aria2c.exe untouched.
			if (!matchesPublishedMd5(data)) {
				return false;
			}

			File aria = new File(ariaPath);

			fos = new FileOutputStream(aria);
			fos.write(data);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (fos != null) {
					fos.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static boolean matchesPublishedMd5(byte[] data) {
		JSONObject version = getAriaVersion();
		// An unreachable version document, or one without an md5 field, counts as a mismatch, so
		// nothing is written.
		if (version.size() == 0 || !version.has("md5")) {
			return false;
		}
		String expected = version.getString("md5");
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking and %02x give two lowercase hex digits per byte, e.g. byte -1 gives "ff"
				// and byte 10 gives "0a", which yields the usual 32-character MD5 text.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString().equalsIgnoreCase(expected.trim());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean downAriaConfig() {
		HttpURLConnection conn = null;
		FileOutputStream fos = null;
		InputStream inputStream = null;
		try {
			URL url = new URL(XDMConfig.getActiveDomainBak() + "/downloader/yundown/aria2.conf");
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(3000);
			conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
			inputStream = conn.getInputStream();
			byte[] data = CdnDetect.readInputStream(inputStream);

			// Unlike downAria, this writes the body as received; if the request throws before this
			// point, the file is never opened and the old config stays in place.
			File aria = new File(ariaConfPath);

			fos = new FileOutputStream(aria);
			fos.write(data);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (fos != null) {
					fos.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static boolean checkAndUpdate(File aria) throws IOException {
		// On first run, records the installed file's MD5 and assumes config version 1.0.0, so the
		// comparisons below have a baseline.
		if (MainWindow.config.aria2Md5 == null) {
			MainWindow.config.aria2Md5 = MD5Util.getFileMD5String(aria);
			MainWindow.config.ariaConfigVer = "1.0.0";
		}
		JSONObject version = getAriaVersion();
		// If the version document cannot be fetched, nothing is compared or saved and the method
		// still returns true.
		if (version.size() == 0) {
			return true;
		}

		String ariaMd5 = version.getString("md5");
		String configVer = version.getString("config");
		if (!MainWindow.config.aria2Md5.equals(ariaMd5)) {
			downAria();
			// The hash is recomputed from the file on disk, so if downAria rejected the download,
			// the old file's MD5 is kept and the mismatch is seen again on the next call.
			MainWindow.config.aria2Md5 = MD5Util.getFileMD5String(aria);
		}
		if (!configVer.equals(MainWindow.config.ariaConfigVer)) {
			downAriaConfig();
			MainWindow.config.ariaConfigVer = configVer;
		}
		MainWindow.config.save();
		return true;
	}

	private static JSONObject getAriaVersion() {
		HttpRequester httpRequester = new HttpRequester();
		JSONObject result = new JSONObject();
		try {
			// A non-200 status, a body that is not a JSON object, or an IOException all yield an
			// empty object, which callers treat as having no data.
			HttpRespons hr = httpRequester.sendGet(ariaUpdate);
			if (hr.getCode() == 200) {
				String content = hr.getContent();
				Object o = new JSONTokener(content).nextValue();
				if ((o instanceof JSONObject)) {
					result = (JSONObject) o;
				}
			}
		} catch (IOException ignored) {
		}
		return result;
	}
}
