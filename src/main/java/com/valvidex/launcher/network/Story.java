/*
 * News item read from JSON. Gson fills the four private string fields by reflection using the
 * annotated keys, and since there are no setters, the getters are the only way to read them
 * afterwards.
 */
package com.valvidex.launcher.network;

import com.google.gson.annotations.SerializedName;

public final class Story {

	@SerializedName("title")
	private String title;

	@SerializedName("text")
	private String text;

	@SerializedName("image")
	private String image;
	
	@SerializedName("link")
    private String link;

	public Story(String title, String text, String image, String link) {
		this.title = title;
		this.text = text;
		this.image = image;
		this.link = link;
	}

	public final String getTitle() {
		return title;
	}

	public final String getText() {
		return text;
	}

	public final String getImage() {
		return image;
	}
	
	public final String getLink() {
	    return link;
	}
	
}
