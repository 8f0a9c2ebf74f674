/*
 * Builds a full-screen, scrollable diagnostics dialog entirely in code, with no layout resource.
 * It shows a build-info block with a copy button, one checkbox per debug switch that creates or
 * deletes an empty marker file of that name in the game directory, and a viewer for diag_log.txt
 * with copy, refresh and clear buttons. getGameDirectory is called again for each file action, so
 * all of them use whichever directory exists at that moment. loadDiagLog writes into logTextView,
 * so it only works after onCreate has created that view.
 */
package com.valvidex.launcher.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class DiagDialog extends Dialog {

    /**
     * Paired by index with BISECT_DESCS: the loop in onCreate reads both arrays with the same
     * index, so each has eight entries and they must stay equal in length and order.
     */
    private static final String[] BISECT_SWITCHES = {
            "nohook_pipelines",
            "no_weapon_hooks",
            "no_radar_sync",
            "no_chat_touch",
            "no_chat",
            "no_money_sync",
            "no_weapon_hud",
            "no_perf_logger"
    };

    private static final String[] BISECT_DESCS = {
            "nohook_pipelines (отключить хуки графического конвейера)",
            "no_weapon_hooks (отключить хуки стрельбы и оружия)",
            "no_radar_sync (отключить синхронизацию радара)",
            "no_chat_touch (отключить перехват касаний чата)",
            "no_chat (не рисовать чат в игре)",
            "no_money_sync (отключить синхронизацию денег)",
            "no_weapon_hud (отключить иконку и патроны оружия в HUD)",
            "no_perf_logger (отключить логгер производительности)"
    };

    /**
     * Assigned in onCreate and reused by loadDiagLog and the copy button, so the log area is
     * refreshed in place rather than rebuilt.
     */
    private TextView logTextView;

    /**
     * Prefers the emulated-storage folder, then the sdcard folder, and otherwise returns the
     * emulated path even though it does not exist. In that case creating a flag file fails with an
     * IOException, and the log shows as not yet created.
     */
    public static String getGameDirectory() {
        java.io.File emulatedDir = new java.io.File("/storage/emulated/0/GloryMobile/");
        if (emulatedDir.exists()) return emulatedDir.getAbsolutePath();
        java.io.File sdcardDir = new java.io.File("/sdcard/GloryMobile/");
        if (sdcardDir.exists()) return sdcardDir.getAbsolutePath();
        return "/storage/emulated/0/GloryMobile/";
    }

    public DiagDialog(Context context) {
        super(context);
    }

    public static void show(Context context) {
        DiagDialog dialog = new DiagDialog(context);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView at the end of onCreate, because Android rejects
        // window feature requests once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (getWindow() != null) {
            // ARGB colour with alpha EE, so the dark background is almost opaque and the game
            // behind it barely shows.
            getWindow().setBackgroundDrawable(new ColorDrawable(0xEE12101A));
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes raw pixels, so the visible spacing changes with screen density.
        root.setPadding(32, 32, 32, 32);

        // Заголовок
        TextView title = new TextView(getContext());
        title.setText("Диагностика и разбор вылетов");
        title.setTextColor(Color.parseColor("#DAA520"));
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, 24);
        root.addView(title);

        // Символы сборки
        TextView symTitle = new TextView(getContext());
        symTitle.setText("Символы и версия сборки:");
        symTitle.setTextColor(Color.WHITE);
        symTitle.setTextSize(14);
        symTitle.setPadding(0, 8, 0, 8);
        root.addView(symTitle);

        TextView symInfo = new TextView(getContext());
        // The data directory is resolved once here, and the copy button copies this same snapshot
        // even if the directory later changes.
        String infoText = "Version Code: 113 (GLORYRP)\n" +
                          "Architectures: arm64-v8a, armeabi-v7a\n" +
                          "Symbols Directory: symbols/release/\n" +
                          "Data Dir: " + getGameDirectory();
        symInfo.setText(infoText);
        symInfo.setTextColor(Color.parseColor("#CCCCCC"));
        symInfo.setTextSize(12);
        symInfo.setPadding(16, 12, 16, 12);
        symInfo.setBackgroundColor(0x33FFFFFF);
        root.addView(symInfo);

        Button copySymBtn = new Button(getContext());
        copySymBtn.setText("Скопировать данные сборки");
        copySymBtn.setTextColor(Color.BLACK);
        copySymBtn.setBackgroundColor(Color.parseColor("#DAA520"));
        copySymBtn.setOnClickListener(v -> {
            copyToClipboard("Don Russian Build & Symbols", infoText);
            Toast.makeText(getContext(), "Данные сборки скопированы", Toast.LENGTH_SHORT).show();
        });
        root.addView(copySymBtn);

        // Бисект-переключатели
        TextView bisectTitle = new TextView(getContext());
        bisectTitle.setText("\nПереключатели для отладки:");
        bisectTitle.setTextColor(Color.WHITE);
        bisectTitle.setTextSize(14);
        bisectTitle.setPadding(0, 16, 0, 8);
        root.addView(bisectTitle);

        // Resolved once for the whole loop, so every checkbox points into the same directory.
        java.io.File gameDir = new java.io.File(getGameDirectory());
        for (int i = 0; i < BISECT_SWITCHES.length; i++) {
            final String flagName = BISECT_SWITCHES[i];
            final String flagDesc = BISECT_DESCS[i];
            final java.io.File flagFile = new java.io.File(gameDir, flagName);

            CheckBox cb = new CheckBox(getContext());
            cb.setText(flagDesc);
            cb.setTextColor(Color.parseColor("#EEEEEE"));
            cb.setTextSize(12);
            // The checked state is set before the listener is attached, so building the dialog
            // neither touches files nor shows toasts.
            cb.setChecked(flagFile.exists());
            cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                try {
                    if (isChecked) {
                        // The boolean result is ignored: an existing file stays as it is, and a
                        // missing parent directory throws IOException, which the catch below
                        // reports.
                        flagFile.createNewFile();
                        Toast.makeText(getContext(), "Включено: " + flagName, Toast.LENGTH_SHORT).show();
                    } else {
                        // The result of delete is not checked, so the "off" toast appears even if
                        // the file is still there.
                        if (flagFile.exists()) flagFile.delete();
                        Toast.makeText(getContext(), "Выключено: " + flagName, Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException e) {
                    Toast.makeText(getContext(), "Ошибка изменения файла флага: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
            root.addView(cb);
        }

        // Просмотр логов
        TextView logSectionTitle = new TextView(getContext());
        logSectionTitle.setText("\nСодержимое diag_log.txt:");
        logSectionTitle.setTextColor(Color.WHITE);
        logSectionTitle.setTextSize(14);
        logSectionTitle.setPadding(0, 16, 0, 8);
        root.addView(logSectionTitle);

        logTextView = new TextView(getContext());
        logTextView.setTextColor(Color.parseColor("#00FF66"));
        logTextView.setTextSize(11);
        logTextView.setPadding(16, 16, 16, 16);
        logTextView.setBackgroundColor(0xFF0A0910);
        root.addView(logTextView);

        // Must run after logTextView is created above; calling it earlier would dereference a null
        // view.
        loadDiagLog();

        // Кнопки лога
        LinearLayout btnRow = new LinearLayout(getContext());
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setPadding(0, 16, 0, 16);

        Button copyLogBtn = new Button(getContext());
        copyLogBtn.setText("Скопировать лог");
        // Zero width with weight 1 gives each of the three buttons an equal share of the row.
        copyLogBtn.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        copyLogBtn.setOnClickListener(v -> {
            // Copies whatever the view shows, which can be the "not created", "empty" or
            // read-error message instead of the file contents.
            copyToClipboard("diag_log.txt", logTextView.getText().toString());
            Toast.makeText(getContext(), "Лог скопирован", Toast.LENGTH_SHORT).show();
        });
        btnRow.addView(copyLogBtn);

        Button refreshBtn = new Button(getContext());
        refreshBtn.setText("Обновить");
        refreshBtn.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        refreshBtn.setOnClickListener(v -> {
            loadDiagLog();
            Toast.makeText(getContext(), "Лог обновлён", Toast.LENGTH_SHORT).show();
        });
        btnRow.addView(refreshBtn);

        Button clearBtn = new Button(getContext());
        clearBtn.setText("Очистить лог");
        clearBtn.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        clearBtn.setOnClickListener(v -> {
            // Opening the writer with append set to false truncates the file. A missing file is
            // left uncreated, so the reload then shows the "not created" message.
            java.io.File logFile = new java.io.File(getGameDirectory(), "diag_log.txt");
            if (logFile.exists()) {
                try (java.io.FileWriter fw = new java.io.FileWriter(logFile, false)) {
                    fw.write("");
                } catch (IOException e) {
                    Toast.makeText(getContext(), "Не удалось очистить лог", Toast.LENGTH_SHORT).show();
                    // Returns before reloading, so the view keeps the old log and the success
                    // toast is skipped.
                    return;
                }
            }
            loadDiagLog();
            Toast.makeText(getContext(), "Лог очищен", Toast.LENGTH_SHORT).show();
        });
        btnRow.addView(clearBtn);

        root.addView(btnRow);

        // Закрыть
        Button closeBtn = new Button(getContext());
        closeBtn.setText("Закрыть");
        closeBtn.setBackgroundColor(Color.parseColor("#444444"));
        closeBtn.setTextColor(Color.WHITE);
        closeBtn.setOnClickListener(v -> dismiss());
        root.addView(closeBtn);

        scrollView.addView(root);
        setContentView(scrollView);
    }

    /**
     * Reads the whole file into memory line by line and ends every line with a newline, so
     * "a\r\nb" is shown as "a\nb\n". A file with no content, or only an empty line, counts as
     * empty. Any exception, not only IOException, replaces the view's text with the error message.
     */
    private void loadDiagLog() {
        java.io.File logFile = new java.io.File(getGameDirectory(), "diag_log.txt");
        if (!logFile.exists()) {
            logTextView.setText("Файл diag_log.txt ещё не создан.\nПуть: " + logFile.getAbsolutePath());
            return;
        }
        StringBuilder sb = new StringBuilder();
        try (java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(logFile))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
            if (sb.length() == 0) {
                logTextView.setText("Лог пустой.");
            } else {
                logTextView.setText(sb.toString());
            }
        } catch (Exception e) {
            logTextView.setText("Ошибка чтения лога: " + e.getMessage());
        }
    }

    /**
     * If the clipboard service is unavailable it silently does nothing, and the callers still show
     * their success toast.
     */
    private void copyToClipboard(String label, String text) {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) 
                getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            android.content.ClipData clip = android.content.ClipData.newPlainText(label, text);
            clipboard.setPrimaryClip(clip);
        }
    }
}
