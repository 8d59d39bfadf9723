package org.belvatro.xdman.util.language;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.belvatro.xdman.util.down.DownUtil;

public class LanguageLib {

	/**
	 * The messages of a language, read from the <name>.properties file beside this class (UTF-8).
	 * An unknown name gives empty Properties.
	 */
	public Properties initLan(String name) {
		Properties p = new Properties();
		InputStream in = LanguageLib.class.getResourceAsStream(name + ".properties");
		if (in == null) {
			return p;
		}
		try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			p.load(reader);
		} catch (IOException e) {
			if (DownUtil.isdebug) {
				e.printStackTrace();
			}
		}
		return p;
	}
}
