/*
 * Starts the program and shows the main table of downloads with its menus. main loads the settings
 * and saved list, builds the window on the Swing thread, then starts aria2 on a background thread;
 * while aria2 is connected (wsOpen) rows go to PCAriaManager, otherwise each gets a
 * ConnectionManager. "yf" links are first resolved by resolveYf, which starts the download,
 * schedules a per-second WaitTimer or reports the server's answer. Queued rows sit in lineList and
 * running ones in activeList, and next moves rows from the first into the second up to
 * config.maxConn. The static fields are shared with the other classes.
 */
package org.belvatro.xdman.gui;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.binary.Hex;
import org.belvatro.xdman.core.common.ConnectionManager;
import org.belvatro.xdman.core.common.PCAriaManager;
import org.belvatro.xdman.core.common.XDMConfig;
import org.belvatro.xdman.entities.TorrentItem;
import org.belvatro.xdman.entities.TorrentSingleFile;
import org.belvatro.xdman.util.I18n;
import org.belvatro.xdman.util.XDMUtil;
import org.belvatro.xdman.util.aria.UpdateAria;
import org.belvatro.xdman.util.down.DownUtil;
import org.belvatro.xdman.util.down.WaitTimer;
import org.sydaRio.core.FileShareController;
import org.zendezo.aria.ConfigGlobal;
import org.zendezo.util.AriaUtil;
import org.zendezo.util.TorrentProcessorCopy;

import calviVel.TorrentFile;

/**
 * 程序入口和主窗口
 */
public class MainWindow extends JFrame implements BatchDownloadListener {
	private static final long serialVersionUID = 1L;

	public static MainWindow mainWindow;
	public static XDMConfig config;
	/**
	 * The downloader.home system property when set, else .downloader in the user's home; settings,
	 * the list and aria2's files live under it.
	 */
	public static String appdir = System.getProperty("downloader.home", System.getProperty("user.home") + File.separator + ".downloader");
	public static ImageIcon icon;
	public static String appName = "Downloader";
	public static String appname = "downloader.jar";
	public static String version = "1.0";
	public static String payUrl = "http://www.yunfile.com/pay/";
	public static DownloadList list;
	/**
	 * Rows queued for next; a synchronized wrapper, as download, worker threads and the menu
	 * change it, but iteration still needs a copy as next makes.
	 */
	public static List<DownloadListItem> lineList = Collections.synchronizedList(new ArrayList<DownloadListItem>());
	/**
	 * Rows counted against config.maxConn.
	 */
	public static List<DownloadListItem> activeList = Collections.synchronizedList(new ArrayList<DownloadListItem>());
	public static int downingNum;

	/**
	 * One thread runs every WaitTimer tick; schedules maps each waiting row to its task so pause,
	 * restart and delete can cancel it, and is guarded by the class lock.
	 */
	private static ScheduledExecutorService waitService = Executors.newScheduledThreadPool(1);
	private static Map<DownloadListItem, ScheduledFuture<?>> schedules = new HashMap<DownloadListItem, ScheduledFuture<?>>();

	private PCAriaManager ariaManager = new PCAriaManager();
	private boolean wsOpen;
	MainTableModel model;
	JTable table;
	JLabel ariaState = new JLabel();
	JMenuItem accountItem, fileShareItem;
	FileShareController fileShare;

	public MainWindow() {
		// icon must be set by main before the window is built.
		setIconImage(icon.getImage());
		setSize(900, 500);
		// Closing goes through exit so the list and settings are saved and aria2 is stopped before
		// quitting.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
		table = new JTable();
		add(new JScrollPane(table));
		add(ariaState, BorderLayout.SOUTH);
		createModel();
		createMenu();
	}

	/**
	 * The old model is taken off ariaManager's observers before it is replaced, so aria2 updates
	 * reach only the shown model.
	 */
	private void createModel() {
		if (model != null) {
			ariaManager.deleteObserver(model);
		}
		model = new MainTableModel();
		model.setList(list);
		ariaManager.addObserver(model);
		table.setModel(model);
	}

	private JMenuItem item(JMenu menu, String key, Runnable action) {
		JMenuItem item = new JMenuItem(I18n.getMessage(key));
		item.addActionListener(e -> action.run());
		menu.add(item);
		return item;
	}

