/*
 * Checked exception with no message constructor and no extra state.
 */
package org.belvatro.xdman.core.common;

public class UnsupportedProtocolException extends Exception {

	private static final long serialVersionUID = -1299389208629143265L;
}
