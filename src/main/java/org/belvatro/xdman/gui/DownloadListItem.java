/*
 * One download row, saved with the list: display strings, link type, a state code and per-item CDN
 * bookkeeping. mgr is transient, so a loaded row has no ConnectionManager until start or resume
 * makes one. updateInfo copies an aria2 snapshot into the display fields; updateWaiting counts
 * down a server-imposed wait once a second and resolves the link again when it reaches zero.
 */
package org.belvatro.xdman.gui;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Icon;

import org.belvatro.xdman.core.common.ConnectionManager;
import org.belvatro.xdman.core.common.DownloadInfo;
import org.belvatro.xdman.entities.TorrentItem;
import org.belvatro.xdman.util.I18n;

/**
 * 下载列表中的一行，随列表一起保存
 */
public class DownloadListItem implements Serializable {

	/**
	 * Fixed so a saved downloads.dat still reads after compatible changes to the class.
	 */
	private static final long serialVersionUID = 2487390455374906157L;

	/**
	 * 16 hex digits from MainWindow.getGid, unique within the list; the aria2 manager addresses
	 * the row by it.
	 */
	public String gid;
	/** url, ftp, magnet, torrent, yf */
	public String linkType;
	public long startTime;
	public int changeCounter;
	public boolean isCdnChanging;
	public TorrentItem torrentItem;
	public transient ConnectionManager mgr;
	/**
	 * Set when download queues the row; next clears it when starting the row.
	 */
	public boolean q;
	/**
	 * The shown code sets it together with status texts: 10 connecting or link resolved, 20
	 * downloading, 30 failed, 40 stopped, 50 completed.
	 */
	public int state;
	public String status;
	public Icon icon;
	public String filename, size, progress, timeleft, source, transferrate, itemurl, saveto, lasttry, dateadded;

	private String downUrl;
	private String tempName;
	private String ftpUser, ftpPassword;
	private String forcedCacheCdn = "";
	/**
	 * Shared by reference with the row's ConnectionManager, so hosts it adds are saved with the
	 * row.
	 */
	private Set<String> usedCdns = new HashSet<String>();
	private String cdn;
	private boolean haveAvalidCdn = true;
	private long lowSpeedStartTime;
	private long changeCdnTime;
	/**
	 * Set by restart; while true, startItem and resolveYf keep the current file name so the
	 * partial file is continued.
	 */
	boolean retryTag;
	/** 服务器要求的剩余等待秒数 */
	int waitSeconds;

	public String getDownUrl() {
		return downUrl;
	}

	public void setDownUrl(String downUrl) {
		this.downUrl = downUrl;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getItemurl() {
		return itemurl;
	}

	public void setItemurl(String itemurl) {
		this.itemurl = itemurl;
	}

	public String getSaveto() {
		return saveto;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTempName() {
		return tempName;
	}

	public void setTempName(String tempName) {
		this.tempName = tempName;
	}

	public String getFtpUser() {
		return ftpUser;
	}

	public void setFtpUser(String ftpUser) {
		this.ftpUser = ftpUser;
	}

	public String getFtpPassword() {
		return ftpPassword;
	}

	public void setFtpPassword(String ftpPassword) {
		this.ftpPassword = ftpPassword;
	}

	public String getForcedCacheCdn() {
		return forcedCacheCdn;
	}

	public void setForcedCacheCdn(String forcedCacheCdn) {
		this.forcedCacheCdn = forcedCacheCdn;
	}

	public Set<String> getUsedCdns() {
		return usedCdns;
	}

	public String getCdn() {
		return cdn;
	}

	public void setCdn(String cdn) {
		this.cdn = cdn;
	}

	public boolean isHaveAvalidCdn() {
		return haveAvalidCdn;
	}

	public void setHaveAvalidCdn(boolean haveAvalidCdn) {
		this.haveAvalidCdn = haveAvalidCdn;
	}

	public long getLowSpeedStartTime() {
		return lowSpeedStartTime;
	}

	public void setLowSpeedStartTime(long lowSpeedStartTime) {
		this.lowSpeedStartTime = lowSpeedStartTime;
	}

	public long getChangeCdnTime() {
		return changeCdnTime;
	}

	public void setChangeCdnTime(long changeCdnTime) {
		this.changeCdnTime = changeCdnTime;
	}

	public void setProgress(String progress) {
		this.progress = progress;
	}

	public void setTimeleft(String timeleft) {
		this.timeleft = timeleft;
	}

	public void setTransferrate(String transferrate) {
		this.transferrate = transferrate;
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
	}

	public boolean isRetryTag() {
		return retryTag;
	}

	/** 在队列中等待重新开始 */
	public boolean isToWait() {
		return q;
	}

	/** 当前下载地址就是强制缓存的cdn */
	public boolean isUsingForce() {
		// True only when forcedCacheCdn is non-empty and equal to downUrl.
		return forcedCacheCdn != null && !"".equals(forcedCacheCdn) && forcedCacheCdn.equals(downUrl);
	}

	/** 下载的是种子文件本身，而不是种子任务 */
	public boolean isTorrent() {
		// A row of link type torrent returns false even when its name ends in .torrent.
		return !"torrent".equals(linkType) && filename != null && filename.toLowerCase().endsWith(".torrent");
	}

	/**
	 * A failed row keeps its message in lasttry; progress gains a "%" for display.
	 */
	public void updateInfo(DownloadInfo info) {
		state = info.state;
		status = info.status;
		progress = info.progress + "%";
		transferrate = info.speed;
		timeleft = info.eta;
		size = info.length;
		if (info.msg != null && state == 30) {
			lasttry = info.msg;
		}
		// a failed link has no path in aria2: the row keeps its name
		if (info.finalName != null && !"".equals(info.finalName) && (tempName == null || "".equals(tempName))) {
			filename = info.finalName;
		}
	}

	/** 每秒调用一次，显示剩余等待时间，到时后重新解析下载地址 */
	public void updateWaiting() {
		// With waitSeconds 3, three calls show "Waiting 2s", "1s" and "0s", and the third also
		// stops the timer and resolves the link.
		if (waitSeconds > 0) {
			waitSeconds--;
			status = I18n.getMessage("Waiting") + " " + waitSeconds + "s";
			MainWindow.mainWindow.refresh(this);
		}
		// The timer is stopped before resolving, so it does not tick again meanwhile; a count
		// already at zero or below resolves on the first tick.
		if (waitSeconds <= 0) {
			MainWindow.stopSchedule(this);
			MainWindow.mainWindow.resolveYf(this);
		}
	}
}
