package org.zendezo.aria;

import java.util.List;
import java.util.Map;

/**
 * The "bittorrent" part of a download in aria2's replies. info holds the torrent's
 * name under the key "name" (absent while a magnet's metadata is still being fetched).
 */
public class TorrentInfo {
    private List<List<String>> announceList;
    private String comment;
    private long creationDate;
    private String mode;
    private Map<String, Object> info;

    public List<List<String>> getAnnounceList() {
        return announceList;
    }

    public void setAnnounceList(List<List<String>> announceList) {
        this.announceList = announceList;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public Map<String, Object> getInfo() {
        return info;
    }

    public void setInfo(Map<String, Object> info) {
        this.info = info;
    }
}
