package com.valvidex.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valvidex.Config;
import com.valvidex.launcher.network.ManifestManager;
import com.valvidex.stubs.BackendStandIn;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Shared steps of the launcher tests. */
public final class LauncherTestSupport {

    private LauncherTestSupport() {
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in 10 s");
            Thread.sleep(20);
        }
    }

    /** Drops the ManifestManager singleton, so the next one starts with an empty memory cache. */
    public static void resetManifestManager() throws Exception {
        Field instance = ManifestManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Backend stand-in (the caller closes it), fresh ManifestManager, game path, all-files access. */
    public static BackendStandIn launcherWorld(File gamePath) throws Exception {
        BackendStandIn backend = BackendStandIn.start().pointConfig();
        resetManifestManager();
        Config.setGamePath(gamePath.getAbsolutePath());
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        return backend;
    }

    /** The app-op mode Environment.isExternalStorageManager reads. */
    public static void allFilesAccess(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    /** The first view under root (depth first) of the given type that matches. */
    public static <T extends View> T find(View root, Class<T> type, Predicate<T> match) {
        if (type.isInstance(root) && match.test(type.cast(root))) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Creates each data folder under parent, holding one file; returns parent. */
    public static File gameData(File parent, String... folders) throws java.io.IOException {
        for (String folder : folders) {
            File f = new File(parent, folder);
            f.mkdirs();
            new File(f, "file").createNewFile();
        }
        return parent;
    }

    /** Clicks the button with this text under root. */
    public static void click(View root, String text) {
        find(root, Button.class, b -> text.contentEquals(b.getText())).performClick();
    }
}
