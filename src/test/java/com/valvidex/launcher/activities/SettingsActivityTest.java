/*
 * Checks that SettingsActivity loads launcher preferences into its controls, saves them on the
 * Save button, on pause and on Back, resets them to defaults, and mirrors the values into a
 * SAMP/settings.ini file. Each test first seeds Preferences, and sometimes an ini file, then
 * builds the activity through Robolectric so onCreate reads the seeded values. The expected
 * seekbar positions show fixed offsets between stored value and progress: font size minus 14,
 * width percent minus 30, chat lines minus 4, with values below the range clamped to 0.
 */
package com.valvidex.launcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valvidex.Config;
import com.valvidex.game.R;
import com.valvidex.launcher.Preferences;
import com.valvidex.launcher.util.NicknameHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private File ini;

    @Before
    public void setUp() {
        // This is the ini the activity syncs first: SAMP/settings.ini under the app's external
        // files folder, which is also where Config.setGamePath points the nickname save in the
        // first test.
        ini = new File(app.getExternalFilesDir(null), "SAMP/settings.ini");
    }

    /**
     * Takes alternating key and value arguments and stores each pair as a string preference; an
     * odd count throws on the missing value.
     */
    private void prefs(String... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Preferences.putString(app, keysAndValues[i], keysAndValues[i + 1]);
        }
    }

    /**
     * Reads a string preference, giving null when the key was never set.
     */
    private String pref(String key) {
        return Preferences.getString(app, key, null);
    }

    private static void write(File f, String text) throws IOException {
        // The SAMP folder is created first because the sync only rewrites an ini that already
        // exists.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static boolean checked(SettingsActivity s, int id) {
        return ((CompoundButton) s.findViewById(id)).isChecked();
    }

    private static SeekBar bar(SettingsActivity s, int id) {
        return s.findViewById(id);
    }

    @Test
    public void settingsLoadSaveOnEveryExitResetAndMirrorIntoSettingsIni() throws Exception {
        // The seeded values map to seekbar progress 30-14=16, 50-30=20 and 10-4=6; FAST_CONNECT is
        // left unset and still shows as on.
        prefs("HUD_TYPE", "classic", "FPS_LIMIT", "90", "CHAT_FONT_SIZE", "30", "CHAT_WIDTH_PERCENT", "50",
                "CHAT_LINES_COUNT", "10");
        Preferences.putBoolean(app, "FPS_COUNTER", true);
        Preferences.putBoolean(app, "VOICE_CHAT", false);
        // The nickname save rewrites the file through ini4j, as "key = value".
        write(ini, "[client]\nFPSLimit=60\nfps=0\nchatlines=7\nChatPosX=1.0\nhud_type=glory\n");
        // Pointing the game path at the external files folder makes saveNickname add a name line
        // to the same ini the activity rewrites.
        Config.setGamePath(app.getExternalFilesDir(null).getPath());
        assertTrue(NicknameHelper.saveNickname(app, "Ivan_Petrov"));

        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(checked(s, R.id.radio_hud_classic) && !checked(s, R.id.radio_hud_glory));
        assertTrue(checked(s, R.id.switch_fps_counter) && checked(s, R.id.switch_fast_connect));
        assertFalse(checked(s, R.id.switch_voice_chat));
        assertEquals(16, bar(s, R.id.seekbar_chat_font).getProgress());
        assertEquals(20, bar(s, R.id.seekbar_chat_width).getProgress());
        assertEquals(6, bar(s, R.id.seekbar_chat_lines).getProgress());

        // Save
        s.findViewById(R.id.btn_fps_120).performClick();
        // Progress 22 maps back to 22+14=36, which both the label and the saved CHAT_FONT_SIZE
        // show.
        bar(s, R.id.seekbar_chat_font).setProgress(22);
        assertEquals("Размер шрифта чата: 36 pt", ((TextView) s.findViewById(R.id.tv_chat_font_label)).getText());
        s.findViewById(R.id.switch_voice_chat).performClick();
        // Save writes the preferences, shows a toast and finishes the activity.
        s.findViewById(R.id.btn_save_settings).performClick();
        assertTrue(s.isFinishing());
        assertEquals("Настройки сохранены", ShadowToast.getTextOfLatestToast());
        assertEquals("120", pref("FPS_LIMIT"));
        assertEquals("36", pref("CHAT_FONT_SIZE"));
        assertTrue(Preferences.getBoolean(app, "VOICE_CHAT", false));
        // Only keys already in the file are rewritten in place: FPSLimit from the fps pill, fps
        // from FPS_COUNTER as 1 or 0, chatlines from the line count and hud_type from the HUD
        // choice. ChatPosX becomes 325.000000 whatever it held, and the name line and blank line
        // written by ini4j stay as they were.
        assertEquals("[client]\nFPSLimit=120\nfps=1\nchatlines=10\nChatPosX=325.000000\nhud_type=classic\n"
                + "name = Ivan_Petrov\n\n", read(ini));

        // Reset
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        // A fresh activity is needed because the first one finished on Save.
        s = c.get();
        s.findViewById(R.id.btn_reset_settings).performClick();
        assertEquals("Настройки сброшены", ShadowToast.getTextOfLatestToast());
        assertTrue(checked(s, R.id.radio_hud_glory));
        assertEquals(6, bar(s, R.id.seekbar_chat_font).getProgress());
        // The defaults after reset are the glory HUD, a 60 fps limit, font 20 (progress 6), width
        // 45 percent, 7 chat lines and the FPS counter off.
        assertEquals("glory|60|20|45|7", String.join("|", pref("HUD_TYPE"), pref("FPS_LIMIT"),
                pref("CHAT_FONT_SIZE"), pref("CHAT_WIDTH_PERCENT"), pref("CHAT_LINES_COUNT")));
        assertFalse(Preferences.getBoolean(app, "FPS_COUNTER", true));
        // Reset rewrites the ini at once, with the same fixed ChatPosX.
        assertEquals("[client]\nFPSLimit=60\nfps=0\nchatlines=7\nChatPosX=325.000000\nhud_type=glory\n"
                + "name = Ivan_Petrov\n\n", read(ini));

        // HUD tap, pause, Back
        s.findViewById(R.id.card_hud_classic).performClick();
        // Tapping a HUD card selects its radio button and saves HUD_TYPE and the ini right away,
        // without Save.
        assertTrue(checked(s, R.id.radio_hud_classic));
        assertEquals("classic", pref("HUD_TYPE"));
        assertTrue(read(ini).contains("hud_type=classic\n"));
        s.findViewById(R.id.switch_fast_connect).performClick();
        // Pausing saves the toggled fast-connect switch; resume restores the activity before the
        // next change.
        c.pause();
        assertFalse(Preferences.getBoolean(app, "FAST_CONNECT", true));
        c.resume();
        bar(s, R.id.seekbar_chat_lines).setProgress(11);
        s.findViewById(R.id.btn_settings_back).performClick();
        assertTrue(s.isFinishing());
        // Back also saves, and progress 11 becomes 11+4=15 chat lines.
        assertEquals("15", pref("CHAT_LINES_COUNT"));
        assertTrue(read(ini).contains("chatlines=15\n"));
    }

    @Test
    public void storedValuesAreClampedAndIniSyncKeepsToExistingFiles() throws Exception {
        // These stored values are bad on purpose. Upper-case CLASSIC still selects classic, and
        // "abc" falls back to the 60 fps pill. "20.6" becomes 21 (progress 7), width 10 is below
        // the range and clamps to progress 0, and "7.0" reads as 7 (progress 3).
        prefs("HUD_TYPE", "CLASSIC", "FPS_LIMIT", "abc", "CHAT_FONT_SIZE", "20.6", "CHAT_WIDTH_PERCENT", "10",
                "CHAT_LINES_COUNT", "7.0");
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity s = c.get();
        assertTrue(checked(s, R.id.radio_hud_classic));
        Button fps60 = s.findViewById(R.id.btn_fps_60);
        // The selected fps pill is recognised by the drawable its background was created from.
        assertEquals(R.drawable.settings_pill_selected_bg, shadowOf(fps60.getBackground()).getCreatedFromResId());
        assertEquals(7, bar(s, R.id.seekbar_chat_font).getProgress());
        assertEquals(0, bar(s, R.id.seekbar_chat_width).getProgress());
        assertEquals(3, bar(s, R.id.seekbar_chat_lines).getProgress());

        // No settings.ini anywhere: saving creates none.
        c.pause();
        // Saving on pause keeps HUD_TYPE exactly as stored, still in upper case.
        assertEquals("CLASSIC", pref("HUD_TYPE"));
        assertFalse(ini.exists());

        // Only the copy under shared storage exists: it is the one rewritten.
        File alt = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.valvidex.game/files/SAMP/settings.ini");
        // The fallback file is the game package's files folder under shared external storage. It
        // is written with leading spaces and CRLF endings to check how the sync parses lines.
        write(alt, "  FPSLimit=30\r\nhud_type=glory\r\nChatPosY=1\r\n");
        c.resume().pause();
        // The sync trims the indented key, writes LF endings and copies HUD_TYPE as stored. It
        // sets ChatPosY to 25.000000, and the app-folder ini is still not created.
        assertEquals("FPSLimit=60\nhud_type=CLASSIC\nChatPosY=25.000000\n", read(alt));
        assertFalse(ini.exists());
    }
}
