package ru.rentenix.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A message the server has for the user (Gson target of SimpleParser), shown by DialogScreen. The
 * button opens url. An important message is kept apart and shown before an unimportant one.
 */
public class InAppMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	@SerializedName("text")
	private String text;

	@SerializedName("button_text")
	private String buttonText;

	@SerializedName("url")
	private String url;

	@SerializedName("important")
	private boolean important;

	public String getText() {
		return text;
	}

	public String getButtonText() {
		return buttonText;
	}

	public String getUrl() {
		return url;
	}

	public boolean isImportant() {
		return important;
	}
}
