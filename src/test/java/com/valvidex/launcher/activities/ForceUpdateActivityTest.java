/*
 * Checks that ForceUpdateActivity takes the target version and APK address from intent extras when
 * they are given, and otherwise from the manifest that ManifestManager cached on disk. It shows
 * them in the version pill and opens the APK with ACTION_VIEW, and pressing back does not close
 * it. resetManifestManager runs before the extras case and again after the cache file is written,
 * so the manager's memory cannot stand in for that file.
 */
package com.valvidex.launcher.activities;

import static com.valvidex.launcher.LauncherTestSupport.resetManifestManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.valvidex.game.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ForceUpdateActivityTest {

    /**
     * The test only compares this address with the data of the started intent.
     */
    private static final String APK = "http://127.0.0.1:1/launcher/new.apk";

    private static ForceUpdateActivity start(Intent intent) {
        return Robolectric.buildActivity(ForceUpdateActivity.class, intent).setup().get();
    }

    private static String pill(ForceUpdateActivity a) {
        return ((TextView) a.findViewById(R.id.tv_version_pill)).getText().toString();
    }

    private static String opened(ForceUpdateActivity a) {
        a.findViewById(R.id.btn_download_apk).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        // Null means the button started nothing. Otherwise the action and the data are joined with
        // a space, so one comparison checks both.
        return open == null ? null : open.getAction() + " " + open.getDataString();
    }

    @Test
    public void updateScreenShowsVersionOpensApkAndIgnoresBack() throws Exception {
        resetManifestManager();
        Context app = RuntimeEnvironment.getApplication();
        ForceUpdateActivity a = start(new Intent(app, ForceUpdateActivity.class)
                .putExtra(ForceUpdateActivity.EXTRA_APK_URL, APK)
                .putExtra(ForceUpdateActivity.EXTRA_REMOTE_VERSION_NAME, "0.2")
                .putExtra(ForceUpdateActivity.EXTRA_REMOTE_VERSION_CODE, 114));
        // The current version "0.1" comes from the app under test, and the new one, "0.2", from
        // the extra.
        assertEquals("Сейчас: 0.1  →  новая версия: 0.2", pill(a));
        assertEquals(Intent.ACTION_VIEW + " " + APK, opened(a));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Both the down and the up event of back are sent, and the activity is still not
        // finishing.
        assertFalse(a.isFinishing());

        // No extras, no manifest: nothing to open.
        ForceUpdateActivity none = start(null);
        // With no extras and no manifest, the new version is blank, the button opens nothing, and
        // a toast explains why.
        assertEquals("Сейчас: 0.1  →  новая версия: ", pill(none));
        assertNull(opened(none));
        assertEquals("Ссылка на скачивание не задана", ShadowToast.getTextOfLatestToast());

        // No extras: the manifest ManifestManager cached on disk.
        Files.write(new File(app.getFilesDir(), "manifest_cache.json").toPath(), ("{\"schema\":1,\"launcher\":"
                + "{\"version_code\":115,\"version_name\":\"0.3\",\"apk_url\":\"" + APK + "\"}}")
                .getBytes(StandardCharsets.UTF_8));
        // The reset makes the next start read the file just written, instead of a manifest already
        // in memory.
        resetManifestManager();
        ForceUpdateActivity cached = start(null);
        assertEquals("Сейчас: 0.1  →  новая версия: 0.3", pill(cached));
        assertEquals(Intent.ACTION_VIEW + " " + APK, opened(cached));
    }
}
