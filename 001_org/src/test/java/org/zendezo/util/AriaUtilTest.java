package org.zendezo.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** The FTP links handed to aria2. */
public class AriaUtilTest {

	@Test
	public void ftpLinkWithOnlyAUserGivesUserAndPassword() throws Exception {
		String[] user = (String[]) AriaUtil.ftpAnalysis("ftp://user@127.0.0.1/a.bin").get("user");
		assertArrayEquals(new String[] { "user", "user" }, user);
	}
}
