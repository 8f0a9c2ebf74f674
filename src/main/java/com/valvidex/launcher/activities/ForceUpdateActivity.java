/*
 * Shows a screen that blocks the launcher until a newer APK is fetched. onCreate takes the APK URL
 * and remote version name from the intent extras, or from ManifestManager's manifest if the intent
 * gives no URL. It shows the current and remote versions in one line and wires the button to open
 * the URL in another app. Back presses are ignored, and touches outside do not close it.
 */
package com.valvidex.launcher.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valvidex.game.BuildConfig;
import com.valvidex.game.R;
import com.valvidex.launcher.network.ManifestManager;
import com.valvidex.launcher.network.model.LauncherManifest;
import com.valvidex.launcher.util.FormatUtils;

public class ForceUpdateActivity extends AppCompatActivity {

    public static final String EXTRA_APK_URL = "extra_apk_url";
    public static final String EXTRA_REMOTE_VERSION_CODE = "extra_remote_version_code";
    public static final String EXTRA_REMOTE_VERSION_NAME = "extra_remote_version_name";

    private String apkUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_force_update);

        TextView tvVersionPill = findViewById(R.id.tv_version_pill);
        Button btnDownloadApk = findViewById(R.id.btn_download_apk);

        Intent intent = getIntent();
        apkUrl = (intent != null) ? intent.getStringExtra(EXTRA_APK_URL) : null;
        String remoteVerName = (intent != null) ? intent.getStringExtra(EXTRA_REMOTE_VERSION_NAME) : null;

        // Fallback to ManifestManager if values were not provided via Intent
        if (apkUrl == null || apkUrl.isEmpty()) {
            // The manifest is used only when the intent gave no URL. In that case both the URL and
            // the version name come from it, replacing any version name the intent carried. A null
            // manifest or launcher section leaves the intent values as they were.
            LauncherManifest manifest = ManifestManager.getInstance().getManifest(this);
            if (manifest != null && manifest.getLauncher() != null) {
                apkUrl = manifest.getLauncher().getApkUrl();
                remoteVerName = manifest.getLauncher().getVersionName();
            }
        }

        // Set current and remote version names
        String currentVer = BuildConfig.VERSION_NAME;
        if (remoteVerName == null || remoteVerName.isEmpty()) {
            // Normalizes a missing version name so the pill text never shows the word null.
            remoteVerName = "";
        }
        
        String pillText = "Сейчас: " + FormatUtils.toDisplayDigits(currentVer) + "  →  новая версия: " + FormatUtils.toDisplayDigits(remoteVerName);
        tvVersionPill.setText(pillText);

        btnDownloadApk.setOnClickListener(v -> {
            // Checked again at tap time because both the intent and the manifest can leave the URL
            // null or empty.
            if (apkUrl != null && !apkUrl.isEmpty()) {
                try {
                    // Uri.parse does not validate the string, so failures surface in
                    // startActivity, for example ActivityNotFoundException when no app can open
                    // the link; the catch turns any of them into a toast.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl));
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(browserIntent);
                } catch (Exception e) {
                    Toast.makeText(this, "Не получилось открыть ссылку на скачивание", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "Ссылка на скачивание не задана", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Block back button press
    @Override
    public void onBackPressed() {
        // Intentionally blocked during forced updates
    }
}
