/*
 * Holds five public string fields describing a media item, with no behaviour.
 */
package org.belvatro.xdman.gui;

public class MediaInfo {
	public String size;
	public String type;
	public String url;
	public String name;
	public String referer;
}
