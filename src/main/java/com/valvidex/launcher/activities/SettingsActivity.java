/*
 * Shows and edits the game launcher's settings: HUD style, FPS limit, three toggles and three chat
 * sliders. Values are read from Preferences into the views and two selection fields when the
 * screen opens. persistSettings writes them back and then rewrites matching keys in the game's
 * settings.ini. It runs on pause, on Back, on either HUD card, on Save and on Reset, so choices
 * made with the FPS buttons, switches and sliders are stored only when one of these happens.
 */
package com.valvidex.launcher.activities;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.valvidex.game.R;
import com.valvidex.launcher.Preferences;

import java.util.Locale;

/**
 * Each slider stores an offset from its minimum rather than the value itself, so load, the
 * listeners, save and reset all add or subtract the same base: 14 for font size, 30 for width
 * percent and 4 for line count.
 */
public class SettingsActivity extends AppCompatActivity {

    private ImageView btnBack;
    
    private LinearLayout cardHudGlory;
    private LinearLayout cardHudClassic;
    private RadioButton radioHudGlory;
    private RadioButton radioHudClassic;
    
    private Button btnFps30;
    private Button btnFps60;
    private Button btnFps90;
    private Button btnFps120;
    
    private SwitchCompat switchFpsCounter;
    private SwitchCompat switchFastConnect;
    private SwitchCompat switchVoiceChat;
    
    private SeekBar seekbarChatFont;
    private SeekBar seekbarChatWidth;
    private SeekBar seekbarChatLines;
    private TextView tvChatFontLabel;
    private TextView tvChatWidthLabel;
    private TextView tvChatLinesLabel;
    
    private Button btnSave;
    private Button btnReset;

    /**
     * Holds the HUD choice between clicks, because the two radio buttons are only redrawn from it.
     * It is overwritten by loadSettings and written out as HUD_TYPE.
     */
    private String selectedHud = "glory";
    /**
     * Holds the FPS limit chosen with the pill buttons, because no view keeps it. It is stored as
     * the string form of this number.
     */
    private int selectedFps = 60;

