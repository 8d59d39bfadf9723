/*
 * Downloads one item over a single HTTP connection on its own thread, resuming from the length of
 * the file already on disk by sending a Range header and writing from that offset. start runs run
 * on a new thread; halt sets the volatile stopped flag and closes the current client from another
 * thread so the read loop ends; stop also marks the row stopped at once. For items with a referer
 * (the "yf" link type), run measures speed every second and, after a long enough slow spell,
 * starts a CdnDetect, which may call newCdnAndRestart to halt, join and start again on a new url.
 * Connection-level failures on such items also go to CdnDetect instead of fail.
 */
package org.belvatro.xdman.core.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.belvatro.xdman.core.common.http.XDMHttpClient;
import org.belvatro.xdman.gui.DownErrorDialog;
import org.belvatro.xdman.gui.DownloadListItem;
import org.belvatro.xdman.gui.MainWindow;
import org.belvatro.xdman.util.I18n;
import org.belvatro.xdman.util.XDMUtil;
import org.belvatro.xdman.util.down.DownUtil;

/**
 * 不用aria2时的单连接下载：从磁盘上已有的字节继续，网盘任务慢速时换cdn
 */
public class ConnectionManager implements Runnable {
	/**
	 * For "yf" items the resolved download url, otherwise the item's own url; newCdnAndRestart
	 * replaces it.
	 */
	public String url;
	/**
	 * Non-null only for "yf" items; besides being sent as Referer, it switches on the slow-speed
	 * check and the CdnDetect path on connection errors.
	 */
	public String conRefurl;
	public Set<String> usedCdns;
	public String forcedCacheCdn = "";
	/**
	 * Set in run as the resumed offset plus the response body's length.
	 */
	public long length;
	/**
	 * While true, run launches no further CdnDetect.
	 */
	public boolean changeCdning;
	public boolean haveAvalidCdn = true;
	/**
	 * fail opens the error dialog only the first time it runs for this manager.
	 */
	public boolean isShowError;

	private DownloadListItem item;
	/**
	 * Written from the Swing and CdnDetect threads, read by the download thread on each loop pass.
	 */
	private volatile boolean stopped;
	private Thread thread;
	/**
	 * The current run's client, published under the lock so that halt can close it.
	 */
	private XDMHttpClient client;

	public ConnectionManager(DownloadListItem item) {
		this.item = item;
		this.usedCdns = item.getUsedCdns();
		// "yf" items fetch the resolved url with the page url as referer; all other items fetch
		// their url directly.
		if ("yf".equals(item.linkType)) {
			url = item.getDownUrl();
			conRefurl = item.getItemurl();
		} else {
			url = item.getItemurl();
		}
	}

