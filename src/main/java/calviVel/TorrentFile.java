package calviVel;

import java.util.ArrayList;

/**
 * What a .torrent file describes, as TorrentProcessor reads it.
 */
public class TorrentFile {

	/**
	 * The torrent's name: the single file's name, or the folder of a multi-file torrent.
	 */
	public String saveAs;

	/**
	 * One entry per file: its name, or for a multi-file torrent its path inside the folder
	 * joined with '/', e.g. "sub/a.txt".
	 */
	public ArrayList name = new ArrayList();

	/**
	 * One Long per file, in the order of name.
	 */
	public ArrayList length = new ArrayList();

	/**
	 * The sum of the file lengths.
	 */
	public long total_length;
}
