/*
 * Checked exception that only carries a caller-supplied message and adds no behavior.
 */
package org.belvatro.xdman.core.common;

public class ResumeNotSupportedException extends Exception {

	private static final long serialVersionUID = -5799923095827047092L;

	public ResumeNotSupportedException(String msg) {
		super(msg);
	}
}
