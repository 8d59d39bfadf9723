package org.zendezo.aria;

import java.util.Map;

/**
 * The "bittorrent" part of a download in aria2's replies. info holds the torrent's
 * name under the key "name" (absent while a magnet's metadata is still being fetched).
 */
public class TorrentInfo {
    private Map<String, Object> info;

    public Map<String, Object> getInfo() {
        return info;
    }

    public void setInfo(Map<String, Object> info) {
        this.info = info;
    }
}
