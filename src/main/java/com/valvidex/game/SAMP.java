package com.valvidex.game;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valvidex.game.ui.DrHud;
import com.valvidex.game.ui.DrInventoryView;
import com.valvidex.game.ui.Speedometer;
import com.valvidex.launcher.Preferences;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Игровой экран: HUD поверх игры, диалоги сервера, инвентарь и магазин.
 * Игровой движок (нативная часть) опрашивает HUD и вызывает методы этого экрана.
 */
public class SAMP extends AppCompatActivity {
    /** HUD экрана; движок передаёт в него здоровье, броню и оружие. */
    DrHud hud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = getLayoutInflater().inflate(R.layout.hud, null);
        setContentView(root);
        Speedometer.attach(root);
        hud = new DrHud(this, root);
        // Новый HUD — всё, кроме «classic» (так же выбирает карточку SettingsActivity).
        hud.setNewHudStyle(!"classic".equalsIgnoreCase(Preferences.getString(this, "HUD_TYPE", "glory")));
    }

    @Override
    protected void onResume() {
        super.onResume();
        hud.setEnabled(true);
    }

    @Override
    protected void onPause() {
        hud.setEnabled(false);
        super.onPause();
    }

    /**
     * Диалог сервера SA-MP. Стили: 0 — сообщение, 1 — ввод, 2 — список, 3 — пароль,
     * 4 — таблица, 5 — таблица с заголовками. Таблица «24/7» открывается магазином.
     */
    public void showDialog(int id, int style, byte[] caption, byte[] info, byte[] button1, byte[] button2) {
        String title = utf8(caption), text = utf8(info);
        if (style == 5 && title.contains("24/7") && !DrInventoryView.consumeLegacyBypass()) {
            DrInventoryView.showLegacyShop(this, id, title, text);
            return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(clean(title)).setCancelable(false);
        EditText field = null;
        List<String> rows = new ArrayList<>();
        int[] chosen = {-1};
        if (style == 1 || style == 3) {
            field = new EditText(this);
            if (style == 3) field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            b.setMessage(clean(text)).setView(field);
        } else if (style == 2 || style == 4 || style == 5) {
            rows.addAll(Arrays.asList(clean(text).split("\n")));
            // Строка заголовков не выбирается: номера строк идут с 0 после неё.
            if (style == 5 && !rows.isEmpty()) rows.remove(0);
            String[] shown = new String[rows.size()];
            for (int i = 0; i < shown.length; i++) shown[i] = rows.get(i).replace("\t", "   ");
            if (shown.length > 0) chosen[0] = 0;
            b.setSingleChoiceItems(shown, chosen[0], (d, which) -> chosen[0] = which);
        } else {
            b.setMessage(clean(text));
        }
        EditText input = field;
        b.setPositiveButton(utf8(button1), (d, w) -> answer(1, id, input, rows, chosen[0]));
        String second = utf8(button2);
        if (!second.isEmpty()) b.setNegativeButton(second, (d, w) -> answer(0, id, input, rows, chosen[0]));
        b.show();
    }

    private void answer(int button, int id, EditText input, List<String> rows, int item) {
        // Как в SA-MP: ввод — текст поля, список — первая ячейка выбранной строки.
        String value = input != null ? input.getText().toString() : item >= 0 ? rows.get(item).split("\t")[0] : "";
        sendDialogResponse(button, id, item, value.getBytes(StandardCharsets.UTF_8));
    }

    /** Ответ на диалог от окна инвентаря и магазина. */
    public void sendInventoryDialogResponse(int button, int dialogId, int listItem, byte[] input) {
        sendDialogResponse(button, dialogId, listItem, input);
    }

    private static String utf8(byte[] b) { return b == null ? "" : new String(b, StandardCharsets.UTF_8); }

    /** Убирает цветовые вставки SA-MP вида {FFFFFF}. */
    private static String clean(String s) { return s.replaceAll("\\{[0-9a-fA-F]{6}\\}", ""); }

    /** Ответ на диалог: button 1 — первая кнопка, 0 — вторая; listItem −1, когда строки нет. */
    native void sendDialogResponse(int button, int dialogId, int listItem, byte[] input);
}
