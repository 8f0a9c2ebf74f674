/*
 * Drives DiagDialog from MainActivity: a long press on the game-data card opens it, and the test
 * then works its marker checkboxes, log viewer and build-info copy. The shadow makes
 * getGameDirectory return a temporary folder, so the markers and diag_log.txt are real files the
 * test can inspect. Touches are fed in by hand and the main looper is advanced in virtual time, so
 * the length of the press is exact.
 */
package com.valvidex.launcher.dialogs;

import static com.valvidex.launcher.LauncherTestSupport.click;
import static com.valvidex.launcher.LauncherTestSupport.find;
import static com.valvidex.launcher.LauncherTestSupport.launcherWorld;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valvidex.game.R;
import com.valvidex.launcher.activities.MainActivity;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * DiagDialog keeps its markers and log in a fixed device folder; a shadow moves that folder into a
 * temporary one, the rest of the dialog runs as written.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = DiagDialogTest.ShadowDiagDialog.class,
        instrumentedPackages = "com.valvidex.launcher.dialogs")
public class DiagDialogTest {

    /**
     * Extending ShadowDialog keeps the dialog's Android behaviour shadowed as usual, and only the
     * static directory lookup is replaced. The instrumentedPackages setting on the test class is
     * what lets Robolectric shadow an app class at all.
     */
    @Implements(DiagDialog.class)
    public static class ShadowDiagDialog extends ShadowDialog {
        /**
         * Set in setUp before any dialog is created, and read statically by the shadow method for
         * every test in the class.
         */
        static String dir;

        @Implementation
        protected static String getGameDirectory() {
            return dir;
        }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        // launcherWorld prepares the launcher around a game folder and returns the running backend
        // server, which tearDown closes.
        backend = launcherWorld(tmp.newFolder("game"));
        ShadowDiagDialog.dir = tmp.newFolder("GloryMobile").getAbsolutePath();
    }

    @After
    public void tearDown() {
        backend.close();
    }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        // Sends one event at (1, 1) with down time and event time both set to now. DOWN and UP are
        // separate calls so the looper can run between them.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    private static void idle(long ms) {
        // Advances the main looper's clock and runs each posted callback whose delay has passed,
        // such as a delayed long-press action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String clip() {
        ClipboardManager cm = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        // Reads the text of the first clip item. If nothing was ever copied, getPrimaryClip
        // returns null and the test fails with an exception.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void holdingTheCardOpensDiagnosticsWithMarkersLogAndBuildInfo() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View card = a.findViewById(R.id.card_game_data);
        // The count is taken relative to dialogs already shown, so only a newly opened one is
        // counted.
        int before = ShadowDialog.getShownDialogs().size();
        touch(card, MotionEvent.ACTION_DOWN);
        // A 2900 ms hold released early must not open the dialog, and the extra second of idling
        // shows no delayed open is still pending. A 3000 ms hold then opens exactly one dialog.
        idle(2900);
        touch(card, MotionEvent.ACTION_UP);
        idle(1000);
        assertEquals(before, ShadowDialog.getShownDialogs().size());
        touch(card, MotionEvent.ACTION_DOWN);
        idle(3000);
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DiagDialog && dialog.isShowing());
        View root = dialog.getWindow().getDecorView();

        // Switches make and remove their marker files.
        File marker = new File(ShadowDiagDialog.dir, "no_chat");
        // The checkbox is found by its label prefix, and it starts unchecked because the temporary
        // folder has no no_chat file.
        CheckBox noChat = find(root, CheckBox.class, c -> c.getText().toString().startsWith("no_chat ("));
        assertFalse(noChat.isChecked());
        noChat.performClick();
        assertTrue(marker.exists());
        assertEquals("Включено: no_chat", ShadowToast.getTextOfLatestToast());
        noChat.performClick();
        assertFalse(marker.exists());

        // The log area: missing, refreshed, copied, cleared.
        TextView log = find(root, TextView.class, t -> t.getText().toString().startsWith("Файл diag_log.txt"));
        File logFile = new File(ShadowDiagDialog.dir, "diag_log.txt");
        // The log is written with CRLF line ends; the refresh shows it with LF only, and the copy
        // carries the same converted text.
        Files.write(logFile.toPath(), "boot\r\ncrash at 0x1\r\n".getBytes(StandardCharsets.UTF_8));
        click(root, "Обновить");
        assertEquals("boot\ncrash at 0x1\n", log.getText().toString());
        click(root, "Скопировать лог");
        assertEquals("boot\ncrash at 0x1\n", clip());
        // Clearing empties the file to zero bytes instead of deleting it, and the view switches to
        // its empty-log message.
        click(root, "Очистить лог");
        assertEquals(0, logFile.length());
        assertEquals("Лог пустой.", log.getText().toString());

        click(root, "Скопировать данные сборки");
        // The build info is a text block running from the version code line to the data directory,
        // which here is the shadowed folder.
        assertTrue(clip().startsWith("Version Code: 113"));
        assertTrue(clip().endsWith("Data Dir: " + ShadowDiagDialog.dir));
        assertEquals("Данные сборки скопированы", ShadowToast.getTextOfLatestToast());
    }
}
