/*
 * Runs the data download screen: onCreate binds the views and starts DataDownloadService with the
 * launcher manifest, and the activity then listens to the service while it is in the foreground.
 * Progress callbacks drive the percent, byte, speed and ETA texts and the four step indicators.
 * onComplete and onError switch the bottom area between the pause/cancel row, a retry button and a
 * finish button. The isPaused flag is shared by the pause button and by onProgress, which keeps it
 * in line with the step the service reports.
 */
package com.valvidex.launcher.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valvidex.game.R;
import com.valvidex.launcher.network.ManifestManager;
import com.valvidex.launcher.network.model.LauncherManifest;
import com.valvidex.launcher.services.DataDownloadService;
import com.valvidex.launcher.util.FormatUtils;

/**
 * Download / installation screen.
 * <p>
 * Shows real-time progress, speed, ETA and step states.
 * </p>
 */
public class DataDownloadActivity extends AppCompatActivity
        implements DataDownloadService.DownloadListener {

    // ── Views ──────────────────────────────────────────────────────────
    private TextView   tvProgressPercent;
    private TextView   tvProgressBytes;
    private ProgressBar pbDownload;
    private TextView   tvDownloadSpeed;
    private TextView   tvDownloadEta;
    private TextView   tvStatusMessage;

    // Step indicators
    private TextView step1Badge, step1Text;
    private TextView step2Badge, step2Text;
    private TextView step3Badge, step3Text;
    private TextView step4Badge, step4Text;

    // Action buttons
    private LinearLayout layoutActions;
    private Button       btnPauseResume;
    private Button       btnCancel;
    private Button       btnRetry;
    private Button       btnFinish;

    /**
     * Tracks which action the pause/resume button performs next; the button flips it, and
     * onProgress overwrites it when the service reports PAUSED or DOWNLOADING.
     */
    private boolean isPaused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Keep screen on during download
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        setContentView(R.layout.activity_data_download);

        initViews();
        setupListeners();

        // Start the download service
        LauncherManifest manifest = ManifestManager.getInstance().getManifest(this);
        // The service is started on every onCreate, but progress reaches this screen only after
        // onResume registers the listener.
        DataDownloadService.start(this, manifest);
    }

    // ── Setup ──────────────────────────────────────────────────────────

    private void initViews() {
        tvProgressPercent = findViewById(R.id.tv_progress_percent);
        tvProgressBytes   = findViewById(R.id.tv_progress_bytes);
        pbDownload        = findViewById(R.id.pb_download);
        tvDownloadSpeed   = findViewById(R.id.tv_download_speed);
        tvDownloadEta     = findViewById(R.id.tv_download_eta);
        tvStatusMessage   = findViewById(R.id.tv_status_message);

        step1Badge = findViewById(R.id.step_1_badge);
        step1Text  = findViewById(R.id.step_1_text);
        step2Badge = findViewById(R.id.step_2_badge);
        step2Text  = findViewById(R.id.step_2_text);
        step3Badge = findViewById(R.id.step_3_badge);
        step3Text  = findViewById(R.id.step_3_text);
        step4Badge = findViewById(R.id.step_4_badge);
        step4Text  = findViewById(R.id.step_4_text);

        layoutActions  = findViewById(R.id.layout_actions);
        btnPauseResume = findViewById(R.id.btn_pause_resume);
        btnCancel      = findViewById(R.id.btn_cancel);
        btnRetry       = findViewById(R.id.btn_retry);
        btnFinish      = findViewById(R.id.btn_finish);
    }

    private void setupListeners() {
        // The flag and label change before the service call, so the next tap does the opposite
        // action even before the service reports the new state.
        btnPauseResume.setOnClickListener(v -> {
            if (isPaused) {
                isPaused = false;
                btnPauseResume.setText("");
                DataDownloadService.resume(this);
            } else {
                isPaused = true;
                btnPauseResume.setText("");
                DataDownloadService.pause(this);
            }
        });

        btnCancel.setOnClickListener(v -> {
            // Closes without setting a result, so the caller receives the default RESULT_CANCELED.
            DataDownloadService.cancel(this);
            finish();
        });

        btnRetry.setOnClickListener(v -> {
            // Reset UI and start fresh download
            layoutActions.setVisibility(View.VISIBLE);
            btnRetry.setVisibility(View.GONE);
            tvStatusMessage.setTextColor(0xFFDFD7EE);
            LauncherManifest manifest = ManifestManager.getInstance().getManifest(this);
            DataDownloadService.start(this, manifest);
        });

        btnFinish.setOnClickListener(v -> {
            // RESULT_OK is set only here, and this button becomes visible only in onComplete.
            setResult(RESULT_OK);
            finish();
        });
    }

    // ── Lifecycle ──────────────────────────────────────────────────────

    @Override
    protected void onResume() {
        super.onResume();
        // Listening only between onResume and onPause means updates sent while the screen is
        // hidden are not shown; the next onProgress after returning repaints every field.
        DataDownloadService.addListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DataDownloadService.removeListener(this);
    }

    // ── DataDownloadService.DownloadListener ───────────────────────────

    @Override
    public void onProgress(DataDownloadService.ProgressInfo info) {
        if (info == null) return;
        // runOnUiThread makes the view changes happen on the main thread, whichever thread the
        // service calls from.
        runOnUiThread(() -> {
            // Update step indicators
            updateSteps(info.step);

            // Update progress percent & bar
            tvProgressPercent.setText(FormatUtils.toDisplayDigits(info.percent) + "%");
            pbDownload.setProgress(info.percent);

            // Update bytes text
            String dlStr    = FormatUtils.formatBytes(info.bytesDownloaded);
            String totalStr = FormatUtils.formatBytes(info.totalBytes);
            tvProgressBytes.setText(dlStr + "" + totalStr);

            // Update speed & ETA
            tvDownloadSpeed.setText(FormatUtils.formatSpeed(info.speedBytesPerSec));
            // An ETA of 0 or below shows the --:-- placeholder instead of a duration.
            if (info.etaSeconds > 0) {
                tvDownloadEta.setText(FormatUtils.formatDuration(info.etaSeconds) + " осталось");
            } else {
                tvDownloadEta.setText("--:--");
            }

            // Update status text
            if (info.statusText != null && !info.statusText.isEmpty()) {
                // A null or empty statusText keeps the previous message rather than clearing it.
                tvStatusMessage.setText(info.statusText);
            }

            // Handle paused/resumed UI states
            if (info.step == DataDownloadService.DownloadStep.PAUSED) {
                // Keeps the flag in line with the service, so a pause or resume that did not come
                // from this button still leaves the button doing the right thing; other steps
                // leave the flag unchanged.
                isPaused = true;
                btnPauseResume.setText("");
            } else if (info.step == DataDownloadService.DownloadStep.DOWNLOADING) {
                isPaused = false;
                btnPauseResume.setText("");
            }
        });
    }

    @Override
    public void onComplete() {
        runOnUiThread(() -> {
            // Mark all steps done
            setStepDone(step1Badge, step1Text);
            setStepDone(step2Badge, step2Text);
            setStepDone(step3Badge, step3Text);
            setStepDone(step4Badge, step4Text);

            // Hide pause/cancel, show finish
            tvProgressPercent.setText(FormatUtils.toDisplayDigits("100") + "%");
            pbDownload.setProgress(100);
            tvDownloadSpeed.setText("");
            tvDownloadEta.setText("0:00");
            tvStatusMessage.setText("Файлы игры установлены. Можно играть!");
            tvStatusMessage.setTextColor(0xFF2ECC71);

            // Pause, cancel and retry are hidden, so finish is the only button left.
            layoutActions.setVisibility(View.GONE);
            btnRetry.setVisibility(View.GONE);
            btnFinish.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void onError(String message) {
        runOnUiThread(() -> {
            // A null message falls back to a fixed text; the progress figures keep their last
            // values.
            tvStatusMessage.setText(message != null ? message : "Ошибка при скачивании или установке файлов");
            tvStatusMessage.setTextColor(0xFFEF4444);

            // Show retry button
            layoutActions.setVisibility(View.GONE);
            btnRetry.setVisibility(View.VISIBLE);
            btnFinish.setVisibility(View.GONE);
        });
    }

    // ── Step helpers ───────────────────────────────────────────────────

    private void updateSteps(DataDownloadService.DownloadStep currentStep) {
        // Steps before the current one are shown as done, the current one as active and later ones
        // as pending; for VERIFYING that gives step 1 done, step 2 active, and steps 3 and 4
        // pending. CHECKING_SPACE and DOWNLOADING both mark step 1 active, and step 4 changes only
        // on COMPLETED. PAUSED and any other value fall to default and leave the indicators
        // unchanged.
        switch (currentStep) {
            case CHECKING_SPACE:
            case DOWNLOADING:
                setStepActive(step1Badge, step1Text);
                setStepPending(step2Badge, step2Text);
                setStepPending(step3Badge, step3Text);
                setStepPending(step4Badge, step4Text);
                break;
            case VERIFYING:
                setStepDone(step1Badge, step1Text);
                setStepActive(step2Badge, step2Text);
                setStepPending(step3Badge, step3Text);
                setStepPending(step4Badge, step4Text);
                break;
            case EXTRACTING:
                setStepDone(step1Badge, step1Text);
                setStepDone(step2Badge, step2Text);
                setStepActive(step3Badge, step3Text);
                setStepPending(step4Badge, step4Text);
                break;
            case COMPLETED:
                setStepDone(step1Badge, step1Text);
                setStepDone(step2Badge, step2Text);
                setStepDone(step3Badge, step3Text);
                setStepDone(step4Badge, step4Text);
                break;
            default:
                break;
        }
    }

    /**
     * Each step helper sets the badge drawable and both text colors, so any helper fully repaints
     * a step whatever state it was in before.
     */
    private void setStepActive(TextView badge, TextView text) {
        badge.setBackgroundResource(R.drawable.glory_bg_step_circle_active);
        badge.setTextColor(0xFFFFFFFF);
        text.setTextColor(0xFFF5A30A);
    }

    private void setStepDone(TextView badge, TextView text) {
        badge.setBackgroundResource(R.drawable.glory_bg_step_circle_done);
        badge.setTextColor(0xFFFFFFFF);
        text.setTextColor(0xFF2ECC71);
    }

    private void setStepPending(TextView badge, TextView text) {
        badge.setBackgroundResource(R.drawable.glory_bg_step_circle_pending);
        badge.setTextColor(0xFFA69BBB);
        text.setTextColor(0xFF7A6899);
    }

    // ── Back press ─────────────────────────────────────────────────────

    @Override
    public void onBackPressed() {
        // Default handling closes the screen without calling DataDownloadService.cancel; onPause
        // then removes the listener.
        super.onBackPressed();
    }
}