	private void createMenu() {
		JMenuBar bar = new JMenuBar();
		JMenu file = new JMenu(I18n.getMessage("MENU_FILE"));
		item(file, "MENU_ADD_LINKS", () -> new BatchDownloadDlg().showDialog(config.destdir, this));
		item(file, "MENU_ADD_TORRENT", () -> new AddTorrentDlg().showDialog(this));
		item(file, "MENU_EXIT", this::exit);
		JMenu task = new JMenu(I18n.getMessage("MENU_TASK"));
		item(task, "MENU_PAUSE", () -> pause(selected()));
		item(task, "MENU_RESUME", () -> resume(selected()));
		item(task, "MENU_RESTART", () -> restart(selected()));
		item(task, "MENU_DELETE", () -> delete(selected()));
		JMenu view = new JMenu(I18n.getMessage("MENU_VIEW"));
		// Each view entry filters the model by that category name.
		for (String type : new String[] { "all", "compressed", "document", "music", "video", "program", "other" }) {
			item(view, "CAT_" + type, () -> {
				model.setType(type);
				model.fireTableDataChanged();
			});
		}
		JMenu language = new JMenu(I18n.getMessage("MENU_LANGUAGE"));
		item(language, "LAN_ZH", () -> changeLanguage("zh_CN"));
		item(language, "LAN_EN", () -> changeLanguage("english"));
		JMenu account = new JMenu(I18n.getMessage("MENU_ACCOUNT"));
		accountItem = item(account, "LOGIN_NOT", this::showAccount);
		fileShareItem = item(account, "MENU_FILE_SHARE", this::showFileShare);
		bar.add(file);
		bar.add(task);
		bar.add(view);
		bar.add(language);
		bar.add(account);
		setJMenuBar(bar);
		updateTexts();
	}

	private void updateTexts() {
		boolean vip = DownUtil.isVip();
		// The title shows the license user id only when DownUtil.isVip is true.
		setTitle(vip ? appName + " - " + config.license.userid : appName);
		accountItem.setText(I18n.getMessage(vip ? "LOGIN_VIP" : "LOGIN_NOT"));
		fileShareItem.setEnabled(vip);
		ariaState.setText(I18n.getMessage(wsOpen ? "ARIA_ON" : "ARIA_OFF"));
	}

	/**
	 * Saves the choice, then rebuilds model and menus so their texts are read again through I18n.
	 */
	private void changeLanguage(String language) {
		config.language = language;
		config.save();
		createModel();
		createMenu();
		if (fileShare != null) {
			fileShare.updateLanguage();
		}
	}

	private void showAccount() {
		LicenseDlg dlg = new LicenseDlg(config);
		dlg.dl_action = e -> openWithBrowser(payUrl, true);
		dlg.showDlg();
	}

	private void showFileShare() {
		if (fileShare == null) {
			fileShare = new FileShareController();
			fileShare.setPcInitPath(config.destdir);
			fileShare.openFileShare();
		}
		fileShare.showPage();
	}

	/**
	 * Maps the table row to list by index, so the table's row order must match list.
	 */
	DownloadListItem selected() {
		int row = table.getSelectedRow();
		return row < 0 ? null : list.get(row);
	}

	/**
	 * May be called from any thread; the model is updated on the Swing thread.
	 */
	public void refresh(DownloadListItem item) {
		SwingUtilities.invokeLater(() -> model.update(null, item));
	}

	public static ImageIcon getIcon(String name) {
		return new ImageIcon(MainWindow.class.getResource("/res/" + name));
	}

	public static void repainMainwindow() {
		mainWindow.updateTexts();
	}

	/**
	 * Cancels without interrupting a tick already running.
	 */
	public static synchronized void stopSchedule() {
		for (ScheduledFuture<?> f : schedules.values()) {
			f.cancel(false);
		}
		schedules.clear();
	}

	public static synchronized void stopSchedule(DownloadListItem item) {
		ScheduledFuture<?> f = schedules.remove(item);
		if (f != null) {
			f.cancel(false);
		}
	}

	public PCAriaManager getAriaManager() {
		return ariaManager;
	}

	public void changeAriaState(boolean open) {
		wsOpen = open;
		SwingUtilities.invokeLater(this::updateTexts);
	}

	public boolean isWSOpen() {
		return wsOpen;
	}

	public boolean getUserAria() {
		return wsOpen;
	}

