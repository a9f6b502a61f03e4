/*
 * Asks a discovery endpoint over HTTPS for a device's XMPP connection settings (domain, hostname,
 * port, service domain) and returns them, or the failure, as a DiscoveryResult. resolve builds the
 * query from the device id plus either the app id or the package name and hashed signature. It
 * runs one blocking GET, shuts the client's connection manager down, then parses the JSON body.
 * HTTP 403 and 410 set forbidden or gone on the result; every other failure carries only the
 * exception.
 */
package com.evriza.capptain.android.service;

import com.evriza.capptain.HashUtils;

import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public final class XmppDiscovery {
	public static final class DiscoveryResult {
		/**
		 * A failed result leaves every connection field at its default, null or 0, so check this
		 * first.
		 */
		public Exception error; // not null => error
		/**
		 * Set only from an HTTP error status, 403 for forbidden and 410 for gone; parse and
		 * network errors leave both false.
		 */
		public boolean gone, forbidden;
		public String domain, hostname, serviceDomain, appId;
		public int port;

		DiscoveryResult(String domain, String hostname, int port,
				String serviceDomain, String appId) {
			this.domain = domain;
			this.hostname = hostname;
			this.port = port;
			this.serviceDomain = serviceDomain;
			this.appId = appId;
		}

		DiscoveryResult(Exception error) {
			this.error = error;
		}
	}

	@SuppressWarnings("unchecked")
	public static DiscoveryResult resolve(String deviceId, String appId,
			String packageName, String signature) {
		HttpClient client = new DefaultHttpClient(new BasicHttpParams());
		String url = "https://api.prod.capptain.com/xmpp-disco?deviceid="
				+ deviceId;
		// When an app id is given, the package name and signature are not sent, so the server
		// cannot check them.
		if (appId != null)
			url += "&appid=" + appId;
		else {
			if (packageName != null)
				url += "&packageName=" + packageName;
			if (signature != null)
				url += "&hashedSignature=" + HashUtils.hash(signature);
		}
		HttpGet request = new HttpGet(url);
		BasicResponseHandler responseHandler = new BasicResponseHandler();
		String responseBody = null;
		try {
			// Send the request; it throws HttpResponseException on an error status code
			responseBody = client.execute(request, responseHandler);
		} catch (HttpResponseException e) {
			DiscoveryResult result = new DiscoveryResult(e);
			switch (e.getStatusCode()) {
			case 403:
				result.forbidden = true;
				break;
			case 410:
				result.gone = true;
				break;
			}
			return result;
		} catch (Exception e) {
			return new DiscoveryResult(e);
		} finally {
			// Runs on success and on each return from the catch blocks, so the client's
			// connections are released before the body is parsed.
			client.getConnectionManager().shutdown();
		}

		if (responseBody == null)
			return new DiscoveryResult(new Exception("null returned"));

		try {
			JSONObject json = new JSONObject(responseBody);
			String domain = json.getString("domain");
			String hostname = json.getString("hostname");
			int port = json.getInt("port");
			String serviceDomain = json.getString("serviceDomain");
			// The app id comes from the response only when the caller identified the app by
			// package name. If both are null, the result's appId stays null.
			if (appId == null && packageName != null)
				appId = json.getString("appid");
			return new DiscoveryResult(domain, hostname, port, serviceDomain,
					appId);
		} catch (JSONException e) {
			return new DiscoveryResult(e);
		}
	}
}
