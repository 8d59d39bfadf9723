/*
 * Loads category icons from /res/<category>.png on the classpath, once each, and caches them;
 * synchronized because the cache is a plain HashMap.
 */
package org.belvatro.xdman.gui;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class IconUtil {
	private static Map<String, Icon> icons = new HashMap<String, Icon>();

	/**
	 * The icon of a category (the names XDMUtil.findCategory gives): /res/<category>.png.
	 */
	public static synchronized Icon getIcon(String category) {
		Icon icon = icons.get(category);
		if (icon == null) {
			icon = new ImageIcon(IconUtil.class.getResource("/res/" + category + ".png"));
			icons.put(category, icon);
		}
		return icon;
	}
}
