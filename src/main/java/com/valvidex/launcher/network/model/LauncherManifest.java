package com.valvidex.launcher.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * The launcher manifest: the current launcher build and the game-data archive to install.
 */
public final class LauncherManifest {

	@SerializedName("schema")
	private int schema;

	@SerializedName("launcher")
	private Launcher launcher;

	@SerializedName("game_data")
	private GameData gameData;

	public final int getSchema() {
		return schema;
	}

	public final Launcher getLauncher() {
		return launcher;
	}

	public final GameData getGameData() {
		return gameData;
	}

	public static final class Launcher {

		@SerializedName("version_code")
		private int versionCode;

		@SerializedName("version_name")
		private String versionName;

		@SerializedName("apk_url")
		private String apkUrl;

		public final int getVersionCode() {
			return versionCode;
		}

		public final String getVersionName() {
			return versionName;
		}

		public final String getApkUrl() {
			return apkUrl;
		}
	}

	/** The game-data archive: its address, its size in bytes and its SHA-256 in hex. */
	public static final class GameData {

		@SerializedName("url")
		private String url;

		@SerializedName("size")
		private long size;

		@SerializedName("sha256")
		private String sha256;

		public final String getUrl() {
			return url;
		}

		public final long getSize() {
			return size;
		}

		public final String getSha256() {
			return sha256;
		}
	}
}
