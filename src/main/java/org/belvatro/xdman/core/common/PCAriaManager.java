/*
 * Connects an aria download engine to the app's download list. download picks a submit path by
 * link type, and each path builds an aria option object keyed by the item's gid and submits it.
 * The engine's callbacks (status polls, pause, completion) then map aria status strings onto
 * numeric item states. They refresh the list and the shared MainWindow.lineList queue, and call
 * MainWindow.mainWindow.next() whenever DownUtil.isVip() holds. For "yf" items, checkSpeed watches
 * for sustained low speed and starts a CDN detector, and stopAndStart resubmits an item at a new
 * download URL under a new gid through addYfUrl.
 */
package org.belvatro.xdman.core.common;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.zendezo.aria.AriaManager;
import org.zendezo.aria.FilesInfo;
import org.zendezo.aria.GlobalStat;
import org.zendezo.aria.TorrentInfo;
import org.zendezo.util.AriaUtil;
import org.sydaRio.core.TaskManager;
import org.sydaRio.entity.ItemInfo;
import org.belvatro.xdman.entities.TorrentSingleFile;
import org.belvatro.xdman.gui.DownloadListItem;
import org.belvatro.xdman.gui.IconUtil;
import org.belvatro.xdman.gui.MainWindow;
import org.belvatro.xdman.util.I18n;
import org.belvatro.xdman.util.XDMUtil;
import org.belvatro.xdman.util.down.DownUtil;

public class PCAriaManager extends AriaManager {

	@Override
	public void onOpen() {
		MainWindow.mainWindow.changeAriaState(true);
	}

	@Override
	public void onClose() {
		MainWindow.mainWindow.changeAriaState(false);
	}

	@Override
	public void updateGlobalstat(GlobalStat globalStat) {
		// Stores the engine's count of active downloads in the shared MainWindow field.
		MainWindow.downingNum = globalStat.getNumActive();
	}

	/**
	 * 按链接类型添加下载
	 * 
	 * @param item
	 */
	public void download(DownloadListItem item) {
		// url, ftp and magnet links share addUrl, which branches on ftp itself; any other linkType
		// value is silently ignored.
		switch (item.linkType) {
		case "url":
			addUrl(item);
			break;
		case "ftp":
			addUrl(item);
			break;
		case "magnet":
			addUrl(item);
			break;
		case "torrent":
			downloadTorrent(item);
			break;
		case "yf":
			addYfUrl(item);
			break;
		}
	}

	/**
	 * 用伊人下载
	 */
	private void addYfUrl(DownloadListItem item) {
		// Only an item in state 10 is submitted, and stopAndStart sets 10 just before calling
		// here; in any other state observers are notified and the queue may advance.
		if (item.getState() == 10) {
			// During a CDN switch the status stays "downloading" so the row does not fall back to
			// "connecting".
			if (!item.isCdnChanging) {
				item.setStatus(I18n.getMessage("connecting"));
			} else {
				item.setStatus(I18n.getMessage("downloading"));
			}
			try {
				String downUrl = item.getDownUrl();
				JSONObject option = new JSONObject();
				option.put("gid", item.gid);
				option.put("dir", item.getSaveto());
				option.put("referer", getReferer(item));
				option.put("user-agent", XDMConfig.getUserAgent());

				// 解决文件名已存在的问题，存储为另一个文件
				String fileName = item.getFilename();
				// A retry keeps the name it already has; otherwise a name that does not clash in
				// the save directory is chosen.
				if (!item.isRetryTag()) {
					fileName = DownUtil.getUniqueFileName(item.getSaveto(), fileName);
				}

				// 文件名有效时才使用临时文件名下载
				if (!("".equals(fileName) || "FILE".equals(fileName))) {
					item.setFilename(fileName);
					// The download is written as name.temp and renamed by renameItem on
					// completion, e.g. a.zip.temp becomes a.zip.
					item.setTempName(fileName + ".temp");
					option.put("out", item.getTempName());
				}

				// 按文件类型设置图标
				item.setIcon(IconUtil.getIcon(XDMUtil.findCategory(item.getFilename())));
				if (item.isCdnChanging) {
					// Clearing the flag ends the switch started by checkSpeed; stopAndStart only
					// acts while it is true.
					item.isCdnChanging = false;
				}
				JSONArray urls = new JSONArray();
				urls.add(downUrl);
				// checkSpeed measures its start-up grace period from this time.
				item.startTime = System.currentTimeMillis();
				addUrl(urls, option);

				setChanged();
				notifyObservers(item);
			} catch (Exception e) {
				e.printStackTrace();
				// State 30 is the same state parseData gives an aria "error" status.
				item.setStatus(IXDMConstants.ERROR);
				item.setState(30);
			}
		} else {
			setChanged();
			notifyObservers(item);
			// 如果符合下一个条件，开启下一个
			if (DownUtil.isVip()) {
				MainWindow.mainWindow.next();
			}
		}
	}