    /**
     * The order of calls matters. initViews must fill the fields before loadSettings uses them.
     * loadSettings sets slider progress before any listener is attached, so it writes the labels
     * itself.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        
        initViews();
        loadSettings();
        setupListeners();
    }

    private void initViews() {
        btnBack = findViewById(R.id.btn_settings_back);
        
        cardHudGlory = findViewById(R.id.card_hud_glory);
        cardHudClassic = findViewById(R.id.card_hud_classic);
        radioHudGlory = findViewById(R.id.radio_hud_glory);
        radioHudClassic = findViewById(R.id.radio_hud_classic);
        
        btnFps30 = findViewById(R.id.btn_fps_30);
        btnFps60 = findViewById(R.id.btn_fps_60);
        btnFps90 = findViewById(R.id.btn_fps_90);
        btnFps120 = findViewById(R.id.btn_fps_120);
        
        switchFpsCounter = findViewById(R.id.switch_fps_counter);
        switchFastConnect = findViewById(R.id.switch_fast_connect);
        switchVoiceChat = findViewById(R.id.switch_voice_chat);
        
        seekbarChatFont = findViewById(R.id.seekbar_chat_font);
        seekbarChatWidth = findViewById(R.id.seekbar_chat_width);
        seekbarChatLines = findViewById(R.id.seekbar_chat_lines);
        tvChatFontLabel = findViewById(R.id.tv_chat_font_label);
        tvChatWidthLabel = findViewById(R.id.tv_chat_width_label);
        tvChatLinesLabel = findViewById(R.id.tv_chat_lines_label);
        
        btnSave = findViewById(R.id.btn_save_settings);
        btnReset = findViewById(R.id.btn_reset_settings);
    }

    /**
     * Reads each stored value with a default, clamps slider values into their ranges, then sets
     * the views to match. None of these steps writes anything back to storage.
     */
    private void loadSettings() {
        String hud = Preferences.getString(this, "HUD_TYPE", "glory");
        selectedHud = hud;
        // Any stored HUD value other than "classic" (in any case) is drawn as the glory card.
        // selectedHud still keeps the raw string, and that string is what gets saved back.
        updateHudSelectionUI("classic".equalsIgnoreCase(hud));

        String fpsStr = Preferences.getString(this, "FPS_LIMIT", "60");
        try {
            // A value that is not an integer falls back to 60. An integer outside 30/60/90/120,
            // such as 75, is kept in selectedFps but leaves every pill button unselected.
            selectedFps = Integer.parseInt(fpsStr);
        } catch (Exception e) {
            selectedFps = 60;
        }
        updateFpsUI(selectedFps);

        boolean fpsCounter = Preferences.getBoolean(this, "FPS_COUNTER", false);
        switchFpsCounter.setChecked(fpsCounter);

        boolean fastConnect = Preferences.getBoolean(this, "FAST_CONNECT", true);
        switchFastConnect.setChecked(fastConnect);

        boolean voiceChat = Preferences.getBoolean(this, "VOICE_CHAT", true);
        switchVoiceChat.setChecked(voiceChat);

        // Chat Font Size
        int fontSize;
        try {
            String fontStr = Preferences.getString(this, "CHAT_FONT_SIZE", "20");
            // The value is parsed as a float and rounded, so a stored "22.6" becomes 23. Text that
            // is not a number falls back to 20.
            fontSize = Math.round(Float.parseFloat(fontStr));
        } catch (Exception e) {
            fontSize = 20;
        }
        // The value is clamped to 14..36 before it is turned into progress. For example, a stored
        // 40 becomes 36 and sets progress 22, and a stored 10 becomes 14 and sets progress 0.
        if (fontSize < 14) fontSize = 14;
        if (fontSize > 36) fontSize = 36;
        seekbarChatFont.setProgress(fontSize - 14);
        tvChatFontLabel.setText(String.format(Locale.getDefault(), "Размер шрифта чата: %d pt", fontSize));

        // Chat Width Percent
        int widthPercent;
        try {
            String widthStr = Preferences.getString(this, "CHAT_WIDTH_PERCENT", "45");
            widthPercent = Math.round(Float.parseFloat(widthStr));
        } catch (Exception e) {
            widthPercent = 45;
        }
        if (widthPercent < 30) widthPercent = 30;
        if (widthPercent > 70) widthPercent = 70;
        // A width of 45 is clamped into 30..70, giving progress 15.
        seekbarChatWidth.setProgress(widthPercent - 30);
        tvChatWidthLabel.setText(String.format(Locale.getDefault(), "Ширина чата: %d%%", widthPercent));

        // Chat Lines Count
        int linesCount;
        try {
            String linesStr = Preferences.getString(this, "CHAT_LINES_COUNT", "7");
            // Unlike the font and width values, line count is parsed as an integer. A stored "7.0"
            // therefore fails to parse and falls back to 7, and the value is then clamped to
            // 4..15.
            linesCount = Integer.parseInt(linesStr);
        } catch (Exception e) {
            linesCount = 7;
        }
        if (linesCount < 4) linesCount = 4;
        if (linesCount > 15) linesCount = 15;
        seekbarChatLines.setProgress(linesCount - 4);
        tvChatLinesLabel.setText(String.format(Locale.getDefault(), "Строк в чате: %d", linesCount));
    }

