package com.valvidex.launcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valvidex.launcher.LauncherTestSupport.find;
import static com.valvidex.launcher.LauncherTestSupport.gameData;
import static com.valvidex.launcher.LauncherTestSupport.launcherWorld;
import static com.valvidex.launcher.LauncherTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valvidex.game.R;
import com.valvidex.game.SAMP;
import com.valvidex.launcher.Preferences;
import com.valvidex.launcher.network.Lists;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ChooseServerActivityTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private BackendStandIn backend;
    private File game;

    @Before
    public void setUp() throws Exception {
        game = tmp.newFolder("game");
        backend = launcherWorld(game);
        // Lists.slist is static and outlives a test. Without this, servers from an earlier test
        // would add to the expected count of 2.
        Lists.slist.clear();
    }

    @After
    public void tearDown() {
        backend.close();
    }

    @Test
    public void secondServerIsWrittenToSettingsAndStartsTheGame() throws Exception {
        // Five data folders, each holding a file, count as complete game data, so the tap goes on
        // to start the game.
        gameData(game, "anim", "data", "models", "texdb", "SAMP");
        Preferences.putString(RuntimeEnvironment.getApplication(), "NICKNAME", "Ivan_Petrov");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.btn_play).performClick();
        // Opening the list from MainActivity's play button also checks that the intent it starts
        // leads here.
        ChooseServerActivity activity = openServerList(shadowOf(home).getNextStartedActivity());
        ListView list = activity.findViewById(R.id.lv_servers);
        assertEquals(2, list.getAdapter().getCount());
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Valvidex #2", text(second, R.id.tv_server_name));
        assertEquals("12/500", text(second, R.id.tv_server_online));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_servers_status).getVisibility());

        list.performItemClick(second, 1, list.getAdapter().getItemId(1));

        Wini ini = new Wini(new File(game, "SAMP/settings.ini"));
        assertEquals("127.0.0.1", ini.get("client", "host"));
        assertEquals("7778", ini.get("client", "port"));
        assertEquals("Ivan_Petrov", ini.get("client", "name"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SAMP.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void playStopsWithoutGameDataOrWithABadNickname() throws Exception {
        // No data: the dialog offers the download screen, nothing is written or started.
        Preferences.putString(RuntimeEnvironment.getApplication(), "NICKNAME", "Ivan_Petrov");
        ChooseServerActivity activity = openServerList();
        tapServer(activity, 1);
        // Without data folders, the tap shows an AlertDialog and starts nothing.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the dialog button posted, before the test looks for the started
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataDownloadActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new File(game, "SAMP/settings.ini").exists());

        // Data in place, but a nickname without "_": the warning and the nickname dialog.
        gameData(game, "anim", "data", "models", "texdb", "SAMP");
        // A nickname without "_" gets a toast and the nickname dialog. That dialog is a plain
        // Dialog, which tells it apart from the AlertDialog that offers the download.
        Preferences.putString(activity, "NICKNAME", "Ivan");
        tapServer(activity, 1);
        assertEquals(activity.getString(R.string.mustContains_), ShadowToast.getTextOfLatestToast());
        Dialog nickDialog = ShadowDialog.getLatestDialog();
        assertFalse(nickDialog instanceof AlertDialog);
        assertTrue(nickDialog.isShowing());
        assertTrue(find(nickDialog.getWindow().getDecorView(), EditText.class, e -> true) != null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new File(game, "SAMP/settings.ini").exists());
    }

    @Test
    public void failedServerLoadSaysSoOnScreen() throws Exception {
        // With a 500 reply, the status shows the HTTP message formatted with 500, and the list
        // stays empty.
        backend.fail("/glory/servers.json", 500);
        ChooseServerActivity activity = openServerList();
        TextView status = activity.findViewById(R.id.tv_servers_status);
        assertEquals(activity.getString(R.string.servers_load_failed_http, 500), status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(0, ((ListView) activity.findViewById(R.id.lv_servers)).getAdapter().getCount());

        // No server at all: the network error is shown as well.
        backend.close();
        activity = openServerList();
        status = activity.findViewById(R.id.tv_servers_status);
        assertEquals(activity.getString(R.string.servers_load_failed), status.getText().toString());
    }

    /** Opens the list and waits until the load has ended (list filled or a message shown). */
    private ChooseServerActivity openServerList() throws Exception {
        return openServerList(null);
    }

    private ChooseServerActivity openServerList(Intent intent) throws Exception {
        ChooseServerActivity activity = Robolectric.buildActivity(ChooseServerActivity.class, intent).setup().get();
        TextView status = activity.findViewById(R.id.tv_servers_status);
        String loading = activity.getString(R.string.servers_loading);
        // Either way of ending counts: the status hidden after a filled list, or its text changed
        // to an error.
        waitFor(() -> status.getVisibility() == View.GONE || !loading.equals(status.getText().toString()));
        return activity;
    }

    private static void tapServer(ChooseServerActivity activity, int position) {
        ListView list = activity.findViewById(R.id.lv_servers);
        // The position is passed as the item id as well.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Idling lets dialogs and toasts that the click posted appear before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }
}
