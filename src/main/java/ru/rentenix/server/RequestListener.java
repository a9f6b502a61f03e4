/*
 * Callbacks fired before a request starts and after it finishes.
 */
package ru.rentenix.server;

public interface RequestListener {

	public void onRequestStarted(Request request);
	public void onRequestFinished(Request request, Response response);
	
}
