package org.belvatro.xdman.core.common;

/**
 * This is {@link AuthenticationException} that is thrown when an authentication
 * fails during connection / download process.
 * 
 *
 */
public class AuthenticationException extends Exception {
	/**
	 * A fixed serial version keeps serialized instances compatible across builds.
	 */
	private static final long serialVersionUID = 8599424657132038607L;

	/**
	 * construct
	 * 
	 * @param msg
	 *            reason
	 */
	public AuthenticationException(String msg) {
		super(msg);
	}
}
