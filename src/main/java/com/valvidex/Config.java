/*
 * Holds the launcher's shared settings: fixed links, the API and manifest URLs, and storage paths.
 * setGamePath moves all three path fields together so they stay in step.
 */
package com.valvidex;

public class Config {
    public static final String YT_LINK = "https://discord.gg/exampleinvite";
    public static final String DS_LINK = "https://discord.gg/exampleinvite";
    public static final String VK_LINK = "https://discord.gg/exampleinvite";
	public static String API_LINK = "http://127.0.0.1/";
	/** Where ManifestManager fetches the launcher manifest; a run points it at its own server. */
	public static String MANIFEST_URL = "https://example.com/launcher/manifest.json";
		
	public static String APP_PATH = "/storage/emulated/0/GloryMobile/";
	/**
	 * Built once from APP_PATH when the class loads, so later changes to APP_PATH alone leave it
	 * stale.
	 */
	public static String PATH_DOWNLOADS = APP_PATH + "downloads/";
	public static String GAME_PATH = APP_PATH;

    public static void setGamePath(String sgPath) {
        // A trailing slash is added so appending works: "/sdcard/Game" becomes "/sdcard/Game/",
        // and downloads becomes "/sdcard/Game/downloads/". A null argument throws
        // NullPointerException here.
        if(!sgPath.endsWith("/")) {
            sgPath += "/";
        }
        APP_PATH = sgPath;
        GAME_PATH = sgPath;
        PATH_DOWNLOADS = sgPath + "downloads/";
    }
}