	/**
	 * A random 64-bit value as 16 hex digits, e.g. 255 gives "00000000000000ff", drawn again while
	 * some row already has it.
	 */
	public String getGid() {
		Random random = new Random();
		String gid;
		do {
			gid = String.format("%016x", random.nextLong());
		} while (list.getItemByGid(gid) != null);
		return gid;
	}

	/**
	 * Builds one preselected item per URL, named from the URL, and lets the batch dialog confirm
	 * them.
	 */
	@Override
	public void initBatchDownload(List<String> urlList, String folder, String cookies) {
		List<BatchItem> items = new ArrayList<BatchItem>();
		for (String url : urlList) {
			BatchItem item = new BatchItem();
			item.url = url;
			item.dir = folder;
			item.cookies = cookies;
			item.fileName = XDMUtil.getFileName(url);
			item.selected = true;
			items.add(item);
		}
		new BatchDownloadDlg().showDialog(items, folder, this);
	}

	@Override
	public void download(List<BatchItem> items, boolean now) {
		for (BatchItem b : items) {
			DownloadListItem item = new DownloadListItem();
			item.itemurl = b.url;
			if ("torrent".equals(b.type)) {
				item.linkType = "torrent";
				item.torrentItem = b.torrentItem;
				// Torrent rows keep the .torrent file's path as their item url.
				item.itemurl = b.torrentItem.getPath();
			} else if (XDMUtil.isMagnet(b.url)) {
				item.linkType = "magnet";
			} else if (b.url.toLowerCase().startsWith("ftp://")) {
				item.linkType = "ftp";
			} else if (DownUtil.isMidUrl(b.url)) {
				item.linkType = "yf";
			} else {
				item.linkType = "url";
			}
			// A null or empty folder falls back to config.destdir.
			item.saveto = b.dir == null || "".equals(b.dir) ? config.destdir : b.dir;
			item.filename = b.fileName;
			item.gid = getGid();
			item.dateadded = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
			item.icon = IconUtil.getIcon(XDMUtil.findCategory(item.filename));
			// list.add saves the whole list, so adding n items writes the file n times.
			list.add(item);
			if (now) {
				startItem(item);
			} else {
				item.q = true;
				item.status = I18n.getMessage("Queue");
				lineList.add(item);
			}
		}
		// Queued on the Swing thread, as download may be called from a worker thread.
		SwingUtilities.invokeLater(() -> model.fireTableDataChanged());
	}

	private void startItem(DownloadListItem item) {
		if (!activeList.contains(item)) {
			activeList.add(item);
		}
		// A "yf" row without a url, or not in state 10, is resolved first; resolveYf sets the url
		// and state 10 and calls back here, so the second pass goes on to aria2 or a
		// ConnectionManager.
		if ("yf".equals(item.linkType) && (item.getDownUrl() == null || item.getState() != 10)) {
			resolveYf(item);
		} else if (getUserAria()) {
			ariaManager.download(item);
		} else {
			// a new download goes beside a file of the same name; ConnectionManager goes on from it
			if (!item.isRetryTag()) {
				item.setFilename(DownUtil.getUniqueFileName(item.getSaveto(), item.getFilename()));
			}
			item.mgr = new ConnectionManager(item);
			item.mgr.start();
		}
	}

	/**
	 * 解析网盘页面链接：得到下载地址、等待秒数、验证码或服务器的提示
	 */
	void resolveYf(DownloadListItem item) {
		// Runs on a new thread; result[0] selects the outcome: downUrl starts the row, waitseconds
		// starts a countdown, validImgUrl opens the captcha dialog, anything else fails the row
		// with result[1] as its status.
		new Thread(() -> {
			try {
				String url = DownUtil.parseMidUrl(item.getItemurl());
				String[] result = DownUtil.getPageContent(url, DownUtil.buildRequestParam(url));
				if ("downUrl".equals(result[0])) {
					item.setDownUrl(result[1]);
					// On a restart the row keeps its file name, so the partial file is continued.
					if (!item.isRetryTag()) {
						item.setFilename(XDMUtil.getFileName(result[1]));
					}
					item.setState(10);
					startItem(item);
				} else if ("waitseconds".equals(result[0])) {
					item.waitSeconds = Integer.parseInt(result[1]);
					item.setStatus(I18n.getMessage("Waiting") + " " + item.waitSeconds + "s");
					// The class lock matches the static synchronized stopSchedule methods that
					// also touch schedules.
					synchronized (MainWindow.class) {
						// First tick after one second, then once a second until updateWaiting
						// stops it.
						schedules.put(item, waitService.scheduleAtFixedRate(new WaitTimer("wait", item, null), 1, 1, TimeUnit.SECONDS));
					}
				} else if ("validImgUrl".equals(result[0])) {
					SwingUtilities.invokeLater(() -> new DownloadVcodeDialog().setVisible(true));
				} else {
					item.setStatus(result[1]);
					item.setState(30);
				}
			} catch (Exception e) {
				e.printStackTrace();
				item.setStatus(e.getMessage());
				item.setState(30);
			}
			refresh(item);
		}).start();
	}

