/*
 * Runs DataDownloadActivity and DataDownloadService against the local backend server in a
 * temporary game folder. The tests cover a full install, resuming a .part file through pause and
 * cancel, a checksum failure, and manifest or HTTP errors. Robolectric only records startService
 * calls, so every screen open and button click is followed by runStartedServices, which hands the
 * recorded intents to one service instance. Results arrive off the test thread and are awaited
 * with waitFor. The manifest must be cached in ManifestManager before a screen starts a job, which
 * loadManifest or the home screen takes care of.
 */
package com.valvidex.launcher.services;

import static com.valvidex.launcher.LauncherTestSupport.launcherWorld;
import static com.valvidex.launcher.LauncherTestSupport.resetManifestManager;
import static com.valvidex.launcher.LauncherTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.valvidex.game.R;
import com.valvidex.launcher.activities.DataDownloadActivity;
import com.valvidex.launcher.activities.MainActivity;
import com.valvidex.launcher.activities.MainActivity.GameDataStatus;
import com.valvidex.launcher.network.ManifestManager;
import com.valvidex.stubs.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DataDownloadServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BackendStandIn backend;
    private Application app;
    private File gameDir;
    /**
     * Created on the first started intent and reused for every later one, so pause, resume, cancel
     * and retry all reach a single service instance.
     */
    private ServiceController<DataDownloadService> service;
    /**
     * Raised before each startCommand so every delivery gets a distinct start id.
     */
    private int startId;
    /**
     * Holds every download screen opened, so tearDown can pause each one before the server closes.
     */
    private final List<ActivityController<DataDownloadActivity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        gameDir = tmp.newFolder("GloryMobile");
        backend = launcherWorld(gameDir);
    }

    @After
    public void tearDown() {
        for (ActivityController<DataDownloadActivity> screen : screens) screen.pause();
        backend.close();
    }

    @Test
    public void installsArchiveFromTheHomeScreen() throws Exception {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        String missing = app.getString(R.string.home_data_missing);
        // The home screen fetches the manifest on resume; the download screen reads it from there.
        waitFor(() -> missing.equals(text(home.get(), R.id.tv_status_desc))
                && ManifestManager.getInstance().getCachedManifest() != null);
        home.get().findViewById(R.id.btn_download_data).performClick();
        // The click only records the started intent; the test then opens it by hand so the
        // download screen gets the home screen's extras.
        Intent download = shadowOf(home.get()).getNextStartedActivity();
        home.pause().stop();
        DataDownloadActivity screen = openScreen(download);

        waitFor(() -> visible(screen, R.id.btn_finish));
        assertFalse(visible(screen, R.id.layout_actions));
        // After the install the .glory_tmp staging folder is gone and data/gta.dat is unpacked
        // into the game folder. The plain request line shows a fresh run sends no Range header.
        assertFalse(new File(gameDir, ".glory_tmp").exists());
        assertTrue(new File(gameDir, "data/gta.dat").isFile());
        assertTrue(backend.requests.contains("GET " + BackendStandIn.ARCHIVE_PATH));
        screen.findViewById(R.id.btn_finish).performClick();
        assertTrue(screen.isFinishing());

        // restart then resume runs the home screen's status check again, which now reports
        // complete data and hides the download button.
        home.restart().resume();
        String complete = app.getString(R.string.home_data_complete);
        waitFor(() -> complete.equals(text(home.get(), R.id.tv_status_desc)));
        assertFalse(visible(home.get(), R.id.btn_download_data));
    }

    /** A broken run's .part is continued with a Range request; pause keeps it, cancel leaves it for the home screen. */
    @Test
    public void pauseResumeAndCancelContinueFromPartialFile() throws Exception {
        // Half of the served archive is written as the .part file, which makes the status
        // INCOMPLETE before any screen opens.
        byte[] archive = backend.body(BackendStandIn.ARCHIVE_PATH);
        int half = archive.length / 2;
        File part = new File(gameDir, ".glory_tmp/gamedata.zip.part");
        part.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(archive, 0, half);
        }
        assertEquals(GameDataStatus.INCOMPLETE, MainActivity.evaluateGameDataStatus(app));
        loadManifest();

        // Each job stops at its first download report until the test lets it go.
        Semaphore reached = new Semaphore(0);
        // The latch sits in a one-element array so the listener sees each new latch, or null, as
        // the test swaps it in. Null lets the last run pass straight through.
        CountDownLatch[] gate = { new CountDownLatch(1) };
        DataDownloadService.DownloadListener blocker = new DataDownloadService.DownloadListener() {
            @Override
            public void onProgress(DataDownloadService.ProgressInfo info) {
                // Only DOWNLOADING reports block. Each one releases the semaphore so the test
                // knows a job reached the download, then waits at most 10 seconds for the gate.
                if (info.step != DataDownloadService.DownloadStep.DOWNLOADING || gate[0] == null) return;
                reached.release();
                try {
                    gate[0].await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            @Override public void onComplete() {}
            @Override public void onError(String message) {}
        };
        DataDownloadService.addListener(blocker);
        try {
            DataDownloadActivity screen = openScreen();
            waitFor(reached::tryAcquire);
            // Pause is clicked while the job is held at its report, and opening the gate
            // afterwards lets the job see the pause. The .part file still holds exactly half, so
            // no byte was appended.
            click(screen, R.id.btn_pause_resume);
            gate[0].countDown();
            waitFor(() -> "Пауза".equals(text(screen, R.id.tv_status_message)));
            assertEquals(half, part.length());

            gate[0] = new CountDownLatch(1);
            // The second click resumes, starting a new job that again stops at the gate; cancel
            // then finishes the screen while that job is held.
            click(screen, R.id.btn_pause_resume);
            waitFor(reached::tryAcquire);
            click(screen, R.id.btn_cancel);
            assertTrue(screen.isFinishing());
            gate[0].countDown();
            // Cancel leaves the partial file as it was, so the home screen still sees an
            // interrupted install.
            assertEquals(half, part.length());
            assertEquals(GameDataStatus.INCOMPLETE, MainActivity.evaluateGameDataStatus(app));

            gate[0] = null;
            // With the gate set to null, the third job runs to the end.
            DataDownloadActivity again = openScreen();
            waitFor(() -> visible(again, R.id.btn_finish));
        } finally {
            DataDownloadService.removeListener(blocker);
        }
        String range = "GET " + BackendStandIn.ARCHIVE_PATH + " Range: bytes=" + half + "-";
        // Each of the three jobs asks for the archive from the half offset onward, so the log
        // holds the same "bytes=N-" line three times, with N equal to half the archive length.
        assertEquals(3, backend.requests.stream().filter(range::equals).count());
        assertEquals(GameDataStatus.COMPLETE, MainActivity.evaluateGameDataStatus(app));
    }

    /** A bad checksum drops the archive and shows Retry; Retry downloads it again from the start. */
    @Test
    public void checksumMismatchShowsRetryAndRetryInstalls() throws Exception {
        String manifest = new String(backend.body(BackendStandIn.MANIFEST_PATH), "UTF-8");
        // Every sha256 value in the manifest becomes 00ff, which cannot match the served archive.
        backend.put(BackendStandIn.MANIFEST_PATH, manifest.replaceAll("\"sha256\": \"\\w+\"", "\"sha256\": \"00ff\""));
        loadManifest();
        DataDownloadActivity screen = openScreen();

        waitFor(() -> visible(screen, R.id.btn_retry));
        assertTrue(text(screen, R.id.tv_status_message).contains("контрольная сумма"));
        assertFalse(visible(screen, R.id.layout_actions));
        // After the mismatch the downloaded archive is dropped, so no interrupted install is left
        // and the status goes back to MISSING.
        assertFalse(MainActivity.hasInterruptedInstall(gameDir));
        assertEquals(GameDataStatus.MISSING, MainActivity.evaluateGameDataStatus(app));

        // The manifest is restored and fetched again because the download screen reads the cached
        // copy, not the server, when Retry starts a job.
        backend.put(BackendStandIn.MANIFEST_PATH, manifest);
        loadManifest();
        click(screen, R.id.btn_retry);
        waitFor(() -> visible(screen, R.id.btn_finish));
        assertEquals(GameDataStatus.COMPLETE, MainActivity.evaluateGameDataStatus(app));
    }

    /** No manifest, then (Retry) an HTTP error: each ends in its message and the Retry button. */
    @Test
    public void missingManifestAndHttpErrorShowRetry() throws Exception {
        // No manifest has been loaded in this test, so the first run fails on the manifest and
        // shows Retry.
        DataDownloadActivity screen = openScreen();
        waitFor(() -> visible(screen, R.id.btn_retry));
        assertTrue(text(screen, R.id.tv_status_message).contains("манифест"));

        // From here on the archive path answers 500 while the manifest loads normally, so the
        // retried job fails at the download.
        backend.fail(BackendStandIn.ARCHIVE_PATH, 500);
        loadManifest();
        click(screen, R.id.btn_retry);
        waitFor(() -> text(screen, R.id.tv_status_message).contains("HTTP 500"));
        assertTrue(visible(screen, R.id.btn_retry));
        assertFalse(visible(screen, R.id.btn_finish));
    }

    // ── Helpers ────────────────────────────────────────────────────────

    private DataDownloadActivity openScreen() {
        return openScreen(null);
    }

    private DataDownloadActivity openScreen(Intent intent) {
        // A null intent builds the screen as if it were opened with no extras, and setup runs
        // create, start and resume.
        ActivityController<DataDownloadActivity> screen = Robolectric.buildActivity(DataDownloadActivity.class, intent).setup();
        screens.add(screen);
        runStartedServices();
        return screen.get();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // A click can start the service, so the recorded intents are delivered right after it.
        runStartedServices();
    }

    /** Hands the intents the app started to the service, as Android would. */
    private void runStartedServices() {
        Intent intent;
        // Drains the queue of intents the app passed to startService, delivering each with
        // startCommand in the order they were started.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(DataDownloadService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private void loadManifest() throws Exception {
        // Clears ManifestManager's cached state so the next fetch reads the server's current
        // manifest, including any body swapped in with put.
        resetManifestManager();
        ManifestManager.getInstance().fetchManifest(app, null);
        // The fetch finishes on another thread, and polling keeps the test from opening a screen
        // before the manifest is cached.
        waitFor(() -> ManifestManager.getInstance().getCachedManifest() != null);
    }

    private static boolean visible(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
