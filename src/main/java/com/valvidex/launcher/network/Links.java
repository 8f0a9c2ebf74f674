package com.valvidex.launcher.network;

import com.google.gson.annotations.SerializedName;

/**
 * The links of api.json, one for each address that API.Social names.
 */
public final class Links {

	@SerializedName("donate")
	private String donate;

	@SerializedName("telegram")
	private String telegram;

	@SerializedName("website")
	private String website;

	@SerializedName("vk")
	private String vk;

	public final String getDonate() {
		return donate;
	}

	public final String getTelegram() {
		return telegram;
	}

	public final String getWebsite() {
		return website;
	}

	public final String getVk() {
		return vk;
	}

	/** A link is set when it is neither null nor blank. */
	public static boolean isSet(String url) {
		return url != null && !url.trim().isEmpty();
	}
}
