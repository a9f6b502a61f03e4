/*
 * Builds one HTTP call to the API from a method class, a URL pattern, an API type, an API method
 * template with its arguments, and an optional body. The constructor's setter order matters:
 * setApiMethod reads apiType, and setUrl formats the pattern from apiType and apiMethodPrepared.
 * prepare() then copies the auth and language headers, the URI and the body onto the
 * HttpRequestBase instance that ServerConnection later executes. The raw apiMethod is kept apart
 * from the formatted apiMethodPrepared so that callers and parsers can match on the unformatted
 * template.
 */
package ru.rentenix.server;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

import ru.rentenix.storage.Preferences;
import ru.rentenix.util.Utils;

public class Request {

	public static final String TAG = Request.class.getSimpleName();
	
	protected String apiType;
	protected String apiMethod;
	protected String apiMethodPrepared;
	protected String url;
	protected String urlPrepared;
	protected String body;
	protected String authToken;
	protected HttpRequestBase httpMethod;
	protected boolean collection;
	
	
	public Request() {}
	
	
	public Request(Class<? extends HttpRequestBase> httpMethod, String url, String body, String apiType, String apiMethod, boolean collection, Object... params) {
		setHttpMethod(httpMethod);
		setApiType(apiType);
		setApiMethod(apiMethod, params);
		setUrl(url);
		setBody(body);
		setCollection(collection);
		
		prepare();
	}
	
	
	public String getApiMethod() {
		return apiMethod;
	}
	
	
	public void setApiMethod(String apiMethod, Object... params) {
		this.apiMethod = apiMethod;
		// With arguments, the template is formatted normally. Without them, a trailing "%s" is
		// formatted to nothing, and a trailing "%s/" is cut off by its three characters, so
		// "orders/%s/" becomes "orders/". Any other template is used as it is.
		this.apiMethodPrepared = (params != null && params.length > 0) ? String.format(apiMethod, params) : apiMethod.endsWith("%s") ? String.format(this.apiMethod, "") : apiMethod.endsWith("%s/") ? this.apiMethod.substring(0, this.apiMethod.length() - 3) : this.apiMethod;
		
		/*
		 * Если в GET-запросе передается JSON, преобразуем его в URL-safe
		 */
		if (apiType.equals(Api.ApiType.GEO) || apiMethod.equals(Api.ApiMethod.DRIVER) || apiMethod.equals(Api.ApiMethod.GLOBAL_CONFIG)  || apiMethod.equals(Api.ApiMethod.REGION_CONFIG) || apiMethod.equals(Api.ApiMethod.PAYMENT_TYPES) || apiMethod.equals(Api.ApiMethod.PREORDER)) {
			// Everything from the first '{' onward is treated as the JSON part and passed through
			// Utils.encode, while the path before it is kept. Only the listed API type and methods
			// are checked for this.
			int lastIndex = apiMethodPrepared.indexOf('{');
			if(lastIndex >= 0)
			{
				apiMethodPrepared = apiMethodPrepared.substring(0, lastIndex) + Utils.encode(apiMethodPrepared.substring(lastIndex)); // JSON to URL-safe
			}
		}
	}


	public String getApiType() {
		return apiType;
	}


	public void setApiType(String apiType) {
		this.apiType = apiType;
	}


	public String getUrl() {
		return url;
	}

	
	public void setUrl(String url) {
		this.url = url;
		// The pattern's first %s receives apiType and its second receives apiMethodPrepared, so
		// the API type and method must both be set before this call.
		setUrlPrepared(String.format(url, apiType, apiMethodPrepared));
	}
	
	
	public String getUrlPrepared() {
		return urlPrepared;
	}
	
	
	public void setUrlPrepared(String url) {
		try {
			URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		this.urlPrepared = url;
	}


	public String getBody() {
		return body;
	}


	public void setBody(String body) {
		this.body = body;
	}
	
	
	public HttpRequestBase getHttpMethod() {
		return httpMethod;
	}
	
	
	public void setHttpMethod(Class<? extends HttpRequestBase> httpMethod) {
		try {
			// This needs a public no-argument constructor. If creation fails, httpMethod stays
			// null, prepare() does nothing, and getHttpMethodName() returns null.
			this.httpMethod = httpMethod.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public String getHttpMethodName() {
		return (httpMethod != null) ? httpMethod.getMethod() : null;
	}
	
	
	public void prepare() {
		if (httpMethod != null) {
			if (apiMethod.equals(Api.ApiMethod.DEVICE_TOKEN)) apiMethod.toString();
			// The token and language are read from Preferences each time prepare() runs, so a
			// token saved later only reaches requests prepared after it.
			final String authToken = Preferences.getInstance().getApiToken();
			final String acceptLanguage = Preferences.getInstance().getAcceptLanguage();
			// With no stored token, the Authorization header is left off and the request goes out
			// unauthenticated.
			if (authToken != null) httpMethod.setHeader("Authorization", authToken);

			httpMethod.setHeader("Accept-language", acceptLanguage);
			httpMethod.setHeader("Accept", "application/json");
			// If urlPrepared is not a valid URI, URI.create throws an unchecked exception that
			// this method does not catch.
			httpMethod.setURI(URI.create(urlPrepared));
			
			/*
			 * Если передается тело запроса и метод является HttpEntityEnclosingRequestBase, создаем Entity
			 */
			if (body != null && httpMethod instanceof HttpEntityEnclosingRequestBase) {
				try {
					StringEntity stringEntity = new StringEntity(body, "utf-8");
					// The TOKEN call sends a form-encoded body. Every other body is labelled as
					// JSON.
					if(getApiMethod().equals(Api.ApiMethod.TOKEN))
						stringEntity.setContentType("application/x-www-form-urlencoded");
					else
						stringEntity.setContentType("application/json");
					((HttpEntityEnclosingRequestBase) httpMethod).setEntity(stringEntity);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	public boolean needCollection() {
		return collection;
	}
	
	
	public void setCollection(boolean collection) {
		this.collection = collection;
	}
	
	
	public void print() {
		Log.d(TAG, "URL: " + urlPrepared);
        Log.d(TAG, "Method: " + getHttpMethodName());
        // Only whether a token exists is logged. Its value is masked.
        Log.d(TAG, "Token: " + (Preferences.getInstance().getApiToken() != null ? "***" : null));
		// Тело запроса авторизации содержит учетные данные
		if (body != null && !Api.ApiMethod.TOKEN.equals(apiMethod)) Log.d(TAG, "Body: " + body);
	}


	@Override
	public String toString() {
		return "[ " + apiMethodPrepared + " (" + this.getHttpMethodName() + ") ]";
	}
}
