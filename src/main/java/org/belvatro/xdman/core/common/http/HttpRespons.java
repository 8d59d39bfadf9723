/*
 * The result of an HttpRequester call; HttpRequester in the same package fills the fields.
 */
package org.belvatro.xdman.core.common.http;

/**
 * HttpRequester的应答
 */
public class HttpRespons {
	String host;
	int code;
	String content;

	/** 请求的主机,带端口(如有) */
	public String getHost() {
		return host;
	}

	public int getCode() {
		return code;
	}

	public String getContent() {
		return content;
	}
}
