package org.zendezo.aria;

import java.util.List;

/**
 * One download as aria2's tellStatus/tellActive/tellWaiting/tellStopped report it. Field
 * names match aria2's keys; JSONObject.toBean fills it (AriaUtil.parseData). status is one of
 * active, waiting, paused, error, complete, removed; lengths in bytes, speeds in bytes/s.
 */
public class ItemInfo {
    private String gid;
    private String status;
    private long totalLength;
    private long completedLength;
    private long uploadLength;
    private long downloadSpeed;
    private long uploadSpeed;
    private int connections;
    private String dir;
    private List<FilesInfo> files;
    private TorrentInfo bittorrent;
    private int errorCode;
    private String errorMessage;
    private String infoHash;

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getTotalLength() {
        return totalLength;
    }

    public void setTotalLength(long totalLength) {
        this.totalLength = totalLength;
    }

    public long getCompletedLength() {
        return completedLength;
    }

    public void setCompletedLength(long completedLength) {
        this.completedLength = completedLength;
    }

    public long getUploadLength() {
        return uploadLength;
    }

    public void setUploadLength(long uploadLength) {
        this.uploadLength = uploadLength;
    }

    public long getDownloadSpeed() {
        return downloadSpeed;
    }

    public void setDownloadSpeed(long downloadSpeed) {
        this.downloadSpeed = downloadSpeed;
    }

    public long getUploadSpeed() {
        return uploadSpeed;
    }

    public void setUploadSpeed(long uploadSpeed) {
        this.uploadSpeed = uploadSpeed;
    }

    public int getConnections() {
        return connections;
    }

    public void setConnections(int connections) {
        this.connections = connections;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public List<FilesInfo> getFiles() {
        return files;
    }

    public void setFiles(List<FilesInfo> files) {
        this.files = files;
    }

    public TorrentInfo getBittorrent() {
        return bittorrent;
    }

    public void setBittorrent(TorrentInfo bittorrent) {
        this.bittorrent = bittorrent;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getInfoHash() {
        return infoHash;
    }

    public void setInfoHash(String infoHash) {
        this.infoHash = infoHash;
    }
}
