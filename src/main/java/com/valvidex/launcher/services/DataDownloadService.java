/*
 * Installs the game data as a started service driven by four intent actions. The static start,
 * pause, resume and cancel helpers send intents, and onStartCommand creates, stops or replaces a
 * Job thread. A Job waits for the one before it, checks free space, resumes or restarts the
 * download into a .part file, checks its size and SHA-256 against the manifest, extracts it into
 * GAME_PATH and deletes the scratch folder. Progress goes to the static listener list through
 * report, and a run that was not stopped ends with onComplete or onError for each listener. The
 * manifest is held statically, so resume reuses the one last passed to start.
 */
package com.valvidex.launcher.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.valvidex.Config;
import com.valvidex.launcher.network.ManifestManager;
import com.valvidex.launcher.network.model.LauncherManifest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Downloads the manifest's game-data archive into {@code GAME_PATH/.glory_tmp/}, verifies it and
 * extracts it into {@link Config#GAME_PATH}. The work runs on a background thread; listeners are
 * called from that thread.
 */
public class DataDownloadService extends Service {

    /**
     * PAUSED is reported only by run, after stop(true); the other steps follow each other in the
     * order listed here.
     */
    public enum DownloadStep { CHECKING_SPACE, DOWNLOADING, VERIFYING, EXTRACTING, COMPLETED, PAUSED }

    /**
     * A fresh instance is built for every report; speed and eta are zero outside the download
     * loop, and percent stays within 0 to 100.
     */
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

    private static final String ACTION_START  = "com.valvidex.launcher.action.DOWNLOAD_START";
    private static final String ACTION_PAUSE  = "com.valvidex.launcher.action.DOWNLOAD_PAUSE";
    private static final String ACTION_RESUME = "com.valvidex.launcher.action.DOWNLOAD_RESUME";
    private static final String ACTION_CANCEL = "com.valvidex.launcher.action.DOWNLOAD_CANCEL";

    /**
     * The scratch folder lives inside the game folder and keeps the part file across pauses, so a
     * later run can append to it.
     */
    private static final String SCRATCH_DIR = ".glory_tmp";
    private static final String PART_FILE = "gamedata.zip.part";
    /**
     * Used both for connecting and for each read, so a stalled read fails after 15 seconds.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * A copy-on-write list lets the UI add or remove listeners while the job thread iterates over
     * it.
     */
    private static final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();
    /** The manifest of the last start; resume continues with it. */
    private static volatile LauncherManifest manifest;

    /**
     * Written on the main thread in onStartCommand and read from the job thread in run, hence
     * volatile.
     */
    private volatile Job job;

    public static void start(Context context, LauncherManifest manifest) {
        // Stored before the intent is sent, so the Job created for this start sees it.
        DataDownloadService.manifest = manifest;
        send(context, ACTION_START);
    }

    public static void pause(Context context) {
        send(context, ACTION_PAUSE);
    }

    public static void resume(Context context) {
        send(context, ACTION_RESUME);
    }

    public static void cancel(Context context) {
        send(context, ACTION_CANCEL);
    }

    public static void addListener(DownloadListener listener) {
        // Duplicates are ignored, so a listener added twice still gets each event once.
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public static void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    private static void send(Context context, String action) {
        context.startService(new Intent(context, DataDownloadService.class).setAction(action));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action changes nothing and only returns.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_START.equals(action) || ACTION_RESUME.equals(action)) {
            // A running job keeps going; one that is stopping is waited for by the new one.
            if (job == null || !job.isAlive() || job.stopped) {
                // The old job is passed as previous, so the new one joins it before touching the
                // part file; a live job that was not stopped makes start and resume no-ops.
                job = new Job(manifest, job);
                job.start();
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // The job ends quietly with a PAUSED report and keeps the part file for resume.
            if (job != null) job.stop(true);
        } else if (ACTION_CANCEL.equals(action)) {
            if (job != null) job.stop(false);
            // Cancel leaves the part file in place, so a later start resumes from its length; the
            // job thread ends on its own once it sees stopped.
            stopSelf();
        }
        // The system does not restart this service after killing it; the UI has to send a new
        // action.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** An error whose message is shown to the player as it is. */
    private static final class JobError extends Exception {
        /**
         * run passes this message on unchanged, while any other exception gets a generic prefix.
         */
        JobError(String message) {
            super(message);
        }
    }

    private final class Job extends Thread {
        private final LauncherManifest manifest;
        private final Job previous;
        /**
         * Package-visible and volatile because onStartCommand reads it on the main thread to
         * decide whether a new Job is needed.
         */
        volatile boolean stopped;
        private volatile boolean paused;
        /**
         * Kept so that stop, called from another thread, can disconnect and unblock a pending
         * connect or read.
         */
        private volatile HttpURLConnection connection;
        /**
         * Written only by the job thread; report copies both into each ProgressInfo.
         */
        private long downloaded;
        private long total;

        Job(LauncherManifest manifest, Job previous) {
            this.manifest = manifest;
            this.previous = previous;
        }

        /**
         * paused is written before stopped, so once run sees stopped as true it also sees the
         * matching paused value.
         */
        void stop(boolean pause) {
            paused = pause;
            stopped = true;
            HttpURLConnection c = connection;
            // Disconnecting makes a blocked getResponseCode or read throw; run then drops that
            // error because stopped is set.
            if (c != null) c.disconnect();
        }

        @Override
        public void run() {
            String error = null;
            try {
                // Joining keeps two jobs from writing the same part file at once.
                if (previous != null) previous.join();
                install();
            } catch (JobError e) {
                error = e.getMessage();
            } catch (Exception e) {
                error = "Ошибка при скачивании или установке файлов: " + e.getMessage();
            }
            // A stop wins over any error, so exceptions caused by the disconnect are never
            // reported to listeners.
            if (stopped) {
                if (paused) report(DownloadStep.PAUSED, percentOf(downloaded, total), 0, 0, "Пауза");
                return;
            }
            for (DownloadListener l : listeners) {
                if (error == null) l.onComplete(); else l.onError(error);
            }
            // Only the current job stops the service; a job that has been replaced leaves it
            // running for its successor.
            if (job == this) stopSelf();
        }

        private void install() throws Exception {
            if (manifest == null || manifest.getGameData() == null) {
                throw new JobError("Нет данных о файлах игры: манифест не загружен");
            }
            LauncherManifest.GameData data = manifest.getGameData();
            // The size from the manifest drives the percentages, the space check and the final
            // size check.
            total = data.getSize();
            File gameDir = new File(Config.GAME_PATH);
            File scratch = new File(gameDir, SCRATCH_DIR);
            File part = new File(scratch, PART_FILE);
            // File.length is 0 when the part file does not exist, so a first run starts from byte
            // 0.
            downloaded = part.length();

            report(DownloadStep.CHECKING_SPACE, percentOf(downloaded, total), 0, 0, "Проверка свободного места...");
            scratch.mkdirs();
            // The rest of the archive plus room for what it unpacks to.
            long needed = (total - downloaded) + total * 2;
            if (gameDir.getUsableSpace() < needed) {
                throw new JobError("Недостаточно свободного места: нужно " + (needed / (1024 * 1024)) + " МБ");
            }

            // A part file that already has the full size skips straight to verification.
            if (downloaded < total) download(data.getUrl(), part);
            if (stopped) return;

            report(DownloadStep.VERIFYING, 100, 0, 0, "Проверка файлов...");
            // sha256 returns lowercase hex, so the comparison ignores case; on a mismatch the part
            // file is deleted, and the next run downloads from byte 0.
            if (part.length() != total || !sha256(part).equalsIgnoreCase(data.getSha256())) {
                part.delete();
                throw new JobError("Архив повреждён: размер или контрольная сумма не совпадают");
            }
            if (stopped) return;

            // Entries overwrite files of the same name that are already in the game folder.
            extract(part, gameDir);
            if (stopped) return;

            // The scratch folder and the archive are removed only after extraction ran to the end
            // without a stop.
            deleteTree(scratch);
            report(DownloadStep.COMPLETED, 100, 0, 0, "Установка завершена");
        }

        private void download(String address, File part) throws Exception {
            HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
            connection = conn;
            try {
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                conn.setRequestProperty("User-Agent", ManifestManager.getUserAgent());
                // For example, 5000 saved bytes send "bytes=5000-", asking only for the rest.
                if (downloaded > 0) conn.setRequestProperty("Range", "bytes=" + downloaded + "-");
                if (stopped) return;

                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    downloaded = 0; // the server sent the whole file
                } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new JobError("Ошибка сервера при скачивании (HTTP " + code + ")");
                }

                long startedAt = System.currentTimeMillis();
                // Speed counts only the bytes of this session, so data saved before a pause does
                // not inflate it.
                long startBytes = downloaded;
                long lastReport = 0;
                report(DownloadStep.DOWNLOADING, percentOf(downloaded, total), 0, 0, "Скачивание файлов игры...");
                try (InputStream in = conn.getInputStream();
                     OutputStream out = new FileOutputStream(part, downloaded > 0)) {
                    byte[] buffer = new byte[64 * 1024];
                    int n;
                    // Ends at end of stream, where read returns -1, or as soon as stop sets
                    // stopped.
                    while (!stopped && (n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        downloaded += n;
                        long now = System.currentTimeMillis();
                        // Limits progress reports to about four per second.
                        if (now - lastReport >= 250) {
                            lastReport = now;
                            // For example, 2 MiB in 4000 ms gives 524288 B/s; Math.max keeps the
                            // divisor at least 1 ms, and eta is the remaining bytes divided by
                            // that speed.
                            double speed = (downloaded - startBytes) * 1000.0 / Math.max(1, now - startedAt);
                            long eta = speed > 0 ? (long) ((total - downloaded) / speed) : 0;
                            report(DownloadStep.DOWNLOADING, percentOf(downloaded, total), speed, eta,
                                    "Скачивание файлов игры...");
                        }
                    }
                }
            } finally {
                // Cleared before disconnecting, so a later stop finds no connection to close.
                connection = null;
                conn.disconnect();
            }
        }

        private void extract(File archive, File gameDir) throws Exception {
            // The trailing separator keeps a sibling folder that shares the prefix, such as
            // "game2" next to "game", from passing the check below.
            String root = gameDir.getCanonicalPath() + File.separator;
            try (ZipFile zip = new ZipFile(archive)) {
                int count = zip.size();
                int done = 0;
                int shown = -1;
                byte[] buffer = new byte[64 * 1024];
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements() && !stopped) {
                    ZipEntry entry = entries.nextElement();
                    // Progress counts entries, not bytes; done++ uses the old value, so the first
                    // entry shows 0, and a report is sent only when the percent changes.
                    int percent = percentOf(done++, count);
                    if (percent != shown) {
                        shown = percent;
                        report(DownloadStep.EXTRACTING, percent, 0, 0, "Распаковка файлов игры...");
                    }
                    File target = new File(gameDir, entry.getName());
                    // getCanonicalPath resolves ".." parts and links, so an entry such as "../x"
                    // ends up outside root.
                    if (!target.getCanonicalPath().startsWith(root)) continue; // outside the game folder
                    if (entry.isDirectory()) {
                        target.mkdirs();
                        continue;
                    }
                    // Parent folders are created here because an archive need not list directory
                    // entries before its files.
                    target.getParentFile().mkdirs();
                    try (InputStream in = zip.getInputStream(entry);
                         OutputStream out = new FileOutputStream(target)) {
                        int n;
                        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                    }
                }
            }
        }

        private void report(DownloadStep step, int percent, double speed, long eta, String text) {
            ProgressInfo info = new ProgressInfo();
            info.step = step;
            info.percent = percent;
            info.bytesDownloaded = downloaded;
            info.totalBytes = total;
            info.speedBytesPerSec = speed;
            info.etaSeconds = eta;
            info.statusText = text;
            for (DownloadListener l : listeners) l.onProgress(info);
        }
    }

    private static int percentOf(long part, long whole) {
        // For example, 512 of 1024 gives 50; a part larger than the whole is capped at 100, and a
        // whole of 0 gives 0.
        return whole > 0 ? (int) Math.min(100, part * 100 / whole) : 0;
    }

    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) digest.update(buffer, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lowercase hex digits, so the result has 64 characters.
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * Children are deleted first, since File.delete does not remove a folder that still has
     * contents; listFiles returns null for a plain file.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        file.delete();
    }
}
