/*
 * Callbacks that handle a successful or failed API response.
 */
package ru.rentenix.server;

public interface ResponseListener {
	/* Управление полученным ответом */
	public void onResponseSuccess(Response response);
	public void onResponseError(Response response);
}