	/**
	 * Drops completed (50), failed (30) and stopped (40) rows from activeList, then starts queued
	 * rows until activeList reaches maxConn; with maxConn 1 and one row running, none start. A
	 * copy of lineList is iterated because startItem and remove change it.
	 */
	public synchronized void next() {
		activeList.removeIf(i -> i.state == 50 || i.state == 30 || i.state == 40);
		for (DownloadListItem item : new ArrayList<DownloadListItem>(lineList)) {
			if (activeList.size() >= config.maxConn) {
				return;
			}
			// A queued row that is downloading or already active is skipped and stays in lineList.
			if (item.q && item.state != 20 && !activeList.contains(item)) {
				item.q = false;
				lineList.remove(item);
				startItem(item);
			}
		}
	}

	/**
	 * The wait timer is cancelled first; a row with a ConnectionManager stops it, other rows are
	 * stopped in aria2 by gid.
	 */
	void pause(DownloadListItem item) {
		if (item == null) {
			return;
		}
		stopSchedule(item);
		if (item.mgr != null) {
			item.mgr.stop();
		} else {
			ariaManager.stop(item.gid);
		}
	}

	void resume(DownloadListItem item) {
		if (item == null) {
			return;
		}
		// A fresh ConnectionManager, continuing from the bytes on disk, is used when the row had
		// one or aria2 is not connected; ftp rows resume through ftpResume, others by gid.
		if (item.mgr != null || !getUserAria()) {
			item.mgr = new ConnectionManager(item);
			item.mgr.start();
		} else if ("ftp".equals(item.linkType)) {
			ariaManager.ftpResume(item);
		} else {
			ariaManager.resume(item.gid);
		}
	}

	/**
	 * retryTag keeps the file name; with aria2 the old gid is removed and a new one used, and
	 * state 10 lets a "yf" row with a known url skip resolving, while without aria2 stop leaves
	 * state 40, so a "yf" row is resolved again.
	 */
	public void restart(DownloadListItem item) {
		if (item == null) {
			return;
		}
		stopSchedule(item);
		item.retryTag = true;
		if (item.mgr != null) {
			item.mgr.stop();
		}
		if (getUserAria()) {
			ariaManager.remove(item.gid);
			item.gid = getGid();
			item.setState(10);
		}
		startItem(item);
	}

	/**
	 * Removes the row from the queue, the active list and the saved list; the table is refreshed
	 * directly, as the menu calls this on the Swing thread.
	 */
	void delete(DownloadListItem item) {
		if (item == null) {
			return;
		}
		stopSchedule(item);
		if (item.mgr != null) {
			item.mgr.stop();
		} else {
			ariaManager.remove(item.gid);
		}
		lineList.remove(item);
		activeList.remove(item);
		list.remove(item);
		model.fireTableDataChanged();
	}

	/**
	 * Compares by identity over all rows, not only the filtered ones.
	 */
	public DownloadListItem getItemBymgr(ConnectionManager mgr) {
		for (DownloadListItem item : list.getAll()) {
			if (item.mgr == mgr) {
				return item;
			}
		}
		return null;
	}

