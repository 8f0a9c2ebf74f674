package com.valvidex.launcher.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.valvidex.launcher.network.model.LauncherManifest;

/** SKELETON: to be written (issue 5). */
public class DataDownloadService extends Service {

    public enum DownloadStep { CHECKING_SPACE, DOWNLOADING, VERIFYING, EXTRACTING, COMPLETED, PAUSED }

    public static class ProgressInfo {
        public DownloadStep step;
        public int percent;
        public long bytesDownloaded;
        public long totalBytes;
        public double speedBytesPerSec;
        public long etaSeconds;
        public String statusText;
    }

    public interface DownloadListener {
        void onProgress(ProgressInfo info);
        void onComplete();
        void onError(String message);
    }

    public static void start(Context context, LauncherManifest manifest) {}
    public static void pause(Context context) {}
    public static void resume(Context context) {}
    public static void cancel(Context context) {}
    public static void addListener(DownloadListener listener) {}
    public static void removeListener(DownloadListener listener) {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
