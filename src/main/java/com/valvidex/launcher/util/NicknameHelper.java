/*
 * Reads, checks, stores and edits the player's nickname. validateNickname applies the format rules
 * to the trimmed text. saveNickname stores the name in Preferences, then mirrors it into the
 * game's settings.ini under section client, key name. showEditNicknameDialog builds an input
 * dialog in code that pre-fills the stored name. On Save it validates, saves, and only then calls
 * the listener, so a listener never sees a rejected name.
 */
package com.valvidex.launcher.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvidex.Config;
import com.valvidex.Utils;
import com.valvidex.game.R;
import com.valvidex.launcher.Preferences;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.IOException;

import org.ini4j.Wini;

public class NicknameHelper {

    /**
     * Result of a nickname validation check.
     * isValid: true if nickname is valid.
     * errorMessage: error message if invalid.
     */
    public static class ValidationResult {
        /**
         * True only when every rule in validateNickname passed.
         */
        public final boolean isValid;
        /**
         * Null when the result is valid. Otherwise, a message ready to show to the user.
         */
        public final String errorMessage;

        public ValidationResult(boolean isValid, String errorMessage) {
            this.isValid = isValid;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Retrieves the stored nickname from Preferences.
     */
    public static String getNickname(Context context) {
        // Returns an empty string when there is no context or nothing is stored, and that empty
        // value then fails validation.
        if (context == null) return "";
        return Preferences.getString(context, "NICKNAME", "");
    }

    /**
     * Validates nickname according to specified rules.
     */
    public static ValidationResult validateNickname(Context context, String nickname) {
        if (context == null) return new ValidationResult(false, "Invalid context");
        // Checks run in a fixed order and the first failure wins, so each result carries only one
        // message.
        if (TextUtils.isEmpty(nickname) || nickname.trim().isEmpty()) {
            return new ValidationResult(false, context.getString(R.string.enterNik));
        }

        String trimmed = nickname.trim();
        // Length counts the trimmed text. For example, " A_b " trims to "A_b", which is 3
        // characters and fails here.
        if (trimmed.length() < 4) {
            return new ValidationResult(false, context.getString(R.string.minLengthNik));
        }

        // Comes before the maximum-length check, so a 30-character name with no underscore gets
        // the underscore message, not the length one.
        if (!trimmed.contains("_")) {
            return new ValidationResult(false, context.getString(R.string.mustContains_));
        }

        // Valid names are therefore 4 to 24 characters after trimming and contain at least one
        // underscore.
        if (trimmed.length() > 24) {
            return new ValidationResult(false, "Ник не длиннее 24 символов");
        }

        return new ValidationResult(true, null);
    }

    /**
     * Saves nickname to Preferences and attempts to write it to settings.ini,
     * creating the file if the SAMP directory exists.
     */
    public static boolean saveNickname(Context context, String rawNickname) {
        // Does not validate. Callers are expected to run validateNickname first.
        if (context == null || rawNickname == null) return false;
        
        String nickname = rawNickname.trim();
        // The preference is written before touching the file, so it keeps the new name even if the
        // ini write then fails and false is returned.
        Preferences.putString(context, "NICKNAME", nickname);

        // Try writing to settings.ini
        try {
            File file = new File(Config.GAME_PATH + "SAMP/settings.ini");
            // An existing file is loaded and written back with the client name set, so its other
            // entries are written out again with it.
            if (file.exists()) {
                Wini ini = new Wini(file);
                ini.put("client", "name", nickname);
                ini.store();
                Utils.writeLog(context, 'i', "Nickname saved to settings.ini: " + nickname);
            } else {
                // If settings.ini doesn't exist, we at least have it in Preferences.
                File dir = file.getParentFile();
                // The file is created only when its SAMP folder already exists, since parent
                // directories are never created.
                if (dir != null && dir.exists()) {
                    file.createNewFile();
                    Wini ini = new Wini(file);
                    ini.put("client", "name", nickname);
                    ini.store();
                } else {
                    Utils.writeLog(context, 'w', "SAMP dir not found for settings.ini");
                }
            }
            // Also reached when the folder is missing, so true means the preference was saved and
            // no IOException occurred, not that the file was updated.
            return true;
        } catch (IOException e) {
            Utils.writeLog(context, 'e', "Failed to write nickname to settings.ini: " + e.getMessage());
            return false;
        }
    }

    public interface OnNicknameSavedListener {
        void onNicknameSaved(String nickname);
    }

    /**
     * Shows a compact, non-fullscreen Glory-themed dialog for changing nickname.
     */
    public static void showEditNicknameDialog(Activity activity, OnNicknameSavedListener listener) {
        // Skipped for a finishing activity, since a dialog cannot be shown on a window that is
        // going away.
        if (activity == null || activity.isFinishing()) return;

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Padding values here and below are raw pixels, not density-independent units.
        root.setPadding(48, 40, 48, 40);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundResource(R.drawable.card_translucent_bg);

        // Title
        TextView title = new TextView(activity);
        title.setText("Смена ника");
        title.setTextSize(18);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        // Info message
        TextView info = new TextView(activity);
        info.setText("Введите ник в формате Имя_Фамилия");
        info.setTextSize(13);
        info.setTextColor(Color.parseColor("#B3B0C8"));
        info.setGravity(Gravity.CENTER);
        info.setPadding(0, 12, 0, 24);
        root.addView(info);

        // EditText
        EditText et = new EditText(activity);
        // Starts from the stored nickname, so saving without changes writes the same value again.
        et.setText(getNickname(activity));
        et.setHint("Например: Ivan_Petrov");
        et.setHintTextColor(Color.parseColor("#7A7395"));
        et.setTextColor(Color.WHITE);
        et.setTextSize(15);
        et.setBackgroundResource(R.drawable.edit_text_bg);
        et.setPadding(32, 24, 32, 24);
        et.setSingleLine(true);
        et.setGravity(Gravity.CENTER);
        root.addView(et);

        // Buttons layout
        LinearLayout btnLayout = new LinearLayout(activity);
        btnLayout.setOrientation(LinearLayout.HORIZONTAL);
        btnLayout.setGravity(Gravity.CENTER);
        btnLayout.setPadding(0, 32, 0, 0);

        // Cancel button
        Button btnCancel = new Button(activity);
        btnCancel.setText("Отмена");
        btnCancel.setTextColor(Color.parseColor("#B3B0C8"));
        btnCancel.setBackgroundColor(Color.TRANSPARENT);
        // Cancel closes the dialog without saving and without calling the listener.
        btnCancel.setOnClickListener(v -> dialog.dismiss());
        btnLayout.addView(btnCancel);

        // Save button
        Button btnSave = new Button(activity);
        btnSave.setText("Сохранить");
        btnSave.setTextColor(Color.parseColor("#14091f"));
        btnSave.setBackgroundResource(R.drawable.btn_amber_selector);
        LinearLayout.LayoutParams lpSave = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpSave.setMarginStart(24);
        btnSave.setLayoutParams(lpSave);
        btnSave.setOnClickListener(v -> {
            // Trimmed here, so the listener receives exactly the stored text.
            String newNick = et.getText().toString().trim();
            ValidationResult vr = validateNickname(activity, newNick);
            // On invalid input the dialog stays open with the typed text kept, and a warning toast
            // shows the reason.
            if (!vr.isValid) {
                Toasty.warning(activity, vr.errorMessage, Toast.LENGTH_SHORT).show();
            } else {
                // The success toast and the listener run whatever this returns, because the
                // preference is already stored at this point.
                saveNickname(activity, newNick);
                Toasty.success(activity, "Ник сохранён", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                if (listener != null) {
                    listener.onNicknameSaved(newNick);
                }
            }
        });
        btnLayout.addView(btnSave);

        root.addView(btnLayout);

        dialog.setContentView(root);
        // A transparent window background leaves the root's drawable as the visible frame. The
        // width is 85% of the screen, e.g. 1080 pixels gives 918, and the height wraps the
        // content.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Compact sizing: 85% width
            dialog.getWindow().setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }
}