	/**
	 * Clears stopped first so a manager halted earlier can run again; each call starts a new
	 * thread.
	 */
	public synchronized void start() {
		stopped = false;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Synchronized with the block in run that publishes client: a halt that comes before that
	 * block makes run return without connecting, one that comes after closes the new client.
	 */
	private synchronized void halt() {
		stopped = true;
		if (client != null) {
			// disconnect waits for a read in progress to return: not on the caller's (Swing) thread
			new Thread(client::close).start();
		}
	}

	/**
	 * The row shows state 40 with the Stopped status right away, without waiting for the download
	 * thread to end.
	 */
	public void stop() {
		halt();
		item.setState(40);
		item.setStatus(I18n.getMessage("Stopped"));
		update();
	}

	/**
	 * 换到新的cdn，从已下载的字节继续；地址为空时什么也不做
	 */
	public void newCdnAndRestart(String newUrl) throws InterruptedException {
		// nothing to do without a url, nor for a row paused or completed while the check ran
		if (newUrl == null || "".equals(newUrl) || item.getState() == 40 || item.getState() == 50) {
			// Also skips rows that reached state 40 (stopped) or 50 (completed) while the check
			// was running.
			return;
		}
		// Adds the host being left to the item's usedCdns set before switching.
		usedCdns.add(DownUtil.getCdnHost(url));
		url = newUrl;
		item.setDownUrl(newUrl);
		item.setCdn(DownUtil.getCdnHost(newUrl));
		// The old thread is joined before a new one starts, so two threads never write the file at
		// once and the new run reads the full length already written.
		halt();
		thread.join();
		start();
	}

	@Override
	public void run() {
		File file = new File(item.getSaveto(), item.getFilename());
		// The resume offset: a partial file of 5,000,000 bytes sends "Range: bytes=5000000-".
		long done = file.exists() ? file.length() : 0;
		XDMHttpClient http = new XDMHttpClient(MainWindow.config);
		// If halt already ran, the thread ends here without touching the network.
		synchronized (this) {
			client = http;
			if (stopped) {
				return;
			}
		}
		item.setState(10);
		item.setStatus(I18n.getMessage("connecting"));
		update();
		try {
			http.connect(url);
			http.setTimeOut(30000);
			http.addHeader("User-Agent", XDMConfig.getUserAgent());
			if (conRefurl != null) {
				http.addHeader("Referer", conRefurl);
			}
			if (done > 0) {
				http.addHeader("Range", "bytes=" + done + "-");
			}
			http.sendGET();
			int code = http.getResponseCode();
			// A 200 means the server ignored the range and sends the whole file, so writing
			// restarts at offset 0; any code other than 200 or 206 is thrown and handled as a
			// failure.
			if (code == 200) {
				done = 0;
			} else if (code != 206) {
				throw new IOException("HTTP " + code);
			}
			// E.g. 5,000,000 bytes on disk plus a 206 body of 3,000,000 gives 8,000,000.
			length = done + http.getContentLength();
			item.size = XDMUtil.getFormattedLength(length);
			item.setState(20);
			item.setStatus(I18n.getMessage("downloading"));
			long startTime = System.currentTimeMillis();
			long lowSpeedStart = 0;
			try (InputStream in = http.getInputStream(); RandomAccessFile out = new RandomAccessFile(file, "rw")) {
				// Cuts the file at the offset, which after a 200 empties it before rewriting.
				out.setLength(done);
				out.seek(done);
				byte[] buf = new byte[8192];
				long lastTime = System.currentTimeMillis(), lastDone = done;
				int n;
				// Ends when the stream ends or once stopped is set; a close during a blocking read
				// may surface as an IOException instead, which the handlers below ignore when
				// stopped.
				while (!stopped && (n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					// Speed over the last interval, e.g. 250,000 bytes in 1,250 ms gives 200,000
					// bytes/s.
					if (now - lastTime >= 1000) {
						long speed = (done - lastDone) * 1000 / (now - lastTime);
						show(done, speed);
						lastTime = now;
						lastDone = done;
						// Only for referer items, and only START_TO_TEST_SPEED ms after the start.
						// A second above CHANGE_CDN_SPEED resets the slow timer, the first slow
						// second starts it, and a slow spell longer than LOWSPEED_DURATION
						// launches CdnDetect. With 5 s, 100 KB/s and 10 s: slow from second 6 on,
						// the timer starts at 6 and detection at about second 17.
						if (conRefurl != null && now - startTime > XDMConfig.START_TO_TEST_SPEED) {
							if (speed > XDMConfig.CHANGE_CDN_SPEED) {
								lowSpeedStart = 0;
							} else if (lowSpeedStart == 0) {
								lowSpeedStart = now;
							} else if (now - lowSpeedStart > XDMConfig.LOWSPEED_DURATION && !changeCdning && haveAvalidCdn) {
								lowSpeedStart = 0;
								changeCdning = true;
								usedCdns.add(DownUtil.getCdnHost(url));
								new CdnDetect(this, false).start();
							}
						}
					}
				}
			}
			// A stopped run ends without marking completion, so the row keeps what stop set.
			if (stopped) {
				return;
			}
			show(done, 0);
			item.setState(50);
			item.setStatus(I18n.getMessage("Completed"));
			item.setProgress("100%");
			item.setTimeleft("");
			item.setTransferrate("");
			// The finished row leaves activeList and the list is saved; next then starts queued
			// rows only when DownUtil.isVip is true.
			MainWindow.activeList.remove(item);
			MainWindow.list.downloadStateChanged();
			update();
			MainWindow.mainWindow.showCompleteDialog(item);
			if (DownUtil.isVip()) {
				MainWindow.mainWindow.next();
			}
		} catch (ConnectException | UnknownHostException | NoRouteToHostException | SocketTimeoutException e) {
			// Refused, unknown-host, no-route and timeout errors on referer items start a
			// CdnDetect instead of failing the row.
			if (stopped) {
				return;
			}
			if (conRefurl != null) {
				new CdnDetect(this, true).start();
			} else {
				fail();
			}
		} catch (IOException e) {
			// Other I/O errors, including the HTTP status thrown above, fail the row unless it was
			// stopped.
			if (!stopped) {
				fail();
			}
		} finally {
			http.close();
		}
	}

	/**
	 * Sets state 30 with the ERROR text; the dialog is built on the Swing thread.
	 */
	void fail() {
		if (stopped) {
			return;
		}
		item.setState(30);
		item.setStatus(IXDMConstants.ERROR);
		update();
		if (!isShowError) {
			isShowError = true;
			SwingUtilities.invokeLater(() -> new DownErrorDialog(MainWindow.mainWindow, this).setVisible(true));
		}
	}

	private void show(long done, long speed) {
		// E.g. 4,000,000 of 8,000,000 shows "50.000%"; an empty string when length is not
		// positive.
		item.setProgress(length > 0 ? String.format("%.3f%%", done * 100f / length) : "");
		item.setTransferrate(XDMUtil.getFormattedLength(speed) + "/sec");
		item.setTimeleft(XDMUtil.getETA(length - done, speed));
		update();
	}

	/**
	 * Skipped before the main window exists; refresh queues the table update on the Swing thread.
	 */
	private void update() {
		if (MainWindow.mainWindow != null) {
			MainWindow.mainWindow.refresh(item);
		}
	}
}
