/*
 * Serializable holder for a user name, password and host, with no logic.
 */
package org.belvatro.xdman.core.common;

import java.io.Serializable;

public class Credential implements Serializable {
	private static final long serialVersionUID = -8099930531103636120L;
	public String user;
	public String pass;
	public String host;
}
