package org.zendezo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 digests as lowercase hex strings.
 */
public class MD5Util {

	/**
	 * MD5 of the string's UTF-8 bytes, e.g. "" gives "d41d8cd98f00b204e9800998ecf8427e".
	 */
	public static String getMD5String(String s) {
		return DigestUtils.md5Hex(s.getBytes(StandardCharsets.UTF_8));
	}

	public static String getFileMD5String(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return DigestUtils.md5Hex(in);
		} finally {
			in.close();
		}
	}
}
