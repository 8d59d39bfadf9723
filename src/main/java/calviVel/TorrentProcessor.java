package calviVel;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import com.dampcake.bencode.Bencode;
import com.dampcake.bencode.Type;

/**
 * Reads .torrent files. Strings of the decoded torrent are kept as raw ByteBuffers (info/pieces
 * is binary); names and paths are read from them as UTF-8.
 */
public class TorrentProcessor {

	/**
	 * Decodes the bencoded dictionary of the file. Dictionary keys are Strings, string values
	 * ByteBuffers, integers Longs, lists Lists and dictionaries Maps. A file that cannot be read
	 * throws UncheckedIOException; one that is not bencoded throws BencodeException.
	 */
	public Map parseTorrent(File file) {
		try {
			return new Bencode(true).decode(Files.readAllBytes(file.toPath()), Type.DICTIONARY);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The name, files and lengths of a torrent decoded by parseTorrent. A single-file torrent
	 * has one entry named as the torrent; a multi-file torrent one entry per file, named by its
	 * path joined with '/'.
	 */
	public TorrentFile getTorrentFile(Map torrent) {
		TorrentFile torrentFile = new TorrentFile();
		Map info = (Map) torrent.get("info");
		torrentFile.saveAs = toString(info.get("name"));
		List files = (List) info.get("files");
		if (files == null) {
			long length = ((Number) info.get("length")).longValue();
			torrentFile.name.add(torrentFile.saveAs);
			torrentFile.length.add(length);
			torrentFile.total_length = length;
		} else {
			for (Object o : files) {
				Map file = (Map) o;
				StringBuilder path = new StringBuilder();
				for (Object part : (List) file.get("path")) {
					if (path.length() > 0) {
						path.append('/');
					}
					path.append(toString(part));
				}
				long length = ((Number) file.get("length")).longValue();
				torrentFile.name.add(path.toString());
				torrentFile.length.add(length);
				torrentFile.total_length += length;
			}
		}
		return torrentFile;
	}

	private static String toString(Object value) {
		ByteBuffer buffer = ((ByteBuffer) value).duplicate();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
