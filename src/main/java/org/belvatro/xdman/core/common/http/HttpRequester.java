/*
 * Sends one GET or POST through HttpURLConnection and returns the status, host and body as an
 * HttpRespons. Parameters are URL-encoded with defaultContentEncoding; a GET appends them to the
 * URL, a POST sends them as a form body. For codes 400 and above the body is read from the error
 * stream, so error pages come back as content instead of exceptions, and the connection is
 * disconnected after every call.
 */
package org.belvatro.xdman.core.common.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.belvatro.xdman.core.common.CdnDetect;

/**
 * 简单的GET/POST请求,任何状态码都作为结果返回,连接错误抛出
 */
public class HttpRequester {
	private static final int TIMEOUT = 30000;
	/**
	 * Used both to encode parameters and to decode the response body, so it must be a charset name
	 * Java knows or the calls throw.
	 */
	private String defaultContentEncoding = "UTF-8";

	public void setDefaultContentEncoding(String defaultContentEncoding) {
		this.defaultContentEncoding = defaultContentEncoding;
	}

	public HttpRespons sendGet(String urlString) throws IOException {
		return send(urlString, "GET", null, null);
	}

	public HttpRespons sendGet(String urlString, Map<String, String> params) throws IOException {
		return send(urlString, "GET", params, null);
	}

	public HttpRespons sendGet(String urlString, Map<String, String> params, Map<String, String> headers)
			throws IOException {
		return send(urlString, "GET", params, headers);
	}

	public HttpRespons sendPost(String urlString, Map<String, String> params) throws IOException {
		return send(urlString, "POST", params, null);
	}

	private HttpRespons send(String urlString, String method, Map<String, String> params, Map<String, String> headers)
			throws IOException {
		String query = buildQuery(params);
		if ("GET".equals(method) && query.length() > 0) {
			// Joins with '&' when the URL already has a query: "a?x=1" plus "y=2" gives
			// "a?x=1&y=2".
			urlString += (urlString.indexOf('?') < 0 ? "?" : "&") + query;
		}
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		try {
			if ("POST".equals(method)) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + defaultContentEncoding);
				OutputStream out = conn.getOutputStream();
				out.write(query.getBytes(defaultContentEncoding));
				out.close();
			}
			HttpRespons respons = new HttpRespons();
			// The port is added only when the URL names one: "h:8080" versus "h".
			respons.host = url.getPort() == -1 ? url.getHost() : url.getHost() + ":" + url.getPort();
			respons.code = conn.getResponseCode();
			InputStream in = respons.code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			// An error response without a body gives a null stream and so empty content.
			respons.content = in == null ? "" : new String(CdnDetect.readInputStream(in), defaultContentEncoding);
			return respons;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Entries are joined with '&'; a null value gives "key=" with nothing after it.
	 */
	private String buildQuery(Map<String, String> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(param.getKey(), defaultContentEncoding)).append('=');
				if (param.getValue() != null) {
					sb.append(URLEncoder.encode(param.getValue(), defaultContentEncoding));
				}
			}
		}
		return sb.toString();
	}
}
