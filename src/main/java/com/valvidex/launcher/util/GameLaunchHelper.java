package com.valvidex.launcher.util;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.valvidex.Utils;
import com.valvidex.game.BuildConfig;
import com.valvidex.launcher.activities.DataDownloadActivity;
import com.valvidex.launcher.activities.ForceUpdateActivity;
import com.valvidex.launcher.activities.MainActivity;
import com.valvidex.launcher.network.ManifestManager;
import com.valvidex.launcher.network.model.LauncherManifest;

import es.dmoral.toasty.Toasty;

public class GameLaunchHelper {

    private static final String TAG = "GameLaunchHelper";

    /**
     * Executes the "Play" button flow.
     * 1. Checks game data. If missing -> shows dialog offering to download it.
     * 
     * 2. Force Update check (blocking in release builds, only logged in debug builds).
     * 
     * 3. Checks nickname.
     * 4. If all good, calls Utils.handleServerPlay.
     *
     * @param activity Hosting activity
     * @param serverId ID of server to play
     * @param nickListener Callback when nickname is successfully updated via dialog
     */
    public static void executePlayFlow(Activity activity, int serverId, OnNicknameUpdatedListener nickListener) {
        if (activity == null || activity.isFinishing()) return;

        // 1. Data check
        MainActivity.GameDataStatus status = MainActivity.evaluateGameDataStatus(activity);
        if (status == MainActivity.GameDataStatus.MISSING) {
            new AlertDialog.Builder(activity)
                .setTitle("Файлы игры не найдены")
                .setMessage("Чтобы играть, сначала установите файлы игры.")
                .setPositiveButton("Скачать файлы игры", (dialog, which) -> {
                    activity.startActivity(new Intent(activity, DataDownloadActivity.class));
                })
                .setNegativeButton("Отмена", null)
                .show();
            // Ends the flow here. After downloading, the user has to start Play again.
            return;
        }

        // 2. Force update check (non-blocking in debug builds)
        LauncherManifest manifest = ManifestManager.getInstance().getManifest(activity);
        if (manifest != null && manifest.getLauncher() != null) {
            int remoteVerCode = manifest.getLauncher().getVersionCode();
            // This build's version code, compared against the remote code.
            int currentVerCode = BuildConfig.VERSION_CODE;
            
            // A remote code of 0 or below disables the check. The comparison is inequality, so a
            // remote code lower than this build's also triggers the update screen.
            if (remoteVerCode > 0 && remoteVerCode != currentVerCode) {
                if (!BuildConfig.DEBUG) {
                    Intent intent = new Intent(activity, ForceUpdateActivity.class);
                    intent.putExtra(ForceUpdateActivity.EXTRA_APK_URL, manifest.getLauncher().getApkUrl());
                    intent.putExtra(ForceUpdateActivity.EXTRA_REMOTE_VERSION_NAME, manifest.getLauncher().getVersionName());
                    intent.putExtra(ForceUpdateActivity.EXTRA_REMOTE_VERSION_CODE, remoteVerCode);
                    // Clears the back stack, and finish() closes this activity, so Back cannot
                    // return to the launcher.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    activity.finish();
                    return;
                } else {
                    // Non-blocking reminder
                    Log.i(TAG, "Forced update check (DEBUG build, not blocking): " + remoteVerCode + " vs " + currentVerCode);
                }
            }
        }

        // 3. Nickname check
        String nickname = NicknameHelper.getNickname(activity);
        NicknameHelper.ValidationResult val = NicknameHelper.validateNickname(activity, nickname);
        if (!val.isValid) {
            Toasty.warning(activity, val.errorMessage, Toast.LENGTH_LONG).show();
            // Saving a nickname here does not continue the flow. The listener is notified, but
            // play starts only after another press.
            NicknameHelper.showEditNicknameDialog(activity, newNickname -> {
                if (nickListener != null) {
                    nickListener.onNicknameUpdated(newNickname);
                }
            });
            return;
        }

        // 4. All checks passed
        Utils.handleServerPlay(activity, activity, serverId);
    }

    public interface OnNicknameUpdatedListener {
        void onNicknameUpdated(String nickname);
    }
}
