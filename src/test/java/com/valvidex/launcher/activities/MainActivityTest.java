package com.valvidex.launcher.activities;

import static com.valvidex.launcher.LauncherTestSupport.allFilesAccess;
import static com.valvidex.launcher.LauncherTestSupport.find;
import static com.valvidex.launcher.LauncherTestSupport.gameData;
import static com.valvidex.launcher.LauncherTestSupport.launcherWorld;
import static com.valvidex.launcher.LauncherTestSupport.resetManifestManager;
import static com.valvidex.launcher.LauncherTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valvidex.game.R;
import com.valvidex.launcher.Preferences;
import com.valvidex.stubs.BackendStandIn;

import org.ini4j.Wini;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private BackendStandIn backend;
    private File game;

    @Before
    public void setUp() throws Exception {
        game = tmp.newFolder("game");
        // launcherWorld grants all-files access and resets ManifestManager, so each test starts
        // with no manifest in memory.
        backend = launcherWorld(game);
    }

    @After
    public void tearDown() {
        backend.close();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits for the card's text, then checks its icon and the download button. */
    private static void assertCard(MainActivity a, String desc, int icon, int download) throws Exception {
        // The card's text is set after the evaluation, so the test waits for the text first and
        // then checks the icon and the button it set alongside.
        waitFor(() -> desc.equals(text(a, R.id.tv_status_desc)));
        ImageView iv = a.findViewById(R.id.iv_status_icon);
        // The icon is identified by the resource id its drawable was created from.
        assertEquals(icon, shadowOf(iv.getDrawable()).getCreatedFromResId());
        assertEquals(download, a.findViewById(R.id.btn_download_data).getVisibility());
    }

    private static void pressBack(MainActivity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static String started(MainActivity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void homeScreenShowsHintAndGameDataCardFromTheGameFolder() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertEquals(a.getString(R.string.home_nickname_hint), text(a, R.id.tv_nickname));
        assertCard(a, a.getString(R.string.home_data_missing), R.drawable.ic_data_missing, View.VISIBLE);
        assertEquals("Скачать файлы", text(a, R.id.btn_download_data));

        gameData(game, "anim", "data", "models");
        // Pausing and resuming runs the evaluation again. Three of the five folders give an
        // incomplete card, with the download button hidden.
        c.pause().resume();
        assertCard(a, a.getString(R.string.home_data_incomplete), R.drawable.ic_data_incomplete, View.GONE);

        gameData(game, "texdb", "SAMP");
        c.pause().resume();
        assertCard(a, a.getString(R.string.home_data_complete), R.drawable.ic_data_complete, View.GONE);
        a.findViewById(R.id.card_game_data).performClick();
        // Clicking a complete card starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());

        gameData(game, ".glory_tmp");
        // The helper's "file" in ".glory_tmp" is not a marker; this ".part" file is, and it turns
        // the complete card into the resume-install card.
        new File(game, ".glory_tmp/gamedata.zip.part").createNewFile();
        c.pause().resume();
        assertCard(a, "Установка не закончена — продолжить", R.drawable.ic_data_incomplete, View.VISIBLE);
        assertEquals("Продолжить установку", text(a, R.id.btn_download_data));
        a.findViewById(R.id.btn_download_data).performClick();
        assertEquals(DataDownloadActivity.class.getName(), started(a));
    }

    @Test
    public void storagePromptWhenAccessIsMissingAndBackTwiceToLeave() {
        // MODE_ERRORED makes Environment.isExternalStorageManager report false, and that brings up
        // the prompt.
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        MainActivity denied = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof AlertDialog && prompt.isShowing());
        ((AlertDialog) prompt).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(denied).getNextStartedActivity().getAction());

        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        // The dialog count is taken before the second start, which shows that a start with access
        // granted opens no dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        pressBack(a);
        assertEquals("Нажмите «Назад» ещё раз, чтобы выйти", ShadowToast.getTextOfLatestToast());
        // After 2100 ms the window of the first press has passed, so the next press only warns
        // again. The press after that, within the window, finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        pressBack(a);
        assertFalse(a.isFinishing());
        pressBack(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void nicknameDialogRejectsABadNickAndSavesAGoodOne() throws Exception {
        // The SAMP folder has to exist for settings.ini to be written into it.
        new File(game, "SAMP").mkdirs();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.btn_edit_nickname).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        EditText input = find(root, EditText.class, e -> true);
        Button save = find(root, Button.class, b -> "Сохранить".contentEquals(b.getText()));

        input.setText("Ivan");
        // A nickname without "_" is refused: a toast, the dialog stays open and nothing is saved.
        save.performClick();
        assertEquals(a.getString(R.string.mustContains_), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals("", Preferences.getString(a, "NICKNAME", ""));

        input.setText(" Ivan_Petrov ");
        // Spaces around the name are trimmed before it is checked and saved.
        save.performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Ivan_Petrov", text(a, R.id.tv_nickname));
        assertEquals("Ivan_Petrov", Preferences.getString(a, "NICKNAME", ""));
        assertEquals("Ivan_Petrov", new Wini(new File(game, "SAMP/settings.ini")).get("client", "name"));

        // The row opens the dialog too; a new home screen shows the saved nick.
        a.findViewById(R.id.layout_nickname).performClick();
        // Each opening builds a new dialog rather than showing the earlier one again.
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Ivan_Petrov", text(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.tv_nickname));
    }

    @Test
    public void settingsAndLinksOpenFromTheHomeScreen() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.btn_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), started(a));

        a.findViewById(R.id.btn_social_vk).performClick();
        Intent vk = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, vk.getAction());
        assertEquals("https://vk.ru/example_community", vk.getDataString());
        a.findViewById(R.id.btn_social_max).performClick();
        assertEquals("https://max.ru/example_channel", shadowOf(a).getNextStartedActivity().getDataString());

        // An address Links.isSet refuses opens nothing and says nothing.
        java.lang.reflect.Method openUrl = MainActivity.class.getDeclaredMethod("openUrl", String.class);
        openUrl.setAccessible(true);
        openUrl.invoke(a, " ");
        openUrl.invoke(a, (Object) null);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void updateCheckLogsAnotherVersionCodeAndFallsBackToTheDiskCopy() throws Exception {
        // A manifest below schema 1 is refused and not kept.
        backend.put(BackendStandIn.MANIFEST_PATH, "{\"schema\":0,\"launcher\":{\"version_code\":114}}");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> logged("Manifest fetch failed"));
        File cache = new File(a.getFilesDir(), "manifest_cache.json");
        assertFalse(cache.exists());

        backend.put(BackendStandIn.MANIFEST_PATH, "{\"schema\":1,\"launcher\":{\"version_code\":114}}");
        // 113 is the running launcher's version code and 114 the manifest's. A debug build only
        // logs the mismatch, so the activity neither finishes nor starts another.
        String mismatch = "Launcher version mismatch (DEBUG build, not blocking): 113 vs 114";
        ShadowLog.clear();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> logged(mismatch));
        assertTrue(backend.requests.contains("GET " + BackendStandIn.MANIFEST_PATH));
        assertTrue(cache.length() > 0);
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());

        // The backend fails: a new start (fresh memory) checks the copy on disk.
        backend.fail(BackendStandIn.MANIFEST_PATH, 500);
        // The backend now fails, and the reset empties memory, so the mismatch can only come from
        // the cached copy on disk.
        resetManifestManager();
        ShadowLog.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> logged("Manifest fetch failed"));
        waitFor(() -> logged(mismatch));
    }

    private static boolean logged(String text) {
        // ShadowLog collects messages from every tag, so a substring of any message is enough.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(text));
    }
}
