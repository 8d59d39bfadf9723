/*
 * Wraps one HttpURLConnection for a single GET. connect only creates the connection object;
 * setTimeOut and addHeader must come after connect and before sendGET, and the response methods
 * after sendGET. ConnectionManager calls close from a separate thread to end a running download.
 */
package org.belvatro.xdman.core.common.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.belvatro.xdman.core.common.XDMConfig;

/**
 * 单连接的GET下载:connect准备连接,设置超时和请求头后sendGET
 */
public class XDMHttpClient {
	private HttpURLConnection conn;

	public XDMHttpClient(XDMConfig config) {
	}

	public void connect(String url) throws IOException {
		URLConnection c = new URL(url).openConnection();
		// Only HttpURLConnection offers the method, response-code and length calls used below, so
		// ftp or file URLs are refused here.
		if (!(c instanceof HttpURLConnection)) {
			throw new IOException("not an HTTP link: " + url);
		}
		conn = (HttpURLConnection) c;
	}

	public void setTimeOut(int timeout) {
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
	}

	public void addHeader(String name, String value) {
		conn.setRequestProperty(name, value);
	}

	public void sendGET() throws IOException {
		conn.setRequestMethod("GET");
		conn.connect();
	}

	public int getResponseCode() throws IOException {
		return conn.getResponseCode();
	}

	/** 应答体长度,未知时为-1 */
	public long getContentLength() {
		return conn.getContentLengthLong();
	}

	public InputStream getInputStream() throws IOException {
		return conn.getInputStream();
	}

	/**
	 * Does nothing before connect.
	 */
	public void close() {
		if (conn != null) {
			conn.disconnect();
		}
	}
}
