package org.xutils.http;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for xUtils3's RequestParams (no registry serves xUtils3): a URL, form fields and a
 * timeout.
 */
public class RequestParams {

	private final String uri;
	private final List<String[]> bodyParams = new ArrayList<String[]>();
	private int connectTimeout = 10000;

	public RequestParams(String uri) {
		this.uri = uri;
	}

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new String[] { name, value });
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public String getUri() {
		return uri;
	}

	public List<String[]> getBodyParams() {
		return bodyParams;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}
}
