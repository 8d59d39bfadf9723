/*
 * A snapshot of one download's progress and status, which DownloadListItem.updateInfo copies into
 * a row.
 */
package org.belvatro.xdman.core.common;

/**
 * 一个下载任务某一时刻的状态
 */
public class DownloadInfo {
	public String gid;
	/** 已下载字节数 */
	public long downloaded;
	public String length;
	public String speed;
	public String eta;
	public float prg;
	public String infoHash;
	public String progress;
	public int connections;
	public String tempdir;
	public String msg;
	public String finalName;
	public String status;
	public int state;
	public String errorCode;
}
