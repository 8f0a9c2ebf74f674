package com.valvidex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.valvidex.game.SAMP;
import com.valvidex.launcher.network.Lists;
import com.valvidex.launcher.network.Server;
import com.valvidex.launcher.util.NicknameHelper;

import org.ini4j.Wini;

import java.io.File;
import java.io.IOException;

public class Utils {

    private static final String TAG = "Utils";

    /** Makes sure {@code <dir>/SAMP/} exists. */
    public static void prepareSampDir(String dir) {
        File samp = new File(dir, "SAMP");
        if (!samp.isDirectory() && !samp.mkdirs()) {
            Log.w(TAG, "Could not create " + samp);
        }
    }

    /** All-files access on Android 11 and later, the read and write permissions before. */
    public static boolean hasStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager(Environment.getExternalStorageDirectory());
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /** Writes to the Android log at level 'i', 'w' or 'e'. */
    public static void writeLog(Context context, char level, String msg) {
        switch (level) {
            case 'e': Log.e(TAG, msg); break;
            case 'w': Log.w(TAG, msg); break;
            default:  Log.i(TAG, msg); break;
        }
    }

    /**
     * Writes the chosen server of {@link Lists#slist} into SAMP/settings.ini, section [client],
     * then starts the game screen.
     */
    public static void handleServerPlay(Activity activity, Context context, int serverId) {
        Server server = Lists.slist.get(serverId);
        try {
            prepareSampDir(Config.GAME_PATH);
            File file = new File(Config.GAME_PATH + "SAMP/settings.ini");
            // Wini reads the file it is given, so it must exist first.
            file.createNewFile();
            Wini ini = new Wini(file);
            ini.put("client", "host", server.getHost());
            ini.put("client", "port", server.getPort());
            ini.put("client", "name", NicknameHelper.getNickname(context));
            ini.store();
        } catch (IOException e) {
            writeLog(context, 'e', "Failed to write the server to settings.ini: " + e.getMessage());
            return;
        }
        activity.startActivity(new Intent(context, SAMP.class));
    }
}
