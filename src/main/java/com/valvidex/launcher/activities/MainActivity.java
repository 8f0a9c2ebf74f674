/*
 * Main launcher screen: shows the saved nickname, checks whether game files exist on storage, and
 * checks a remote manifest for the required launcher version. It also routes to the server list,
 * download, settings and update screens. onCreate binds views and listeners and asks for storage
 * access. Each onResume refreshes the nickname, runs the file scan on a single background thread
 * and fetches the manifest. The scan stores its result in volatile fields and posts a UI update.
 * The manifest check may replace this screen with the update screen. The game-data card's click
 * reads the cached scan result rather than rescanning.
 */
package com.valvidex.launcher.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.valvidex.Config;
import com.valvidex.Utils;
import com.valvidex.game.BuildConfig;
import com.valvidex.game.R;
import com.valvidex.launcher.dialogs.DiagDialog;
import com.valvidex.launcher.network.ManifestManager;
import com.valvidex.launcher.network.model.LauncherManifest;
import com.valvidex.launcher.util.NicknameHelper;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Main hub screen.
 *
 * Координирует четыре компонента:
 *   1. Nickname     — {@link NicknameHelper}
 *   2. Game data    — check filesystem, save selected SAMP path to Config
 *   3. Play action  — запускает ChooseServerActivity
 *   4. Launcher upd — проверка обновления через ManifestManager
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    // ── Card / views ──────────────────────────────────────────────────────────
    private TextView  tvNickname;
    private View layoutNickname;
    private ImageButton btnEditNickname;
    private View btnSettings;
    private View btnSocialVk;
    private View btnSocialMax;
    private View            cardGameData;
    private ImageView       ivStatusIcon;
    private TextView        tvStatusDesc;
    private Button          btnDownloadData;
    private View       btnPlay;

    // ── Back-button double-tap ────────────────────────────────────────────────
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Handler bound to the looper of the thread that builds the activity; its only job here is the
     * delayed reset of the back-press flag, and onDestroy clears it.
     */
    private final android.os.Handler handler = new android.os.Handler();

    /** Executor for filesystem checks on a background thread. */
    private final ExecutorService dataCheckExecutor = Executors.newSingleThreadExecutor();

    /** Cached result of the last filesystem check. */
    private volatile GameDataStatus cachedStatus = GameDataStatus.MISSING;
    /**
     * Both cached fields are volatile because the executor thread writes them and the UI thread
     * reads them. cachedStatus starts as MISSING, so a card tap before the first scan finishes
     * still opens the download screen.
     */
    private volatile boolean cachedIsInterrupted = false;

    /**
     * COMPLETE means all five required top-level folders were found non-empty in one directory;
     * INCOMPLETE means some were, or a partial-install marker exists; MISSING means neither.
     */
    public enum GameDataStatus { COMPLETE, INCOMPLETE, MISSING }

    // ══════════════════════════════════════════════════════════════════════════
    // Lifecycle
    // ══════════════════════════════════════════════════════════════════════════

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initViews();
        setupClickListeners();

        // Storage access is checked once per creation, not on resume, so returning from the
        // settings screen does not re-prompt.
        checkStoragePermission();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the foreground so a nickname edited elsewhere, files downloaded
        // on another screen, or a newly published launcher version are picked up.
        refreshNickname();
        refreshGameDataStatusAsync();
        checkManifestAndUpdate();
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Init
    // ══════════════════════════════════════════════════════════════════════════

    private void initViews() {
        tvNickname       = findViewById(R.id.tv_nickname);
        layoutNickname   = findViewById(R.id.layout_nickname);
        btnEditNickname  = findViewById(R.id.btn_edit_nickname);
        btnSettings      = findViewById(R.id.btn_settings);
        btnSocialVk      = findViewById(R.id.btn_social_vk);
        btnSocialMax     = findViewById(R.id.btn_social_max);
        cardGameData     = findViewById(R.id.card_game_data);
        ivStatusIcon     = findViewById(R.id.iv_status_icon);
        tvStatusDesc     = findViewById(R.id.tv_status_desc);
        btnDownloadData  = findViewById(R.id.btn_download_data);
        btnPlay          = findViewById(R.id.btn_play);
    }

    /**
     * Each listener is attached only if its view was found, so a layout lacking one of these ids
     * skips that control instead of crashing.
     */
    private void setupClickListeners() {

        // ── Nickname edit ─────────────────────────────────────────────────────
        View.OnClickListener editNickListener = v ->
                NicknameHelper.showEditNicknameDialog(this, newNickname -> {
                    if (tvNickname != null) {
                        tvNickname.setText(newNickname);
                    }
                });
        if (layoutNickname  != null) layoutNickname .setOnClickListener(editNickListener);
        if (btnEditNickname != null) btnEditNickname.setOnClickListener(editNickListener);

        // ── Diagnostics Dialog (long press) ──────────────────────────────────────
        View.OnTouchListener diagTouchListener = new View.OnTouchListener() {
            // One handler and runnable per listener instance, shared by the card and the status
            // text, so a press on either arms the same pending dialog.
            private final android.os.Handler diagHandler = new android.os.Handler(android.os.Looper.getMainLooper());
            private final Runnable diagRunnable = () -> {
                DiagDialog.show(MainActivity.this);
            };

            @Override
            public boolean onTouch(View v, android.view.MotionEvent event) {
                if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                    // Holding for 3000 ms without lifting posts the diagnostics dialog; lifting or
                    // cancelling earlier removes it. ACTION_MOVE is ignored, so dragging while
                    // held does not cancel.
                    diagHandler.postDelayed(diagRunnable, 3000); // 3 seconds long press
                } else if (event.getAction() == android.view.MotionEvent.ACTION_UP || event.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
                    diagHandler.removeCallbacks(diagRunnable);
                }
                // Returning false leaves the event unconsumed, so the card's normal click listener
                // still receives the tap.
                return false;
            }
        };
        if (cardGameData != null) cardGameData.setOnTouchListener(diagTouchListener);
        if (tvStatusDesc != null) tvStatusDesc.setOnTouchListener(diagTouchListener);

        // ── Navigation ────────────────────────────────────────────────────────
        if (btnSettings != null) {
            btnSettings.setOnClickListener(v -> openSettings());
        }
        if (btnSocialVk != null) {
            btnSocialVk.setOnClickListener(v -> openUrl("https://vk.ru/example_community"));
        }
        if (btnSocialMax != null) {
            btnSocialMax.setOnClickListener(v -> openUrl("https://max.ru/example_channel"));
        }

        // "Скачать файлы" → DataDownloadActivity
        View.OnClickListener downloadClickListener = v ->
                startActivity(new Intent(this, DataDownloadActivity.class));
        if (btnDownloadData != null) btnDownloadData.setOnClickListener(downloadClickListener);

        // Карточка-заглушка также ведёт на скачивание, но если файлы УЖЕ скачаны — ничего не делает
        if (cardGameData != null) cardGameData.setOnClickListener(v -> {
            // COMPLETE is the only status for which the tap does nothing; the check uses the
            // cached result from the last background scan.
            if (cachedStatus == GameDataStatus.MISSING || cachedStatus == GameDataStatus.INCOMPLETE) {
                startActivity(new Intent(this, DataDownloadActivity.class));
            }
        });

        // Большая кнопка "Играть" — запускает список серверов
        if (btnPlay != null) btnPlay.setOnClickListener(v -> onPlayClicked());
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Nickname
    // ══════════════════════════════════════════════════════════════════════════

    private void refreshNickname() {
        if (tvNickname != null) {
            String nick = NicknameHelper.getNickname(this);
            // An empty stored nickname shows the hint resource instead of blank text.
            if (nick.isEmpty()) {
                tvNickname.setText(R.string.home_nickname_hint);
            } else {
                tvNickname.setText(nick);
            }
        }
    }

    public void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    private void openUrl(String url) {
        // If Links.isSet rejects the URL the tap is silently ignored; otherwise any failure to
        // start the view intent, such as no app able to handle it, shows an error toast.
        if (!com.valvidex.launcher.network.Links.isSet(url)) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            Toasty.error(this, "Не получилось открыть ссылку", Toast.LENGTH_SHORT).show();
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Manifest Check
    // ══════════════════════════════════════════════════════════════════════════

    private void checkManifestAndUpdate() {
        // Both callbacks funnel into checkForceUpdate; on error the check runs only when a
        // fallback manifest was supplied, otherwise nothing happens.
        ManifestManager.getInstance().fetchManifest(this, new ManifestManager.ManifestCallback() {
            @Override
            public void onSuccess(LauncherManifest manifest) {
                checkForceUpdate(manifest);
            }

            @Override
            public void onError(Exception e, LauncherManifest fallbackManifest) {
                // При ошибке используем резервный манифест, если он есть
                if (fallbackManifest != null) {
                    checkForceUpdate(fallbackManifest);
                }
            }
        });
    }

    private void checkForceUpdate(LauncherManifest manifest) {
        if (manifest == null || manifest.getLauncher() == null) return;

        int remoteVerCode = manifest.getLauncher().getVersionCode();
        // Version code of this launcher build
        int currentVerCode = BuildConfig.VERSION_CODE;

        // Any mismatch counts, including a remote code lower than the local one. Example: remote
        // 12 and local 11 redirect, remote 10 and local 11 also redirect, and remote 0 or negative
        // is treated as unset and ignored.
        if (remoteVerCode > 0 && remoteVerCode != currentVerCode) {
            if (BuildConfig.DEBUG) {
                // DEBUG build: log only, do not block or redirect
                Log.i(TAG, "Launcher version mismatch (DEBUG build, not blocking): "
                        + currentVerCode + " vs " + remoteVerCode);
            } else {
                // Versions differ — redirect to update screen
                Intent intent = new Intent(this, ForceUpdateActivity.class);
                intent.putExtra(ForceUpdateActivity.EXTRA_APK_URL, manifest.getLauncher().getApkUrl());
                intent.putExtra(ForceUpdateActivity.EXTRA_REMOTE_VERSION_NAME, manifest.getLauncher().getVersionName());
                intent.putExtra(ForceUpdateActivity.EXTRA_REMOTE_VERSION_CODE, remoteVerCode);
                // NEW_TASK with CLEAR_TASK wipes the existing back stack, so Back on the update
                // screen cannot return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                // finish() also stops this screen from continuing its own work after the redirect.
                finish(); // Закрываем MainActivity
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Play
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Play всегда открывает список серверов, без проверки данных.
     */
    private void onPlayClicked() {
        startActivity(new Intent(this, ChooseServerActivity.class));
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Game Data Status
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Runs the filesystem check on dataCheckExecutor and posts the result
     * back to the UI thread.
     */
    private void refreshGameDataStatusAsync() {
        // The single-thread executor runs scans from repeated onResume calls one after another,
        // never in parallel, so cached fields are written in order.
        dataCheckExecutor.execute(() -> {
            // Heavy I/O — keep off the main thread
            GameDataStatus status          = getGameDataStatus();
            cachedStatus                   = status;
            // The interruption flag is read from Config.GAME_PATH after evaluateGameDataStatus has
            // run, and that method calls Config.setGamePath on the directory it picks, so the
            // order of these two lines matters.
            cachedIsInterrupted            = hasInterruptedInstall(new File(Config.GAME_PATH));

            // Result back on the main thread
            runOnUiThread(() -> updateGameDataStatusUI(status, cachedIsInterrupted));
        });
    }

    /** Synchronous check — callers must dispatch to a background thread if needed. */
    public GameDataStatus getGameDataStatus() {
        return evaluateGameDataStatus(this);
    }

    /** Detects interruption markers in the scratch directory. */
    public static boolean hasInterruptedInstall(File gameDir) {
        // Looks only one level into a fixed hidden scratch subfolder of the given directory; a
        // missing directory, a missing or non-directory scratch entry, or an empty or unreadable
        // listing all mean no interruption.
        if (gameDir == null || !gameDir.exists()) return false;
        File scratch = new File(gameDir, ".glory_tmp");
        if (!scratch.exists() || !scratch.isDirectory()) return false;
        File[] entries = scratch.listFiles();
        if (entries == null || entries.length == 0) return false;
        for (File entry : entries) {
            String name = entry.getName().toLowerCase(Locale.US);
            // Names are lower-cased with Locale.US before matching, so "Data.ZIP" counts as a zip;
            // any name containing "extract" also counts, whatever its suffix.
            if (   name.endsWith(".zip")
                || name.endsWith(".part")
                || name.endsWith(".tmp")
                || name.contains("extract")) {
                return true;
            }
        }
        return false;
    }

    /** Evaluates the SAMP folder completeness and returns a {@link GameDataStatus}. */
    public static GameDataStatus evaluateGameDataStatus(Context context) {
        String extRoot;
        try {
            File ext = Environment.getExternalStorageDirectory();
            // If the external storage root is null or throws, extRoot stays empty and every
            // candidate built from it becomes an empty string, skipped later.
            extRoot = ext != null ? ext.getAbsolutePath() : "";
        } catch (Exception e) {
            extRoot = "";
        }

        // Candidates are tried in this order; on equal folder counts the earlier one wins, because
        // later ties do not replace the selection.
        String[] candidatePaths = new String[] {
                Config.GAME_PATH,
                "/storage/emulated/0/GloryMobile/",
                "/storage/emulated/0/GloryMobile/files/",
                extRoot.isEmpty() ? "" : extRoot + "/GloryMobile/",
                extRoot.isEmpty() ? "" : extRoot + "/GloryMobile/files/",
                "/storage/emulated/0/GTA/",
                "/storage/emulated/0/GTA/files/",
                extRoot.isEmpty() ? "" : extRoot + "/Android/data/com.gloryrp.app/files/",
                extRoot.isEmpty() ? "" : extRoot + "/Android/data/com.valvidex.game/files/"
        };

        File selectedDir = null;
        int maxPresentCount = 0;
        boolean selectedInterrupted = false;
        // A folder counts only if it exists, is a directory and lists at least one entry, so an
        // empty "models" folder adds nothing to count.
        String[] topFolders = new String[] { "anim", "data", "models", "texdb", "SAMP" };

        for (String p : candidatePaths) {
            if (p == null || p.isEmpty()) continue;
            String path = p.endsWith("/") ? p : p + "/";
            File dir = new File(path);
            if (!dir.exists() || !dir.isDirectory()) continue;

            int count = 0;
            for (String folderName : topFolders) {
                File f = new File(dir, folderName);
                if (f.exists() && f.isDirectory()) {
                    String[] list = f.list();
                    if (list != null && list.length > 0) {
                        count++;
                    }
                }
            }

            boolean interrupted = hasInterruptedInstall(dir);
            // An interrupted directory is always selected, even with a lower count, and resets
            // maxPresentCount to its own count. Example: A has 3 folders, B has 1 and is
            // interrupted, C has 2. A is chosen, then B with max 1, then C because 2 > 1, and C
            // ends selected. Config.setGamePath is called on every change, so the last selected
            // path wins.
            if (count > maxPresentCount || (count == maxPresentCount && selectedDir == null) || interrupted) {
                maxPresentCount = count;
                selectedDir = dir;
                selectedInterrupted = interrupted;

                // Обновляем путь игры в Config на найденный путь
                Config.setGamePath(path);
            }

            // Stops scanning at the first directory with all five folders; later candidates, even
            // interrupted ones, are not examined.
            if (count == 5) break; // Идеальный путь найден
        }

        // No candidate existed as a directory; the default path is still checked for
        // partial-download markers. Only when a directory was selected does Utils.prepareSampDir
        // run on it.
        if (selectedDir == null) {
            // Check default path for partial downloads
            File defaultDir = new File(Config.GAME_PATH);
            if (hasInterruptedInstall(defaultDir)) {
                return GameDataStatus.INCOMPLETE;
            }
            return GameDataStatus.MISSING;
        }

        // Prepare the SAMP directory in the selected path
        Utils.prepareSampDir(selectedDir.getAbsolutePath());

        // Five folders give COMPLETE unless that directory holds interruption markers; one to four
        // give INCOMPLETE; zero gives MISSING unless interrupted.
        if (maxPresentCount == 5) {
            return selectedInterrupted ? GameDataStatus.INCOMPLETE : GameDataStatus.COMPLETE;
        }

        if (maxPresentCount > 0) {
            return GameDataStatus.INCOMPLETE; // Нашли похожую папку, но не хватает файлов
        }

        return selectedInterrupted ? GameDataStatus.INCOMPLETE : GameDataStatus.MISSING;
    }

    private void updateGameDataStatusUI(GameDataStatus status, boolean isInterrupted) {
        // If any of the three status views is missing, the UI is left unchanged.
        if (ivStatusIcon == null || tvStatusDesc == null || btnDownloadData == null) return;

        switch (status) {
            case COMPLETE:
                ivStatusIcon.setImageResource(R.drawable.ic_data_complete);
                tvStatusDesc.setText(R.string.home_data_complete);
                btnDownloadData.setVisibility(View.GONE);
                break;

            case INCOMPLETE:
                ivStatusIcon.setImageResource(R.drawable.ic_data_incomplete);
                // Interrupted installs show a resume prompt with the button visible; a plain
                // partial folder hides the button, leaving the card tap as the way to the download
                // screen.
                if (isInterrupted) {
                    tvStatusDesc.setText("Установка не закончена — продолжить");
                    btnDownloadData.setText("Продолжить установку");
                    btnDownloadData.setVisibility(View.VISIBLE);
                } else {
                    tvStatusDesc.setText(R.string.home_data_incomplete);
                    btnDownloadData.setVisibility(View.GONE);
                }
                break;

            default: // MISSING
                ivStatusIcon.setImageResource(R.drawable.ic_data_missing);
                tvStatusDesc.setText(R.string.home_data_missing);
                btnDownloadData.setText("Скачать файлы");
                btnDownloadData.setVisibility(View.VISIBLE);
                break;
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Permissions / Lifecycle
    // ══════════════════════════════════════════════════════════════════════════

    private void checkStoragePermission() {
        if (!Utils.hasStoragePermission(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("Нужен доступ к памяти")
                    .setMessage("Чтобы читать файлы игры, разрешите приложению доступ к файлам.")
                    .setCancelable(true)
                    .setPositiveButton("Открыть настройки", (dialog, which) -> {
                        try {
                            // On Android 11 and later all-files access is granted only through its
                            // own settings page; earlier versions use the runtime request with
                            // request code 100.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                intent.setData(android.net.Uri.parse("package:" + getPackageName()));
                                startActivity(intent);
                            } else {
                                ActivityCompat.requestPermissions(this, new String[]{
                                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, 100);
                            }
                        } catch (Exception e) {
                            // Any failure to start either path falls back to this app's general
                            // details settings page.
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(android.net.Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("Позже", (dialog, which) -> dialog.dismiss())
                    .show();
        }
    }

    @Override
    public void onBackPressed() {
        // A second Back within 2000 ms of the first exits; otherwise the first press only sets the
        // flag, shows the toast and schedules the reset. Example: presses at 0 ms and 1500 ms
        // exit, presses at 0 ms and 2500 ms just show the toast again.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toasty.info(this, "Нажмите «Назад» ещё раз, чтобы выйти", Toast.LENGTH_SHORT).show();
        handler.postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending flag-reset runnable so it cannot run after the activity is gone.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // shutdownNow interrupts a running scan and discards queued ones; the executor cannot be
        // reused afterwards.
        dataCheckExecutor.shutdownNow();
    }
}