	/**
	 * When no browser can be opened, the URL is shown in a dialog instead.
	 */
	public void openWithBrowser(String url, boolean b) {
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, url);
		}
	}

	/**
	 * Posted to the Swing thread, as the download thread calls this.
	 */
	public void showCompleteDialog(DownloadListItem item) {
		SwingUtilities.invokeLater(() -> MsgDlg.showMessage(this, appName, I18n.getMessage("DOWNLOAD_COMPLETE") + item.filename));
	}

	/**
	 * 磁力的种子已取到，或下载的是种子文件：解析种子，下载其中的全部文件
	 */
	public void startTorrent(DownloadListItem item, boolean magnet) {
		// Returns quietly if the .torrent file is not there yet.
		File file;
		if (magnet) {
			String url = item.getItemurl();
			int i = url.toLowerCase().indexOf("btih:");
			// The hash runs from after "btih:" to the first '&'; a 32-character base32 hash is 160
			// bits, decoded to 20 bytes and 40 hex digits, while a 40-digit hex hash is only
			// lower-cased.
			String hash = url.substring(i + 5).split("&")[0];
			// aria2 names the file by the hex info hash; a magnet may carry it in base32
			hash = hash.length() == 32 ? Hex.encodeHexString(new Base32().decode(hash.toUpperCase())) : hash.toLowerCase();
			file = new File(item.getSaveto(), hash + ".torrent");
		} else {
			file = new File(item.getSaveto(), item.getFilename());
		}
		if (!file.exists()) {
			return;
		}
		TorrentProcessorCopy tp = new TorrentProcessorCopy();
		TorrentFile torrentFile = tp.getTorrentFile(tp.parseTorrent(file));
		TorrentItem torrent = new TorrentItem();
		torrent.setPath(file.getAbsolutePath());
		torrent.setName(torrentFile.saveAs);
		torrent.setLength(torrentFile.total_length);
		List<TorrentSingleFile> files = new ArrayList<TorrentSingleFile>();
		// File ids start at 1 in torrent order, and every file starts selected.
		for (int i = 0; i < torrentFile.name.size(); i++) {
			TorrentSingleFile f = new TorrentSingleFile();
			f.id = i + 1;
			f.fileName = (String) torrentFile.name.get(i);
			f.length = Long.parseLong(torrentFile.length.get(i).toString());
			f.size = XDMUtil.getFormattedLength(f.length);
			f.selected = true;
			files.add(f);
		}
		torrent.setFiles(files);
		item.torrentItem = torrent;
		item.linkType = "torrent";
		// The row takes the torrent's name and a new gid and goes to aria2 as a torrent download,
		// then the list is saved.
		item.filename = torrentFile.saveAs;
		item.gid = getGid();
		ariaManager.download(item);
		list.downloadStateChanged();
	}

	/**
	 * The list and settings are saved before aria2 is stopped and the program exits.
	 */
	void exit() {
		list.save();
		config.save();
		ariaManager.exit();
		System.exit(0);
	}

	/**
	 * 检查aria2的文件，设置路径和全局配置，连接aria2（阻塞到aria2应答，至多十秒）
	 */
	void startAria() {
		// Errors checking or fetching aria2's files are printed and startup continues with
		// whatever files exist.
		try {
			UpdateAria.checkAria();
			if (!UpdateAria.checkConfig()) {
				UpdateAria.downAriaConfig();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String dir = appdir + File.separator + "res" + File.separator + "aria";
		String conf = dir + File.separator + "aria2.conf";
		ariaManager.setAriaPath(dir + File.separator);
		ariaManager.setConfigPath(conf);
		ariaManager.setSessionPath(dir + File.separator + "aria2.session");
		ariaManager.setDHTPath(dir + File.separator + "dht.dat");
		ariaManager.initGlobal();
		// a magnet's metadata is followed by its files only through startTorrent
		ariaManager.changeConfig("bt-metadata-only", "true");
		ariaManager.changeConfig("follow-torrent", "false");
		ariaManager.changeConfig("bt-save-metadata", "true");
		// aria2's RPC port is read from aria2.conf, 6800 when the key is missing.
		int port = Integer.parseInt(ConfigGlobal.getConfigGlobal(conf).getProperty("rpc-listen-port", "6800"));
		ariaManager.startAria(dir, AriaUtil.getPid(), port);
		ariaManager.init(port);
	}

	public static void main(String[] args) throws Exception {
		// appdir must exist before settings and list load; config and icon must be set before the
		// window is built, and invokeAndWait makes sure mainWindow is set before the aria2 thread
		// uses it.
		new File(appdir).mkdirs();
		config = XDMConfig.load();
		icon = getIcon("icon.png");
		list = new DownloadList(appdir);
		list.load();
		SwingUtilities.invokeAndWait(() -> {
			mainWindow = new MainWindow();
			mainWindow.setVisible(true);
		});
		new Thread(() -> mainWindow.startAria()).start();
	}
}
