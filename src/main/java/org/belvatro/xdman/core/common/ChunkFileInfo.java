/*
 * Serializable record of a chunk's file name, start offset and length that also serves as its own
 * comparator, ordering chunks by start offset ascending.
 */
package org.belvatro.xdman.core.common;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Comparator;

class ChunkFileInfo implements Comparator<ChunkFileInfo>, Serializable {
	private static final long serialVersionUID = -4766221633164988384L;
	String file;
	long start;
	long len;

	ChunkFileInfo() {
	}

	ChunkFileInfo(String f, long s, long l) {
		file = f;
		start = s;
		len = l;
	}

	@Override
	public int compare(ChunkFileInfo o1, ChunkFileInfo o2) {
		// Only start is compared, so chunks with equal starts compare equal whatever their file or
		// length.
		if (o1.start == o2.start) {
			return 0;
		}
		if (o1.start > o2.start) {
			return 1;
		} else {
			return -1;
		}
	}

	public static void main(String[] args) throws URISyntaxException {
		URI uri = new URI(
				"http://dl16.files.example/downfile/testuser/60482fc0/33e4a183?md5=b79172cc9737fe0ff2cb938cd945ba13&cs=CS_TOKEN_PLACEHOLDER");
		System.out.println(uri.getHost());
	}
}
