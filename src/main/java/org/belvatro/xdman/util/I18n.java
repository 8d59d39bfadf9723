/*
 * Looks up translated text per locale, caching one Properties table per locale name in a static
 * map that is filled lazily on first use. getMessage picks the configured language or falls back
 * to zh_CN, loads that locale's table through LanguageLib if it is absent, and returns the key
 * itself when no translation exists. A second loader reads language/<name>.properties files
 * instead, and only that path fills the default-locale table that languageExists consults.
 */
package org.belvatro.xdman.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.belvatro.xdman.gui.MainWindow;
import org.belvatro.xdman.util.down.DownUtil;
import org.belvatro.xdman.util.language.LanguageLib;

public class I18n {
	private static I18n classInstance = new I18n();
	/**
	 * Maps a locale name to its Properties table; once a name is present, both loaders return
	 * early and never reload it.
	 */
	private static Map messagesMap = new HashMap();
	private static Properties localeNames = new Properties();
	private static String defaultName = "zh_CN";
	private static String baseDir = "language/";

	public static I18n getInstance() {
		return classInstance;
	}

	private static void loadLocales() {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(baseDir + defaultName + ".properties");
			localeNames.load(fis);
		} catch (IOException e) {
			if (DownUtil.isdebug) {
				e.printStackTrace();
			}
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception ignored) {
				}
			}
		}
		messagesMap.put(defaultName, localeNames);
	}

	static void loadFromJava(String localeName) {
		if ((localeName == null) || (localeName.trim().equals("")) || (contains(localeName))) {
			return;
		}
		// Makes sure the default locale's table is present alongside any other locale loaded here.
		if (localeNames.size() == 0) {
			messagesMap.put(defaultName, new LanguageLib().initLan(defaultName));
		}
		if (!contains(localeName)) {
			messagesMap.put(localeName, new LanguageLib().initLan(localeName));
		}
	}

	static void loadFromFile(String localeName) {
		if ((localeName == null) || (localeName.trim().equals("")) || (contains(localeName))) {
			return;
		}
		if (localeNames.size() == 0) {
			loadLocales();
		}
		Properties other = new Properties();
		// A missing or unreadable file still stores an empty table, so later lookups in that
		// locale return their keys unchanged.
		if (!contains(localeName)) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(baseDir + localeName + ".properties");

				other.load(fis);
			} catch (IOException e) {
				if (DownUtil.isdebug) {
					e.printStackTrace();
				}
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception ignored) {
					}
				}
			}
			messagesMap.put(localeName, other);
		}
	}

	public static String getMessage(String localeName, String m) {
		if (!messagesMap.containsKey(localeName))
			loadFromJava(localeName);
		String result = ((Properties) messagesMap.get(localeName)).getProperty(m);
		// Falls back to the key, e.g. getMessage("en_US", "Cancel") with no "Cancel" entry returns
		// "Cancel".
		if (result == null) {
			return m;
		}
		return result;
	}

	public static String getMessage(String m) {
		if (MainWindow.config.language == null) {
			return getMessage(defaultName, m);
		}
		return getMessage(MainWindow.config.language, m);
	}

	public static boolean contains(String language) {
		return messagesMap.containsKey(language);
	}

	/**
	 * Checks for a key named after the language in the zh_CN table, which stays empty until
	 * loadFromFile has run.
	 */
	public static boolean languageExists(String language) {
		return localeNames.getProperty(language) != null;
	}
}
