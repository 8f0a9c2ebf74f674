/*
 * Checks NicknameHelper's validation messages for blank, short, underscore-less and over-long
 * nicknames. It also checks that saving stores the trimmed nickname and writes it into
 * SAMP/settings.ini under the game path only when that folder already exists.
 */
package com.valvidex.launcher.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valvidex.Config;
import com.valvidex.game.R;

import org.ini4j.Wini;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NicknameHelperTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    private String error(String nick) {
        return NicknameHelper.validateNickname(context, nick).errorMessage;
    }

    @Test
    public void nicknameRulesInTheirOrder() {
        // Blank input and all-space input give the same message, so input is trimmed before the
        // emptiness check.
        assertEquals(context.getString(R.string.enterNik), error(""));
        assertEquals(context.getString(R.string.enterNik), error("   "));
        // " I_v " trims to three characters and fails on length.
        assertEquals(context.getString(R.string.minLengthNik), error(" I_v "));
        assertEquals(context.getString(R.string.mustContains_), error("IvanPetrov"));
        // This nickname has 25 characters and fails the limit of 24, while the next one has 24
        // characters once its surrounding spaces are trimmed and passes.
        assertEquals("Ник не длиннее 24 символов", error("Aleksandra_Konstantinovna"));
        assertTrue(NicknameHelper.validateNickname(context, " Aleksandra_Konstantinova ").isValid);
    }

    @Test
    public void savedNickGoesToSettingsIniOnlyWhenTheSampFolderExists() throws Exception {
        File game = tmp.newFolder("game");
        // Config.setGamePath decides where saveNickname looks for SAMP/settings.ini.
        Config.setGamePath(game.getAbsolutePath());
        File ini = new File(game, "SAMP/settings.ini");

        assertTrue(NicknameHelper.saveNickname(context, " Ivan_Petrov "));
        assertEquals("Ivan_Petrov", NicknameHelper.getNickname(context));
        // Without a SAMP folder the save still succeeds, and nothing is created on disk.
        assertFalse(ini.getParentFile().exists());

        ini.getParentFile().mkdirs();
        Files.write(ini.toPath(), "[client]\nhost = 127.0.0.1\nname = Old_Nick\n".getBytes(StandardCharsets.UTF_8));
        // Reading the file back with ini4j shows that only the name key under [client] changes,
        // while host keeps its value.
        assertTrue(NicknameHelper.saveNickname(context, "Petr_Ivanov"));
        Wini wini = new Wini(ini);
        assertEquals("Petr_Ivanov", wini.get("client", "name"));
        assertEquals("127.0.0.1", wini.get("client", "host"));
    }
}
