/*
 * Serializable holder for one file within a torrent, with public fields and no behaviour.
 */
package org.belvatro.xdman.entities;

import java.io.Serializable;

public class TorrentSingleFile implements Serializable{

	public int id;
	
	public String fileName;
	public String size;
	public long length;
	public boolean selected;
}
