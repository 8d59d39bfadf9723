/*
 * Hashes a string with commons-codec DigestUtils.md5Hex, giving 32 hex characters.
 */
package org.belvatro.xdman.util.down;

import org.apache.commons.codec.digest.DigestUtils;

public class MD5 {
	/** 小写十六进制的MD5(UTF-8) */
	public static String crypt(String str) {
		return DigestUtils.md5Hex(str);
	}
}
