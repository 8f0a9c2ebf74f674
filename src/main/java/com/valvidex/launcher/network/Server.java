package com.valvidex.launcher.network;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of servers.json: what the server list shows and where the game connects.
 */
public final class Server {

	@SerializedName("name")
	private String name;

	@SerializedName("host")
	private String host;

	@SerializedName("port")
	private int port;

	@SerializedName("online")
	private int online;

	@SerializedName("max_online")
	private int maxOnline;

	public final String getName() {
		return name;
	}

	public final String getHost() {
		return host;
	}

	public final int getPort() {
		return port;
	}

	public final int getOnline() {
		return online;
	}

	public final int getMaxOnline() {
		return maxOnline;
	}
}
