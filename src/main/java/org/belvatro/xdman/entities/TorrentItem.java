package org.belvatro.xdman.entities;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * A torrent chosen for download: the .torrent file's path, its name and total length, and its
 * files with their selection. Serializable, as it travels inside the saved download list.
 */
public class TorrentItem implements Serializable {

	private String path;
	private String name;
	private long length;
	private List<TorrentSingleFile> files;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public List<TorrentSingleFile> getFiles() {
		return files;
	}

	public void setFiles(List<TorrentSingleFile> files) {
		this.files = files;
	}

	/**
	 * The files whose selected flag is set, in torrent order.
	 */
	public List<TorrentSingleFile> getSelected() {
		List<TorrentSingleFile> selected = new ArrayList<TorrentSingleFile>();
		if (files != null) {
			for (TorrentSingleFile file : files) {
				if (file.selected) {
					selected.add(file);
				}
			}
		}
		return selected;
	}

	/**
	 * The bytes of the .torrent file at path, Base64 encoded (as aria2's addTorrent takes them).
	 */
	public String getBase64() throws IOException {
		return Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(path)));
	}
}