	/**
	 * FTP断点续传
	 * 
	 * @param item
	 */
	public void ftpResume(DownloadListItem item) {
		// The credentials that addUrl's FTP branch saved on the item are sent again with
		// changeOption before resume; an item without a user sends an empty option.
		item.setState(10);
		item.setStatus(I18n.getMessage("connecting"));
		JSONObject option = new JSONObject();
		// add ftp options
		if (item.getFtpUser() != null && !"".equals(item.getFtpUser())) {
			option.put("ftp-user", item.getFtpUser());
			option.put("ftp-passwd", item.getFtpPassword());
		}
		changeOption(item.gid, option);
		resume(item.gid);
	}

	/**
	 * 下载app应用(忽略分大小)，此时下载地址需要添加Key请求头
	 * 
	 * @param info
	 * @param key
	 */
	public void downAppFile(ItemInfo info, String key) {
		JSONObject option = new JSONObject();
		option.put("gid", info.getGid());
		option.put("dir", info.getDir());
		option.put("out", info.getName());
		// 拆成1块
		option.put("split", 1);
		// 每个服务器只用一个连接
		option.put("max-connection-per-server", 1);

		// Sent as a single request header of the form "key:<key>".
		option.put("header", "key:" + key);

		JSONArray urls = new JSONArray();
		urls.add(info.getUrl());
		addUrl(urls, option);
	}

	private void addUrl(DownloadListItem item) throws JSONException {
		// State 10 and "connecting" hold until updateStatus replaces them with the state parsed
		// from aria.
		item.setState(10);
		item.setStatus(I18n.getMessage("connecting"));
		String itemUrl = item.getItemurl();
		JSONObject option = new JSONObject();
		option.put("gid", item.gid);
		option.put("dir", item.getSaveto());
		// 自定义下载线程
		option.put("split", MainWindow.config.maxConn);
		// FTP连接
		if ("ftp".equals(item.linkType)) {
			try {
				// 修改地址
				Map<String, Object> result = AriaUtil.ftpAnalysis(itemUrl);
				itemUrl = (String) result.get("ftp");
				// 用户名和密码，如果有
				if (result.containsKey("user")) {
					// The user entry is a two-element array, index 0 the user name and index 1 the
					// password; out is set only when credentials were found.
					String[] user = (String[]) result.get("user");
					option.put("ftp-user", user[0]);
					item.setFtpUser(user[0]);
					option.put("ftp-passwd", user[1]);
					item.setFtpPassword(user[1]);
					// 自定义文件名
					option.put("out", result.get("fileName"));
				}
			} catch (MalformedURLException e) {
				// If the address cannot be parsed, the original URL is submitted unchanged and
				// without credentials.
				e.printStackTrace();
			}
		}
		JSONArray urls = new JSONArray();
		urls.add(itemUrl);
		addUrl(urls, option);
		setChanged();
		notifyObservers(item);
	}

