package org.belvatro.xdman.core.common;

/**
 * This is {@link InvalidContentException} that is thrown when a download cannot
 * be used due to various reasons like corrupted content, TCP connection
 * termination etc.
 * 
 *
 */
public class InvalidContentException extends Exception {
	/**
	 * A fixed serial version keeps the serialized form of this exception stable.
	 */
	private static final long serialVersionUID = 4199150748634131925L;

	/**
	 * construct.
	 * 
	 * @param msg
	 *            reason
	 */
	public InvalidContentException(String msg) {
		super(msg);
	}
}
