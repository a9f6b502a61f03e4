/*
 * Runs one Request on an AsyncTask and turns the HTTP reply into a Response. onPreExecute logs the
 * request, notifies the listener and creates the Response on the UI thread. doInBackground
 * executes the call, normalizes the JSON and parses it. onPostExecute hands the result back to the
 * listener unless the task was cancelled. Each instance owns an AndroidHttpClient that is closed
 * after its one request, and setRequest must be called before execute().
 */
package ru.rentenix.server;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.rentenix.parser.Parser;

public class ServerConnection extends AsyncTask<Void, Void, Response> {

	public static final String TAG = ServerConnection.class.getSimpleName();
	
	/**
	 * One client per instance, closed in doInBackground's finally block, so an instance cannot
	 * send a second request.
	 */
	private AndroidHttpClient httpClient = AndroidHttpClient.newInstance(Api.getInstance().getUserAgent());
	
	protected Request request;
	protected Response response;
	protected RequestListener listener;
	
	
	/* Конструкторы */
	public ServerConnection() {
		final HttpParams httpParams = httpClient.getParams();
		// Both the connect timeout and the read timeout are 10,000 ms, and a timeout reaches the
		// IOException branch below.
		HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
		HttpConnectionParams.setSoTimeout(httpParams, 10 * 1000);
	}
	
	
	public ServerConnection(Request request, RequestListener listener) {
		this();
		setRequest(request);
		setRequestListener(listener);
	}

	
	/* Обработка запроса */
	@Override
	protected void onPreExecute() {
		request.print();
        if (listener != null) listener.onRequestStarted(request);
        // The Response is created here so the background step fills it in, and its method names
        // are copied for logging and the listener.
        response = new Response();
        response.setApiMethod(request.getApiMethod());
        response.setHttpMethodName(request.getHttpMethodName());
	}
	
	@Override
	protected Response doInBackground(Void... params) {
		try {
			final HttpResponse httpResponse = httpClient.execute(request.getHttpMethod());
			final StatusLine statusLine = httpResponse.getStatusLine();
			// Any status other than 200 leaves data null and parsedSuccess false. The caller sees
			// only the code and its description.
			response.setStatusCode(statusLine.getStatusCode());
			
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				// The parser is chosen from the unformatted API method and the HTTP method name.
				// When no parser matches, the body is never read and parsedSuccess stays false.
				final Parser parser = Parser.getInstance(request.getApiMethod(), request.getHttpMethodName());
				if (parser != null) {
					try {
						String responseStr = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
						// A top-level array is wrapped so that the parser always receives an
						// object. "[]" becomes "{}", and other arrays are turned into a single
						// page.
						if (responseStr.startsWith("[")) {
							if (responseStr.equals("[]")) 
								responseStr = "{}";
							else {
								responseStr = this.getPaginatedResponse(new JSONArray(responseStr));
							}		
						}
						
						response.setJSON(responseStr);
						// A DELETE reply is not parsed but still counts as success, and data is
						// whatever the parser's current result holds.
						if (!request.getHttpMethodName().equals("DELETE")) {
							parser.parse(new JSONObject(responseStr), request.needCollection());
							response.setParsedSuccess(parser.isOk());
						} else {
							response.setParsedSuccess(true);
						}
						
						response.setData(parser.getResult());
					} catch (Exception e) {
						e.printStackTrace();
						response.setParsedSuccess(false);
					}
				}
			}
		} catch (final HttpHostConnectException e) {
			response.setStatusCode(Response.SERVICE_UNAVAILABLE);
		} catch (final IOException e) {
			response.setStatusCode(Response.CONNECTION_LOST);
			e.printStackTrace();
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			if (httpClient != null) httpClient.close();
		}
		return response;
	}
	
	@Override
	protected void onPostExecute(Response result) {
		// A cancelled task skips logging and never calls onRequestFinished.
		if (!isCancelled()) {
			response.print();
			if (listener != null) listener.onRequestFinished(request, response);
		}
	}

	/**
	 * Shapes a bare array like a first page: [a,b] becomes {"count": 2, "prev": "", "page": 1,
	 * "resources": [a,b], "next": ""}.
	 */
	protected String getPaginatedResponse(JSONArray arrayObj) {
		StringBuilder paginatedResponse = new StringBuilder();
		paginatedResponse.append("{\"count\": ");
		paginatedResponse.append(arrayObj.length());
		paginatedResponse.append(", \"prev\": \"\", \"page\": 1, \"resources\": ");
		paginatedResponse.append(arrayObj.toString());
		paginatedResponse.append(", \"next\": \"\"}");
		return paginatedResponse.toString();
	}
	
	/* Геттеры/Сеттеры */
	public void setRequest(Request request) {
		this.request = request;
	}
	
	public void setRequestListener(RequestListener listener) {
		this.listener = listener;
	}
}
