/*
 * Downloads the launcher manifest JSON on a background thread and keeps two copies: the parsed
 * object in memory and the raw text in a file under the app's files directory. fetchManifest runs
 * on one worker thread. It checks the HTTP status and schema, replaces the in-memory copy,
 * rewrites the file, then posts the result to the main thread. On any failure it reloads the file
 * instead. getManifest returns the memory copy or loads the file on first use, so callers get a
 * manifest without waiting for the network. The cached field and the file are accessed only under
 * the instance's monitor.
 */
package com.valvidex.launcher.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valvidex.Config;
import com.valvidex.launcher.network.model.LauncherManifest;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches the launcher manifest and caches it in memory and on disk.
 */
public class ManifestManager {

    private static final String TAG = "ManifestManager";
    private static final String CACHE_FILE_NAME = "manifest_cache.json";

    private static final int TIMEOUT_MS = 8000;

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile ManifestManager instance;

    /**
     * A single worker runs fetches one at a time, in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Callbacks are posted here so listeners always run on the main thread, never on the worker.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();

    /**
     * Guarded by this instance's monitor: the synchronized methods and the synchronized(this)
     * blocks in fetchManifest take the same lock.
     */
    private LauncherManifest cachedManifest;

    private ManifestManager() {
    }

    public static ManifestManager getInstance() {
        if (instance == null) {
            synchronized (ManifestManager.class) {
                if (instance == null) {
                    instance = new ManifestManager();
                }
            }
        }
        return instance;
    }

    public static String getUserAgent() {
        return "GloryLauncher/0.1";
    }

    public synchronized LauncherManifest getCachedManifest() {
        return cachedManifest;
    }

    /**
     * A null result is not remembered, so if the cache file is missing, each later call tries the
     * file again.
     */
    public synchronized LauncherManifest getManifest(Context context) {
        if (cachedManifest != null) return cachedManifest;
        cachedManifest = loadFromCacheFile(context);
        return cachedManifest;
    }

    public interface ManifestCallback {
        void onSuccess(LauncherManifest manifest);
        void onError(Exception exception, LauncherManifest cachedManifest);
    }

    /**
     * Returns at once. On success the manifest goes to onSuccess; on any exception onError gets
     * the exception plus whatever the cache file holds, which may be null.
     */
    public void fetchManifest(Context context, ManifestCallback callback) {
        executor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(Config.MANIFEST_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("User-Agent", getUserAgent());
                conn.setRequestProperty("Accept", "application/json");

                // Any status other than 200 is thrown and handled by the cache fallback below, the
                // same as a network error.
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IllegalStateException("HTTP error response: " + code);
                }

                String json;
                StringBuilder sb = new StringBuilder();
                try (InputStream is = conn.getInputStream();
                     BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append('\n');
                    }
                }
                // trim drops the trailing newline the loop appends after the last line.
                json = sb.toString().trim();

                LauncherManifest manifest = gson.fromJson(json, LauncherManifest.class);
                // A manifest whose schema is 0 or negative is rejected and handled as a failure,
                // so it is never cached or saved.
                if (manifest == null || manifest.getSchema() < 1) {
                    throw new IllegalStateException("Invalid manifest format or schema");
                }

                // Inside the lambda, this is the ManifestManager, so this takes the same lock as
                // getManifest and getCachedManifest.
                synchronized (this) {
                    cachedManifest = manifest;
                }

                // The memory copy is set before the file is written. A failed write is only
                // logged, and onSuccess still fires.
                saveToCacheFile(context, json);

                if (callback != null) {
                    mainHandler.post(() -> callback.onSuccess(manifest));
                }

            } catch (Exception e) {
                Log.w(TAG, "Manifest fetch failed, attempting cache fallback: " + e.getMessage());
                
                // The memory copy is replaced only when the file parses, so a good earlier
                // manifest is not cleared by a null fallback.
                LauncherManifest fallback = loadFromCacheFile(context);
                synchronized (this) {
                    if (fallback != null) {
                        cachedManifest = fallback;
                    }
                }

                if (callback != null) {
                    mainHandler.post(() -> callback.onError(e, fallback));
                }

            } finally {
                if (conn != null) {
                    try { conn.disconnect(); } catch (Exception ignored) {}
                }
            }
        });
    }

    /**
     * The file is truncated and fully rewritten, and null or empty JSON leaves the old file
     * untouched.
     */
    private synchronized void saveToCacheFile(Context context, String json) {
        if (context == null || json == null || json.isEmpty()) return;
        try {
            File file = new File(context.getFilesDir(), CACHE_FILE_NAME);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(json.getBytes(StandardCharsets.UTF_8));
                fos.flush();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error saving manifest to cache", e);
        }
    }

    private synchronized LauncherManifest loadFromCacheFile(Context context) {
        if (context == null) return null;
        try {
            File file = new File(context.getFilesDir(), CACHE_FILE_NAME);
            // A missing or empty file gives null, as do read errors and parse errors caught below.
            if (!file.exists() || file.length() == 0) return null;

            StringBuilder sb = new StringBuilder();
            try (FileInputStream fis = new FileInputStream(file);
                 BufferedReader br = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line).append('\n');
                }
            }
            return gson.fromJson(sb.toString(), LauncherManifest.class);
        } catch (Exception e) {
            Log.e(TAG, "Error loading manifest from cache", e);
            return null;
        }
    }
}
