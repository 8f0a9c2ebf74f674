/*
 * Tests two game-data checks in MainActivity. hasInterruptedInstall looks for install leftovers in
 * a ".glory_tmp" folder. evaluateGameDataStatus compares the configured game path with a
 * GloryMobile folder on external storage, stores the chosen one in Config.GAME_PATH and returns
 * MISSING, INCOMPLETE or COMPLETE. check sets the game path before every evaluation, because an
 * evaluation may move Config.GAME_PATH to the other folder.
 */
package com.valvidex.launcher.activities;

import static com.valvidex.launcher.LauncherTestSupport.gameData;
import static com.valvidex.launcher.activities.MainActivity.GameDataStatus.COMPLETE;
import static com.valvidex.launcher.activities.MainActivity.GameDataStatus.INCOMPLETE;
import static com.valvidex.launcher.activities.MainActivity.GameDataStatus.MISSING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.valvidex.Config;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GameDataStatusTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Evaluates from the game path, then checks the result and the folder it selected. */
    private static void check(File game, MainActivity.GameDataStatus expected, File selected) {
        Config.setGamePath(game.getAbsolutePath());
        assertEquals(expected, MainActivity.evaluateGameDataStatus(RuntimeEnvironment.getApplication()));
        // Config.GAME_PATH keeps the selected folder with a trailing "/".
        assertEquals(selected.getAbsolutePath() + "/", Config.GAME_PATH);
    }

    @Test
    public void interruptionMarkersAreLeftoversInTheScratchFolder() throws Exception {
        File game = tmp.newFolder("game");
        assertFalse(MainActivity.hasInterruptedInstall(null));
        assertFalse(MainActivity.hasInterruptedInstall(game));
        gameData(game, ".glory_tmp");
        // The helper puts a file named "file" in ".glory_tmp"; that name is not a marker, so
        // nothing counts as interrupted yet.
        assertFalse(MainActivity.hasInterruptedInstall(game));
        // Each marker name is created alone and deleted again, so every assertion sees exactly one
        // leftover.
        for (String name : new String[] {"DATA.ZIP", "a.part", "b.tmp", "extract_models"}) {
            File f = new File(game, ".glory_tmp/" + name);
            f.createNewFile();
            assertTrue(name, MainActivity.hasInterruptedInstall(game));
            f.delete();
        }
    }

    @Test
    public void theFullestCandidateFolderIsSelectedUnlessAnotherIsInterrupted() throws Exception {
        File game = tmp.newFolder("game");
        File other = new File(Environment.getExternalStorageDirectory(), "GloryMobile");
        other.mkdirs();

        // Empty folders count for nothing; the selected folder gets its SAMP folder.
        new File(game, "anim").mkdirs();
        // "anim" exists but holds no file, so no folder counts and the result is MISSING.
        check(game, MISSING, game);
        assertTrue(new File(game, "SAMP").isDirectory());

        gameData(game, "anim", "data");
        gameData(other, "anim", "models");
        // The counts tie: game has anim and data (2), other has anim and models (2).
        check(game, INCOMPLETE, game); // a tie keeps the earlier candidate
        gameData(other, "texdb");
        // Other now has 3 folders against 2, so it is selected.
        check(game, INCOMPLETE, other);
        gameData(game, "texdb", "models");
        // Game now has 4 folders against 3, and selection returns to it.
        check(game, INCOMPLETE, game);

        // Leftovers of an install take over a fuller folder, and make five folders incomplete.
        new File(other, ".glory_tmp").mkdirs();
        new File(other, ".glory_tmp/gamedata.zip.part").createNewFile();
        // Other is chosen with 3 folders against 4, because a ".part" file in its scratch folder
        // marks an unfinished install.
        check(game, INCOMPLETE, other);
        gameData(other, "data", "SAMP");
        // Other now has all five folders, but its leftovers keep the status INCOMPLETE.
        check(game, INCOMPLETE, other);

        // Five folders end the scan before the interrupted candidate.
        gameData(game, "SAMP");
        // Game reaches five folders and wins with COMPLETE; the interrupted folder is never
        // reached.
        check(game, COMPLETE, game);
    }
}