	private void downloadTorrent(DownloadListItem item) throws JSONException {
		JSONObject option = new JSONObject();
		List<TorrentSingleFile> files = item.torrentItem.getFiles();
		String torrent = "";
		// Selected ids are joined with commas, e.g. ids 1 and 3 of four files give "1,3"; fileIds
		// is only used to count them.
		JSONArray fileIds = new JSONArray();
		String ids = "";
		if (files != null) {
			for (int i = 0; i < files.size(); i++) {
				TorrentSingleFile file = files.get(i);
				if (file.selected) {
					fileIds.add(file.id);
					if ("".equals(ids)) {
						ids += file.id;
					} else {
						ids += "," + file.id;
					}
				}
			}
			// select-file is sent only for a partial selection; with none or all selected it is
			// omitted and aria fetches every file.
			if (fileIds.size() > 0 && fileIds.size() < files.size()) {
				option.put("select-file", ids);
			}
		}
		option.put("gid", item.gid);
		option.put("dir", item.getSaveto());
		try {
			// If reading the torrent throws IOException, the item keeps its previous state and
			// observers are not notified.
			torrent = item.torrentItem.getBase64();
			downloadTorrent(torrent, option);
			item.setState(10);
			item.setStatus(I18n.getMessage("connecting"));
			setChanged();
			notifyObservers(item);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDownloadStart(String gid) {

	}

	@Override
	public void onDownloadPause(String gid) {
		DownloadListItem item = MainWindow.list.getItemByGid(gid);
		if (item != null) {
			item.setStatus(I18n.getMessage("Stopped"));
			item.setState(40);
			MainWindow.list.downloadStateChanged();
			setChanged();
			notifyObservers(item);
		}

		// Paused items flagged to wait stay in lineList; other paused items leave the active
		// queue.
		if (MainWindow.lineList.contains(item) && !item.isToWait()) {
			MainWindow.lineList.remove(item);
		}
		// 如果符合下一个条件，开启下一个
		if (DownUtil.isVip()) {
			MainWindow.mainWindow.next();
		}
	}

	@Override
	public void onComplete(String gid) {
		DownloadListItem item = MainWindow.list.getItemByGid(gid);
		if (item != null) {
			item.setStatus(I18n.getMessage("Completed"));
			// State 50 must be set before renameItem, which only renames when the state is 50.
			item.setState(50);
			item.setProgress("100%");
			item.setTimeleft("");
			item.setTransferrate("");
			MainWindow.list.downloadStateChanged();
			renameItem(item);
			setChanged();
			notifyObservers(item);
			// 下载完成通知
			MainWindow.mainWindow.showCompleteDialog(item);
			if (MainWindow.lineList.contains(item)) {
				MainWindow.lineList.remove(item);
			}
		}
		if (DownUtil.isVip()) {
			MainWindow.mainWindow.next();
		}
	}

	@Override
	public void updateStatus(org.zendezo.aria.ItemInfo info) {
		// parseData runs before the list lookup, so the state checks at the end also apply to gids
		// that are not in the list.
		DownloadInfo downloadInfo = parseData(info);
		DownloadListItem item = MainWindow.list.getItemByGid(info.getGid());
		if (item != null) {
			item.updateInfo(downloadInfo);

			setChanged();
			notifyObservers(item);

			checkSpeed(item, info);

			// When a magnet or torrent item completes, the main window starts the follow-up
			// download; the boolean tells the magnet case from the torrent-file case.
			if (downloadInfo.state == 50) {
				if ("magnet".equals(item.linkType)) {
					// 通知开启纯种子下载
					MainWindow.mainWindow.startTorrent(item, true);
				} else if (item.isTorrent()) {
					// 通知开启种子里的文件下载
					MainWindow.mainWindow.startTorrent(item, false);
				}
			}
		} else {
			// 有可能是任务栏，或文件分享中的gid
			ItemInfo itemInfo = TaskManager.getItemById(info.getGid());
			if (itemInfo != null) {
				// TaskManager items use their own status constants; waiting counts as active, and
				// only active updates progress and speed.
				switch (info.getStatus()) {
				case "active":
					itemInfo.setStatus(ItemInfo.ACTIVE);
					itemInfo.setCompletedLength(info.getCompletedLength());
					itemInfo.setSpeed(info.getDownloadSpeed());
					break;
				case "paused":
					itemInfo.setStatus(ItemInfo.STOPED);
					break;
				case "waiting":
					itemInfo.setStatus(ItemInfo.ACTIVE);
					break;
				case "complete":
					itemInfo.setStatus(ItemInfo.COMPLETE);
					break;
				case "error":
					itemInfo.setStatus(ItemInfo.ERROR);
					itemInfo.setErrorCode(info.getErrorCode());
					itemInfo.setErrorMassage(info.getErrorMessage());
					break;
				}
			} else {
				// 既不是下载列表，也不是文件分享，直接删除
				remove(info.getGid());
			}
		}
		// 从激活队列中删除
		if (downloadInfo.state == 50
				|| downloadInfo.state == 30
				|| downloadInfo.state == 40
				|| downloadInfo.state == 5) {
			// Complete, error, paused and unknown states (50, 30, 40, 5 from parseData) release
			// the item's slot in lineList.
			if (MainWindow.lineList.contains(item)) {
				MainWindow.lineList.remove(item);
			}
			// 如果符合下一个条件，开启下一个
			if (DownUtil.isVip()) {
				MainWindow.mainWindow.next();
			}
		}
		// 等待中的任务加入队列
		if (item != null && item.getState() == 80) {
			// Waiting items (state 80) are added once; the contains check stops repeated polls
			// from adding duplicates.
			if (!MainWindow.lineList.contains(item)) {
				MainWindow.lineList.add(item);
			}
		}
	}



	// 解析ItemInfo，重新制作下载任务对象
	private DownloadInfo parseData(org.zendezo.aria.ItemInfo item) {
		// The states assigned below (20 active, 40 paused, 80 waiting, 50 complete, 30 error, 5
		// anything else) are the values the rest of this class tests.
		DownloadInfo info = new DownloadInfo();
		info.gid = item.getGid();
		String status = item.getStatus();

		info.downloaded = item.getCompletedLength();
		long totalLength = item.getTotalLength();
		long downloadSpeed = item.getDownloadSpeed();
		if(totalLength == 0){
			// 总长度未知时，取第一个文件的长度
			totalLength = item.getFiles().get(0).getLength();
		}
		// The fallback reads the first file entry, so it relies on aria reporting at least one
		// file.
		info.length = XDMUtil.getFormattedLength(totalLength);
		// 下载速度
		info.speed = XDMUtil.getFormattedLength(downloadSpeed) + "/sec";
		//  剩余时间
		info.eta = XDMUtil.getETA((totalLength - info.downloaded), downloadSpeed);
		//  进度
		info.prg = ((float) info.downloaded / totalLength) * 100;
		// 用于判断是不是磁力
		if(totalLength == 0){
			// Without this reset, 0/0 in float arithmetic would leave prg as NaN.
			info.prg = 0;
		}
		if (item.getInfoHash() != null && !"".equals(item.getInfoHash())) {
			info.infoHash = item.getInfoHash();
		}
		// For example 512 of 2048 bytes gives prg 25.0 and progress "25.000".
		info.progress = String.format("%.3f", info.prg);
		//  线程数
		info.connections = item.getConnections();
		// 文件路径
		info.tempdir = item.getDir();
		// 错误信息
		if (item.getErrorMessage() != null && !"".equals(item.getErrorMessage())) {
			info.msg = item.getErrorMessage();
		}
		// 种子的事情
		if (item.getBittorrent() != null) {
			TorrentInfo bittorrent = item.getBittorrent();
			if (bittorrent.getInfo() != null) {
				info.finalName = (String) bittorrent.getInfo().get("name");
			}
		}
		// finalName为空时从文件信息中取
		if (info.finalName == null) {
			// 不是所有url都有文件名称的，先尝试从文件信息中取
			List<FilesInfo> files = item.getFiles();
			// url如果没有文件名，但是有重定向，files列表就可能有多个，取最后那个
			FilesInfo file = files.get(files.size() - 1);
			String path = file.getPath();
			// Keeps the text after the last "/", e.g. /dl/sub/a.iso gives a.iso; a path with no
			// "/" is kept whole.
			String name = path.substring(path.lastIndexOf("/") + 1, path.length());
			info.finalName = name;
		}

		switch (status) {
		case "active":
			info.status = I18n.getMessage("downloading");
			info.state = 20;
			break;
		case "paused":
			info.status = I18n.getMessage("Stopped");
			info.state = 40;
			break;
		case "waiting":
			info.status = I18n.getMessage("Queue");
			info.state = 80;
			break;
		case "complete":
			info.status = I18n.getMessage("Completed");
			info.state = 50;
			break;
		case "error":
			// TODO 一些错误状态有待扩充
			info.status = parseError(item.getErrorCode());
			// For code 5 parseError returns an empty status.
			info.state = 30;
			info.msg = item.getErrorMessage();
			info.errorCode = item.getErrorCode() + "";
			System.out.println("错误日志：" + item.getErrorCode() + " : " + item.getErrorMessage());
			break;
		default:
			info.status = I18n.getMessage("Unknown");
			info.state = 5;
			break;
		}
		return info;
	}

	// 返回对应请求头
	private String getReferer(DownloadListItem item) {
		// Defaults to the item's page URL; only download URLs containing downfile and md5= are
		// rewritten to a page URL built from path segments.
		String refererUrl = item.getItemurl();
		String url = item.getDownUrl();
		if(url.contains("/downfile/") && url.contains("md5=")) {
			// Splitting on "/" gives the scheme, an empty piece, the host and then the path, so
			// for .../downfile/A/B?md5=x index 4 is A and index 5 is B?md5=x, and both go to
			// fixUseridFileid.
			String[] fixs = url.trim().split("/");
			String fixStr = fixs.length > 5 ? DownUtil.fixUseridFileid(fixs[4],fixs[5]) : fixs[4];
			refererUrl = "http://page2.fileshare.example/fs/" + fixStr + "/";
		}

		// This test matches every URL the first one does, so when both match, the result is built
		// from the item URL's segments rather than the download URL's.
		if(url.contains("downfile") && url.contains("md5=") ) {
			String[] fixs = item.getItemurl().trim().split("/");
			String fixStr = "";
			if (fixs.length > 5){
				fixStr = DownUtil.fixUseridFileid(fixs[4],fixs[5]);
			}else{
				fixStr = fixs[4];
			}
			refererUrl = "http://page2.fileshare.example/fs/" + fixStr + "/";
		}
		return refererUrl;
	}


	/**
	 * 将直接下载地址形式的下载项地址转换为页面地址
	 * @param item
	 */
	public static void checkItem(DownloadListItem item) {
		String url = item.getItemurl();
		if(url == null){
			// 部分下载项地址为空
			return;
		}
		// Applies the same rewrite as getReferer to the item URL itself; a URL that matches
		// neither test is kept because reUrl stays empty.
		String reUrl = "";
		if(url.contains("/downfile/") && url.contains("md5=")) {
			String[] fixs = url.trim().split("/");
			String fixStr = fixs.length > 5 ? DownUtil.fixUseridFileid(fixs[4],fixs[5]) : fixs[4];
			reUrl = "http://page2.fileshare.example/fs/" + fixStr + "/";
		}
		if(url.contains("downfile") && url.contains("md5=") ) {
			String[] fixs = item.getItemurl().trim().split("/");
			String fixStr = "";
			if (fixs.length > 5){
				fixStr = DownUtil.fixUseridFileid(fixs[4],fixs[5]);
			}else{
				fixStr = fixs[4];
			}
			reUrl = "http://page2.fileshare.example/fs/" + fixStr + "/";
		}
		if(!reUrl.equals("")){
			item.setItemurl(reUrl);
		}
	}


	private void renameItem(DownloadListItem item) {
		// Only a finished item with a temp name is renamed; a missing temp file is skipped, and a
		// failed rename only changes the status text.
		if (item.getState() == 50 && item.getTempName() != null
				&& !"".equals(item.getTempName())) {
			File tempFile = new File(item.getSaveto(), item.getTempName());
			File file = new File(item.getSaveto(), item.getFilename());
			if (tempFile.exists()) {
				if (!tempFile.renameTo(file)) {
					item.setStatus("文件移动失败");
				}
			}
		}
	}

	// 根据下载速度判断是否需要切换cdn
	private void checkSpeed(DownloadListItem item, org.zendezo.aria.ItemInfo info) {
		long nowTime = System.currentTimeMillis();
		// 启动一段时间后才开始测速
		if ((nowTime - item.startTime) < XDMConfig.START_TO_TEST_SPEED) {
			return;
		}
		if (!"yf".equals(item.linkType) || !item.isHaveAvalidCdn() || item.isUsingForce()) {
			// 不做以下操作
			return;
		}
		// 切换次数超过上限则不再切换
		if (item.changeCounter > XDMConfig.RETRY_COUNT) {
			return;
		}
		// 如果速度达到标准，去掉慢速标志，跳出
		if (info.getDownloadSpeed() > XDMConfig.CHANGE_CDN_SPEED) {
			item.setLowSpeedStartTime(0);
			return;
		}
		// 如果没有“cdn变更中”和“慢速起始时间”这两个标志，设置开始时间并返回
		if (!item.isCdnChanging && item.getLowSpeedStartTime() == 0) {
			// The first slow sample only starts the low-speed clock, so a switch needs a later
			// sample.
			item.setLowSpeedStartTime(System.currentTimeMillis());
			return;
		}
		// 如果任务状态不是下载中，不处理
		if (item.getState() != 20) {
			return;
		}
		// 慢速持续时间
		long lowSpeedTime = nowTime - item.getLowSpeedStartTime();
		// 上次取cdn过去多久了
		long changeCdnTime = (nowTime - item.getChangeCdnTime());

		// 慢速持续足够久且距上次切换足够久时，检测新的cdn
		if (lowSpeedTime > XDMConfig.LOWSPEED_DURATION && changeCdnTime > XDMConfig.CHANGE_CDN_GAPTIME) {
			// changeCounter is checked before it is incremented, so with RETRY_COUNT 3 up to four
			// switches happen (counter 0 to 3).
			item.setChangeCdnTime(nowTime);
			item.isCdnChanging = true;
			item.getUsedCdns().add(DownUtil.getCdnHost(item.getDownUrl()));
			item.changeCounter++;
			// The detector receives this manager, the item and the bytes completed so far;
			// isCdnChanging stays true until addYfUrl clears it.
			new AriaCdnDetect(this, item, info.getCompletedLength()).start();
		}

	}

	void stopAndStart(DownloadListItem item, String downurl) {
		// 只有下载中的任务才能切换cdn
		if (item.getState() == 20 && item.isCdnChanging) {
			System.out.println("cdn切换，原cdn：" + item.getFilename() + " " + item.getDownUrl() + "切换到 ：" + downurl);
			item.setCdn(DownUtil.getCdnHost(downurl));
			if (!downurl.contains("&vr=")) {
				// Appends the client version once; a URL that already carries &vr= is left as it
				// is.
				downurl = downurl + "&vr=" + MainWindow.version;
			}
			item.setDownUrl(downurl);
			System.out.println("cdn切换后，新cdn ：" + item.getFilename() + " "+ item.getCdn());
			// 原gid基本失效了，先删除，再重新添加。
			remove(item.gid);
			// Both the fresh gid and state 10 are needed, because addYfUrl submits only in state
			// 10 and registers under item.gid.
			item.gid = MainWindow.mainWindow.getGid();
			item.setState(10);
			addYfUrl(item);

		}
	}

	// 解析errors
	private String parseError(int errorCode) {
		// Turns an aria error code into a message with the code appended, e.g. 3 gives "资源未找到:3"
		// and an unlisted code gives "未知错误:<code>"; code 5 alone yields an empty string.
		String error = "未知错误";
		switch (errorCode) {
			case 2:
				error = "链接超时";
				break;
			case 3:
			case 4:
				error = "资源未找到";
				break;
			case 5:
				// 改变速度，不需要提示
				return "";
			case 6:
				error = "网络异常，请稍后重试";
				break;
			case 8:
				error = "不支持续传";
				break;
			case 9:
				error = "空间不足，请检查文件保存路径";
				break;
			case 10:
				error = "文件被改动，请重新下载";
				break;
			case 12:
				error = "种子文件已在下载中";
				break;
			case 15:
			case 16:
			case 17:
			case 18:
				error = "I/O异常，无法创建文件";
				break;
			case 22:
			case 29:
				error = "服务器繁忙，稍后重试";
				break;
			case 25:
			case 26:
				error = "种子异常，无法解析";
				break;
			case 27:
				error = "链接已损坏";
				break;
			default:
				error = "未知错误";
		}
		return error + ":" + errorCode;
	}
}