    /**
     * Saving here also covers leaving through system navigation or backgrounding the app. No toast
     * is shown.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Если сворачиваем приложение или возвращаемся, автоматически сохраняем выбранные параметры и синхронизируем их с SAMP-настройками игры
        persistSettings(false);
    }

    /**
     * HUD cards save as soon as they are tapped. FPS buttons, switches and sliders change only the
     * screen and the fields until the next persistSettings call.
     */
    private void setupListeners() {
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> {
                persistSettings(false);
                finish();
            });
        }

        // The null checks let a layout without the back button or a HUD card still open. The FPS,
        // slider and save/reset views have no such check.
        if (cardHudGlory != null) {
            cardHudGlory.setOnClickListener(v -> {
                selectedHud = "glory";
                updateHudSelectionUI(false);
                persistSettings(false);
            });
        }

        if (cardHudClassic != null) {
            cardHudClassic.setOnClickListener(v -> {
                selectedHud = "classic";
                updateHudSelectionUI(true);
                persistSettings(false);
            });
        }

        btnFps30.setOnClickListener(v -> {
            selectedFps = 30;
            updateFpsUI(30);
        });
        btnFps60.setOnClickListener(v -> {
            selectedFps = 60;
            updateFpsUI(60);
        });
        btnFps90.setOnClickListener(v -> {
            selectedFps = 90;
            updateFpsUI(90);
        });
        btnFps120.setOnClickListener(v -> {
            selectedFps = 120;
            updateFpsUI(120);
        });

        // Each slider listener only updates its label by adding the slider's base back to the
        // progress. For example, progress 6 shows 20 pt. The value itself is read back from the
        // slider in persistSettings.
        seekbarChatFont.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int val = progress + 14;
                tvChatFontLabel.setText(String.format(Locale.getDefault(), "Размер шрифта чата: %d pt", val));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        seekbarChatWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int val = progress + 30;
                tvChatWidthLabel.setText(String.format(Locale.getDefault(), "Ширина чата: %d%%", val));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        seekbarChatLines.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int val = progress + 4;
                tvChatLinesLabel.setText(String.format(Locale.getDefault(), "Строк в чате: %d", val));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        btnSave.setOnClickListener(v -> saveSettings());
        btnReset.setOnClickListener(v -> resetToDefaults());
    }

    /**
     * Applies the selected background and radio state to one card and clears them on the other.
     * Both cards are always set, so the two never show as selected at once.
     */
    private void updateHudSelectionUI(boolean isClassic) {
        if (isClassic) {
            cardHudClassic.setBackgroundResource(R.drawable.settings_card_selected_bg);
            radioHudClassic.setChecked(true);
            
            cardHudGlory.setBackgroundResource(R.drawable.settings_card_bg);
            radioHudGlory.setChecked(false);
        } else {
            cardHudGlory.setBackgroundResource(R.drawable.settings_card_selected_bg);
            radioHudGlory.setChecked(true);
            
            cardHudClassic.setBackgroundResource(R.drawable.settings_card_bg);
            radioHudClassic.setChecked(false);
        }
    }

    /**
     * Highlights only the button whose value equals fps. Selected buttons get dark opaque text
     * (ARGB 0xFF101014) and the rest white, and a value matching no button leaves all four plain.
     */
    private void updateFpsUI(int fps) {
        btnFps30.setBackgroundResource(fps == 30 ? R.drawable.settings_pill_selected_bg : R.drawable.settings_pill_bg);
        btnFps30.setTextColor(fps == 30 ? 0xFF101014 : 0xFFFFFFFF);

        btnFps60.setBackgroundResource(fps == 60 ? R.drawable.settings_pill_selected_bg : R.drawable.settings_pill_bg);
        btnFps60.setTextColor(fps == 60 ? 0xFF101014 : 0xFFFFFFFF);

        btnFps90.setBackgroundResource(fps == 90 ? R.drawable.settings_pill_selected_bg : R.drawable.settings_pill_bg);
        btnFps90.setTextColor(fps == 90 ? 0xFF101014 : 0xFFFFFFFF);

        btnFps120.setBackgroundResource(fps == 120 ? R.drawable.settings_pill_selected_bg : R.drawable.settings_pill_bg);
        btnFps120.setTextColor(fps == 120 ? 0xFF101014 : 0xFFFFFFFF);
    }

    /**
     * Writes every setting to Preferences, then pushes the FPS limit, FPS-counter flag, chat line
     * count and HUD type into settings.ini. Slider values are taken from the slider progress, not
     * from the labels.
     */
    private void persistSettings(boolean showToast) {
        // Save HUD Type
        Preferences.putString(this, "HUD_TYPE", selectedHud);

        // Save FPS Limit
        Preferences.putString(this, "FPS_LIMIT", String.valueOf(selectedFps));

        // Save Toggles
        if (switchFpsCounter != null) {
            Preferences.putBoolean(this, "FPS_COUNTER", switchFpsCounter.isChecked());
        }
        if (switchFastConnect != null) {
            Preferences.putBoolean(this, "FAST_CONNECT", switchFastConnect.isChecked());
        }
        if (switchVoiceChat != null) {
            Preferences.putBoolean(this, "VOICE_CHAT", switchVoiceChat.isChecked());
        }

        // Save Chat Sliders
        int fontSize = 20;
        // If a slider view is absent, the default (20, 45 or 7) is what gets stored.
        if (seekbarChatFont != null) {
            fontSize = seekbarChatFont.getProgress() + 14;
        }
        int widthPercent = 45;
        if (seekbarChatWidth != null) {
            widthPercent = seekbarChatWidth.getProgress() + 30;
        }
        int linesCount = 7;
        if (seekbarChatLines != null) {
            linesCount = seekbarChatLines.getProgress() + 4;
        }

        Preferences.putString(this, "CHAT_FONT_SIZE", String.valueOf(fontSize));
        Preferences.putString(this, "CHAT_WIDTH_PERCENT", String.valueOf(widthPercent));
        Preferences.putString(this, "CHAT_LINES_COUNT", String.valueOf(linesCount));

        // Sync values to SAMP settings.ini. The FPS counter counts as off when the switch view is
        // absent.
        syncToSettingsIni(selectedFps, switchFpsCounter != null && switchFpsCounter.isChecked(),
                linesCount, fontSize, widthPercent);

        if (showToast) {
            Toast.makeText(this, "Настройки сохранены", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * finish() also leads to onPause. That writes the same values a second time, this time without
     * a toast.
     */
    private void saveSettings() {
        persistSettings(true);
        // Закрываем экран настроек
        finish();
    }

    /**
     * Restores the defaults that loadSettings uses for missing keys, then saves at once, so a
     * reset cannot be lost by leaving the screen.
     */
    private void resetToDefaults() {
        selectedHud = "glory";
        updateHudSelectionUI(false);
        
        selectedFps = 60;
        updateFpsUI(60);
        
        if (switchFpsCounter != null) switchFpsCounter.setChecked(false);
        if (switchFastConnect != null) switchFastConnect.setChecked(true);
        if (switchVoiceChat != null) switchVoiceChat.setChecked(true);

        if (seekbarChatFont != null) {
            // Progress 6 maps back to 20 pt through the same base of 14 that the listener and
            // persistSettings add.
            seekbarChatFont.setProgress(20 - 14); // Default 20pt
        }
        if (seekbarChatWidth != null) {
            seekbarChatWidth.setProgress(45 - 30); // Default 45%
        }
        if (seekbarChatLines != null) {
            seekbarChatLines.setProgress(7 - 4); // Default 7 lines
        }

        // The labels are set directly because a slider listener fires only when progress actually
        // changes. If a slider already sits at its default, its label would otherwise stay as it
        // was.
        tvChatFontLabel.setText("Размер шрифта чата: 20 pt");
        tvChatWidthLabel.setText("Ширина чата: 45%");
        tvChatLinesLabel.setText("Строк в чате: 7");

        persistSettings(false);
        Toast.makeText(this, "Настройки сброшены", Toast.LENGTH_SHORT).show();
    }

    /**
     * Makes no change unless an existing settings.ini is found, and errors while reading or
     * writing are swallowed. A failure here therefore never stops the Preferences save that came
     * before it.
     */
    private void syncToSettingsIni(int fpsLimit, boolean fpsCounter, int chatLines, int chatFontSize, int chatWidth) {
        try {
            java.io.File baseDir = getExternalFilesDir(null);
            java.io.File sampSettingsFile = null;
            if (baseDir != null) {
                sampSettingsFile = new java.io.File(baseDir, "SAMP/settings.ini");
            }
            // Falls back to a fixed path under the shared external storage root when the file is
            // not in the app's own external files directory.
            if (sampSettingsFile == null || !sampSettingsFile.exists()) {
                java.io.File altSdCard = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "Android/data/com.valvidex.game/files/SAMP/settings.ini");
                if (altSdCard.exists()) {
                    sampSettingsFile = altSdCard;
                }
            }

            if (sampSettingsFile == null || !sampSettingsFile.exists()) {
                return;
            }

            java.util.List<String> lines = new java.util.ArrayList<>();
            boolean hasHudType = false;
            // Derived once, before the loop, because the chat position lines below are forced only
            // for the classic HUD.
            boolean isClassic = "classic".equalsIgnoreCase(selectedHud);
            // The whole file is buffered before writing, because the new text replaces the same
            // file.
            try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.FileReader(sampSettingsFile))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Removes whitespace before the first "=", so "FPSLimit = 30" becomes
                    // "FPSLimit= 30" and matches the prefix checks below. Lines that match nothing
                    // are copied back unchanged, including their original spacing.
                    String trimmed = line.trim().replaceFirst("\\s*=", "=");
                    // Keys are matched on the trimmed key before "=", so both "key=value" and
                    // ini4j's "key = value" match, and a matched line is written back as
                    // "key=value". Matching is case-sensitive, so "FPSLimit" and "fps" never catch
                    // each other.
                    if (trimmed.startsWith("FPSLimit=")) {
                        lines.add("FPSLimit=" + fpsLimit);
                    } else if (trimmed.startsWith("fps=")) {
                        lines.add("fps=" + (fpsCounter ? "1" : "0"));
                    } else if (trimmed.startsWith("chatlines=")) {
                        lines.add("chatlines=" + chatLines);
                    } else if (trimmed.startsWith("hud_type=")) {
                        lines.add("hud_type=" + selectedHud);
                        hasHudType = true;
                    } else if (trimmed.startsWith("ChatPosX=") && isClassic) {
                        lines.add("ChatPosX=325.000000");
                    } else if (trimmed.startsWith("ChatPosY=") && isClassic) {
                        lines.add("ChatPosY=25.000000");
                    } else if (trimmed.startsWith("ChatSizeX=") && isClassic) {
                        lines.add("ChatSizeX=1150.000000");
                    } else {
                        lines.add(line);
                    }
                }
            } catch (Exception e) {
                return;
            }

            // When no hud_type line exists, one is appended after the last line read. It therefore
            // ends up in whatever section the file ends with.
            if (!hasHudType) {
                lines.add("hud_type=" + selectedHud);
            }

            // The new text is written to a file beside it and replaces the original only once it
            // is whole, so a failed write leaves the original intact. Lines are always ended with
            // "\n", whatever the original line endings were.
            java.io.File written = new java.io.File(sampSettingsFile.getPath() + ".tmp");
            try (java.io.FileWriter writer = new java.io.FileWriter(written, false)) {
                for (String lineToWrite : lines) {
                    writer.write(lineToWrite + "\n");
                }
            }
            // If the rename fails, the temporary file is removed and settings.ini keeps its old
            // contents.
            if (!written.renameTo(sampSettingsFile)) {
                written.delete();
            }
        } catch (Exception e) {
            // Suppress exceptions
        }
    }

}
