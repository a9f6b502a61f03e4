/*
 * Holds the outcome of one API call: the status code and its text, the API and HTTP method names,
 * the parsed data, the raw JSON, and a parse flag. Setting a status code also looks up a localized
 * description in the http_status string array, so the description follows the code unless it is
 * set later. ServerConnection fills one instance while the request runs and passes it to
 * RequestListener.onRequestFinished.
 */
package ru.rentenix.server;

import android.util.Log;

import ru.rentenix.R;
import ru.rentenix.app.RentenixApplication;

public class Response {

	public static final String TAG = Response.class.getSimpleName();
	
	/**
	 * A pseudo-status for network failures where no HTTP response arrived.
	 */
	public static final int CONNECTION_LOST = 0; // Отсутствует соединение
	
	public static final int OK = 200; // Успешный запрос
	public static final int BAD_REQUEST = 400; // Ошибка в синтаксисе URL или запроса GET/POST
	public static final int UNAUTHORIZED = 401; // Для доступа к странице требуется аутентификация
	public static final int FORBIDDEN = 403; // Отказано в доступе
	public static final int NOT_FOUND = 404; // Ресурс не найден
	public static final int METHOD_NOT_ALLOWED = 405; // Метод, с помощью которого был сделан запрос, не разрешён
	public static final int CONFLICT = 409; // Конфликт
	public static final int PRECONDITION_FAILED = 412; // Не выполнено предварительное условие
	public static final int INTERNAL_SERVER_ERROR = 500; // Внутренняя ошибка сервера
	public static final int SERVICE_UNAVAILABLE = 503; // Сервис недоступен
	
	protected int statusCode;
	protected String statusDescription;
	protected String apiMethod;
	protected String httpMethodName;
	protected Object data;
	protected String json;
	protected boolean parsedSuccess;
	
	
	public Response() {}
	
	
	public Response(int statusCode, String statusDescription, String apiMethod, String httpMethodName, Object data, boolean parsedSuccess, String json) {
		// setStatusCode runs first and fills in a description from resources. The
		// statusDescription argument then replaces it, so an explicit description takes
		// precedence.
		setStatusCode(statusCode);
		setStatusDescription(statusDescription);
		setApiMethod(apiMethod);
		setHttpMethodName(httpMethodName);
		setData(data);
		setParsedSuccess(parsedSuccess);
		setJSON(json);
	}


	public int getStatusCode() {
		return statusCode;
	}
	
	
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
		setStatusDescription(statusCode);
	}
	
	
	public String getStatusDescription() {
		return statusDescription;
	}
	
	
	public void setStatusDescription(String statusDescription) {
		this.statusDescription = statusDescription;
	}
	
	
	/**
	 * Each known code is mapped to a fixed index in R.array.http_status, so that array needs at
	 * least 11 entries in this order: 200, 400, 401, 403, 404, 405, 409, 412, 500, 503, then the
	 * connection-lost text. Any other code, such as 502, leaves the existing description
	 * unchanged, and that is null on a fresh Response.
	 */
	public void setStatusDescription(int statusCode) {
		String[] httpStatus = RentenixApplication.getInstance().getResources().getStringArray(R.array.http_status);
		switch (statusCode) {
			case CONNECTION_LOST: 
				setStatusDescription(httpStatus[10]);
				break;
			case OK:
				setStatusDescription(httpStatus[0]);
				break;
			case BAD_REQUEST:
				setStatusDescription(httpStatus[1]);
				break;
			case UNAUTHORIZED:
				setStatusDescription(httpStatus[2]);
				break;
			case FORBIDDEN:
				setStatusDescription(httpStatus[3]);
				break;
			case NOT_FOUND:
				setStatusDescription(httpStatus[4]);
				break;
			case METHOD_NOT_ALLOWED:
				setStatusDescription(httpStatus[5]);
				break;
			case CONFLICT:
				setStatusDescription(httpStatus[6]);
				break;
			case PRECONDITION_FAILED:
				setStatusDescription(httpStatus[7]);
				break;
			case INTERNAL_SERVER_ERROR:
				setStatusDescription(httpStatus[8]);
				break;
			case SERVICE_UNAVAILABLE:
				setStatusDescription(httpStatus[9]);
				break;
		}
	}
	
	
	public String getApiMethod() {
		return apiMethod;
	}
	
	
	public void setApiMethod(String apiMethod) {
		this.apiMethod = apiMethod;
	}
	
	
	public String getHttpMethodName() {
		return httpMethodName;
	}
	
	
	public void setHttpMethodName(String httpMethodName) {
		this.httpMethodName = httpMethodName;
	}
	
	
	public Object getData() {
		return data;
	}
	
	
	public void setData(Object data) {
		this.data = data;
	}
	
	
	public boolean isParsedSuccess() {
		return parsedSuccess;
	}
	
	
	public void setParsedSuccess(boolean parsedSuccess) {
		this.parsedSuccess = parsedSuccess;
	}
	
	
	public String getJSON() { 
		return json; 
	}
	
	
	public void setJSON(String json) {
		this.json = json; 
	}
	

	public void print() {
		// Raw JSON is logged only in developer mode. Responses with no body, such as non-200
		// results, log nothing.
		if (json != null && Api.getInstance().isDeveloperMode()) {
			Log.d(TAG, json);
		}
	}
	
	
	@Override
	public String toString() {
		return "[ " + apiMethod + " (" + httpMethodName + "), "
				+ "Status: " + statusCode + " (" + statusDescription + "), "
				+ "Parsed: " + parsedSuccess + " ]";
	}


	public String getErrorMessage() {
		// For example, a 404 gives "404 - " followed by entry 4 of http_status.
		return this.statusCode + " - " + this.statusDescription;
	}
}
