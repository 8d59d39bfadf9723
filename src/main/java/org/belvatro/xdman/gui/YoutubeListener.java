/*
 * Callback for URL parsing: parsingComplete receives the URLs found, and parsingFailed signals
 * failure.
 */
package org.belvatro.xdman.gui;

import java.util.ArrayList;

public interface YoutubeListener {

	public void parsingComplete(ArrayList<String> urls);
	public void parsingFailed();
}
