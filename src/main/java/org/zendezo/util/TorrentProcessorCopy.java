package org.zendezo.util;

import calviVel.TorrentProcessor;

/**
 * The torrent reader the dialogs use: parseTorrent then getTorrentFile, as in TorrentProcessor.
 */
public class TorrentProcessorCopy extends TorrentProcessor {
}
