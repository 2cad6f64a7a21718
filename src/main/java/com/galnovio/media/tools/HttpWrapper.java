/*
 * Builds a URL-encoded form body through repeated addPostValue calls, then sends it once with
 * post() and keeps the outcome in two fields that isError and getResponseString read. The form
 * must be complete before post, which writes whatever the builder holds at that moment.
 */
package com.galnovio.media.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

/**
 * A form POST to one URL. post() never throws: a failed request or a status other than 200 sets
 * isError().
 */
final class HttpWrapper {

	private final URI uri;
	private final StringBuilder form = new StringBuilder();
	/**
	 * Starts true, so isError reports failure until a post has got a 200.
	 */
	private boolean error = true;
	private String response = null;

	HttpWrapper(String url) throws URISyntaxException {
		this.uri = new URI(url);
	}

	void addPostValue(String name, String value) {
		try {
			if (form.length() > 0) {
				form.append('&');
			}
			// Name and value are encoded as UTF-8, so a space becomes + and & becomes %26; a null
			// value is sent empty, e.g. ("a", null) adds a=.
			form.append(URLEncoder.encode(name, "UTF-8")).append('=')
					.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	void post() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) uri.toURL().openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(65000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// Any other status, even another 2xx, counts as an error, and the body is then left
			// unread.
			error = conn.getResponseCode() != HttpURLConnection.HTTP_OK;
			if (!error) {
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					body.write(buffer, 0, len);
				}
				in.close();
				response = body.toString("UTF-8");
			}
		} catch (IOException | IllegalArgumentException e) {
			// IllegalArgumentException is caught too, e.g. from toURL on a URI that is not
			// absolute.
			error = true;
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	boolean isError() {
		return error;
	}

	String getResponseString() {
		return response;
	}
}
