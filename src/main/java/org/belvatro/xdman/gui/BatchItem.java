/*
 * One pending download: source URL or torrent, folder, file name, login, cookies and routing
 * flags.
 */
package org.belvatro.xdman.gui;

import org.belvatro.xdman.entities.TorrentItem;

public class BatchItem {
    String url;
    String dir;
    String fileName;
    String user;
    String pass;
    String cookies;
    boolean selected;
    TorrentItem torrentItem;
    boolean isAria;
    String type;
}
