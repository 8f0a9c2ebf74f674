/*
 * Robolectric tests drive the SAMP activity through the base-class helpers and check the calls
 * that EngineStandIn records. start sets the engine state that the HUD polls, and report changes
 * it. Touches, clicks, dialogs and JSON packets are fed in; assertions then read either the newest
 * call of a given name (last) or any call so far (sent). restart rebuilds the screen on the same
 * state and clears the recorded calls, but saved preferences and choices carry over, so assertions
 * after it see only the new screen's calls. Inventory and shop views are read and tapped by
 * drawing them onto the recording Page canvas.
 */
package com.valvidex.game;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valvidex.game.ui.DrInventoryView;
import com.valvidex.game.ui.DrSpeedoView;
import com.valvidex.game.ui.Speedometer;
import com.valvidex.launcher.Preferences;
import com.valvidex.stubs.engine.EngineStandIn;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Each job of the game screen, on engine states and packets made here. */
public class GameScreenTest extends GameScreenTestBase {

    @Test
    public void hudButtonsBarsAndCameraReachTheEngine() {
        // The mode is DRIVER, food is 40 and the beacon is available, so the beacon button must be
        // visible and the food bar later reads 40.
        start(state(DRIVER, 40, 0, 0, 0, 1, 0, 0, 0));
        assertTrue(sent("nativeSetHudStyle true"));
        // A button's position in this array is the input key it sends: gas gives key 0 and horn
        // gives key 5, for example "nativeSetInput 0 true" on down and "... false" on up.
        int[] held = {R.id.dr_btn_gas, R.id.dr_btn_brake, R.id.dr_btn_steer_left, R.id.dr_btn_steer_right,
                R.id.dr_btn_handbrake, R.id.dr_btn_horn};
        for (int key = 0; key < held.length; key++) {
            View b = view(held[key]);
            assertTrue(shown(b));
            touch(b, ACTION_DOWN);
            assertEquals("nativeSetInput " + key + " true", EngineStandIn.last("nativeSetInput"));
            touch(b, ACTION_UP);
            assertEquals("nativeSetInput " + key + " false", EngineStandIn.last("nativeSetInput"));
        }
        // Exit is sent as tap 1, the double sprint tap later as tap 0, and enter as tap 2.
        view(R.id.dr_btn_exit).performClick();
        assertTrue(sent("nativeTap 1"));
        assertTrue(shown(view(R.id.dr_btn_beacon)));
        view(R.id.dr_btn_beacon).performClick();
        // A click and a long click on the beacon send different car actions (90 and 91), so both
        // must appear among the calls.
        view(R.id.dr_btn_beacon).performLongClick();
        assertTrue(sent("nativeDrCarAction 90") && sent("nativeDrCarAction 91"));
        // Each click sends car action i + 1: engine sends 1, lights 2, and so on through belt,
        // which sends 7.
        int[] car = {R.id.speed_engine, R.id.speed_lights, R.id.speed_doors, R.id.dr_turn_left, R.id.dr_turn_right,
                R.id.dr_hazard, R.id.dr_belt};
        for (int i = 0; i < car.length; i++) {
            view(car[i]).performClick();
            assertEquals("nativeDrCarAction " + (i + 1), EngineStandIn.last("nativeDrCarAction"));
        }
        // Two presses from a fresh screen leave camera mode 2; the restart at the end shows that
        // the next press wraps to 0.
        view(R.id.dr_btn_camera).performClick();
        view(R.id.dr_btn_camera).performClick();
        assertEquals("nativeSetCamMode 2", EngineStandIn.last("nativeSetCamMode"));

        // Armour 130 fills its bar only to 100 but is shown as 130 in text; the food bar and text
        // take 40 from the polled state, not from setStats.
        screen.hud.setStats(80, 130);
        assertEquals(80, ((ProgressBar) view(R.id.dr_hp_bar)).getProgress());
        assertEquals(100, ((ProgressBar) view(R.id.dr_armour_bar)).getProgress());
        assertEquals("130", ((TextView) view(R.id.armour_text)).getText().toString());
        assertEquals(40, ((ProgressBar) view(R.id.dr_food_bar)).getProgress());
        assertEquals("40", ((TextView) view(R.id.eat_text)).getText().toString());
        // Only the HH:MM shape is checked, because the time itself depends on the clock.
        assertTrue(((TextView) view(R.id.dr_time_text)).getText().toString().matches("\\d\\d:\\d\\d"));

        // On foot with a car near (nearCar 1), the punch, sprint and enter buttons are in use.
        report(state(FOOT, 40, 0, 1, 0, 0, 0, 0, 0));
        touch(view(R.id.dr_btn_punch), ACTION_DOWN);
        assertEquals("nativeSetInput 7 true", EngineStandIn.last("nativeSetInput"));
        touch(view(R.id.dr_btn_punch), ACTION_UP);
        // Two down/up pairs with no idle between them fall inside the sprint double-tap window, so
        // tap 0 is sent; each down and up still sends input 6.
        for (int i = 0; i < 2; i++) {
            touch(view(R.id.dr_btn_sprint), ACTION_DOWN);
            assertEquals("nativeSetInput 6 true", EngineStandIn.last("nativeSetInput"));
            touch(view(R.id.dr_btn_sprint), ACTION_UP);
            assertEquals("nativeSetInput 6 false", EngineStandIn.last("nativeSetInput"));
        }
        assertTrue(sent("nativeTap 0"));
        view(R.id.dr_btn_enter).performClick();
        assertTrue(sent("nativeTap 2"));

        // the classic style from Settings; the camera goes on from the remembered 2
        Preferences.putString(screen, "HUD_TYPE", "classic");
        // The HUD style is read when the screen starts, so only the restarted screen sends
        // "nativeSetHudStyle false".
        restart();
        assertTrue(sent("nativeSetHudStyle false"));
        view(R.id.dr_btn_camera).performClick();
        assertEquals("nativeSetCamMode 0", EngineStandIn.last("nativeSetCamMode"));
    }

    @Test
    public void voiceListenAndFocusLoss() {
        // With voiceBits 4, the first mic press only asks for RECORD_AUDIO; once the permission is
        // granted, the press shows an unavailable-server toast and starts no voice.
        start(state(FOOT, -1, 0, 0, 0, 0, 0, 0, 4));
        View mic = view(R.id.dr_btn_mic);
        touch(mic, ACTION_DOWN);
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        touch(mic, ACTION_DOWN);
        assertEquals("Голосовой сервер недоступен", ShadowToast.getTextOfLatestToast());
        assertFalse(sent("nativeVoice true true"));

        // With the state at 0x11, push-to-talk works: down sends "true true" and up sends "false
        // true", and the second flag stays true while listening is on.
        report(state(FOOT, -1, 0, 0, 0, 0, 0, 0, 0x11));
        touch(mic, ACTION_DOWN);
        assertEquals("nativeVoice true true", EngineStandIn.last("nativeVoice"));
        touch(mic, ACTION_UP);
        assertEquals("nativeVoice false true", EngineStandIn.last("nativeVoice"));

        // The listen toggle turns both flags off; the status text ("player sound off") is checked
        // after idling 200 ms.
        view(R.id.dr_btn_listen).performClick();
        assertEquals("nativeVoice false false", EngineStandIn.last("nativeVoice"));
        idle(200);
        assertEquals("Звук игроков выключен", ((TextView) view(R.id.dr_voice_status)).getText().toString());

        // Losing window focus releases everything: the punch input 7 and the held sprint input 6
        // both go false, and voice goes "false false".
        touch(view(R.id.dr_btn_sprint), ACTION_DOWN);
        touch(mic, ACTION_DOWN);
        controller.windowFocusChanged(false);
        assertEquals("nativeSetInput 7 false", EngineStandIn.last("nativeSetInput"));
        assertTrue(sent("nativeSetInput 6 false"));
        assertEquals("nativeVoice false false", EngineStandIn.last("nativeVoice"));

        // Listening stays off after restart: the new screen's second call turns voice off, and the
        // listen button is dimmed to alpha 0.45.
        restart();
        assertEquals("nativeVoice false false", EngineStandIn.calls.get(1));
        assertEquals(0.45f, view(R.id.dr_btn_listen).getAlpha(), 0.001f);
    }

    @Test
    public void joystickSteersWithDeadZone() {
        start(state(DRIVER, 50, 0, 0, 0, 0, 0, 0, 0));
        // Turning the joystick on shows the stick, hides both steer buttons and sends control
        // style 1.
        screen.hud.setJoystick(true);
        View stick = view(R.id.dr_joystick);
        assertTrue(shown(stick));
        assertFalse(shown(view(R.id.dr_btn_steer_left)) || shown(view(R.id.dr_btn_steer_right)));
        assertTrue(sent("nativeSetControlStyle 1"));
        // 140 px wide: the axis is the offset from 70 over 56
        touch(stick, ACTION_DOWN, 126, 70);
        assertEquals("nativeSetSteer 1.0", EngineStandIn.last("nativeSetSteer"));
        touch(stick, ACTION_MOVE, 98, 70);
        assertEquals("nativeSetSteer 0.5", EngineStandIn.last("nativeSetSteer"));
        touch(stick, ACTION_MOVE, 74, 70);
        assertEquals("nativeSetSteer 0.0", EngineStandIn.last("nativeSetSteer"));
        touch(stick, ACTION_MOVE, 20, 70);
        // Lifting the finger returns the steer to 0.0.
        touch(stick, ACTION_UP, 20, 70);
        assertTrue(sent("nativeSetSteer -0.89285713"));
        assertEquals("nativeSetSteer 0.0", EngineStandIn.last("nativeSetSteer"));

        // The choice persists only after saveControlChoice; the restarted screen sends control
        // style 1 as its very first call.
        screen.hud.saveControlChoice();
        restart();
        assertEquals("nativeSetControlStyle 1", EngineStandIn.calls.get(0));
        assertTrue(shown(view(R.id.dr_joystick)));
        screen.hud.setJoystick(false);
        assertTrue(shown(view(R.id.dr_btn_steer_left)) && !shown(view(R.id.dr_joystick)));
    }

    @Test
    public void editorKeepsAMovedAndResizedButtonAfterSaveAndRestart() {
        start(state(FOOT, 50, 0, 0, 0, 0, 0, 0, 0));
        // The editor announces itself through setChatEditorOpen only after the 100 ms idle.
        screen.hud.openButtonsEditor();
        idle(100);
        assertTrue(sent("setChatEditorOpen true"));
        ViewGroup content = screen.findViewById(android.R.id.content);
        SeekBar size = find(content, SeekBar.class, null);
        View camera = view(R.id.dr_btn_camera);
        // The drag goes through the window's decor view, and the slider press at its right end
        // sets the maximum scale of 1.8.
        drag(camera, -96, -48);
        touch(size, ACTION_DOWN, size.getWidth() - 1, size.getHeight() / 2f);
        touch(size, ACTION_UP, size.getWidth() - 1, size.getHeight() / 2f);
        assertEquals(1.8f, camera.getScaleX(), 0.001f);
        float x = camera.getX(), y = camera.getY();
        // The camera button's layout X is 576 (Reset restores it below), so the drag leaves X =
        // 576 - 96 = 480; scaling does not change getX.
        assertEquals(576 - 96, x, 0.5f);
        // Saving closes the editor (its slider is gone) and reports it closed.
        find(content, Button.class, "Сохранить").performClick();
        assertNull(find(content, SeekBar.class, null));
        assertTrue(sent("setChatEditorOpen false"));

        restart();
        camera = view(R.id.dr_btn_camera);
        assertEquals(x, camera.getX(), 0.5f);
        assertEquals(y, camera.getY(), 0.5f);
        assertEquals(1.8f, camera.getScaleX(), 0.001f);

        // Reset goes back to the layout's place in memory; Cancel returns to what was saved
        screen.hud.openButtonsEditor();
        idle(100);
        content = screen.findViewById(android.R.id.content);
        drag(camera, 0, 40);
        find(content, Button.class, "Сбросить").performClick();
        assertEquals(576, camera.getX(), 0.5f);
        assertEquals(1f, camera.getScaleX(), 0.001f);
        find(content, Button.class, "Отмена").performClick();
        assertEquals(x, camera.getX(), 0.5f);
        assertEquals(1.8f, camera.getScaleX(), 0.001f);
    }

    @Test
    public void inventoryShowsTheSnapshotAndSendsRequests() throws Exception {
        start(state(FOOT, 60, 0, 0, 0, 0, 0, 0, 0));
        // Gui 0 sends an inventory snapshot whose item rows have four fields; "m" is shown as
        // cash. The second row (×1) sits on the next page, which is why "×1" is absent until › is
        // tapped.
        DrInventoryView.receive(screen, 0, "{\"o\":1,\"iv\":2,\"m\":900,\"it\":[[22,0,2,3],[100,0,8,1]],"
                + "\"co\":[[1,0,0,35,200,1]],\"iw\":[[22,5]]}");
        idle(50);
        DrInventoryView inv = inventory();
        Page page = draw(inv);
        assertTrue(page.texts.contains("Наличные  900 ₽") && page.texts.contains("×3"));
        assertTrue(page.texts.contains("3.5 кг / 20 кг") && page.texts.contains("Нужен чемодан"));
        assertFalse(page.texts.contains("×1"));
        tap(inv, "›", 0);
        assertTrue(draw(inv).texts.contains("×1"));
        tap(inv, "‹", 0);
        // Tapping a slot's quantity label selects it and shows its detail line with quantity and
        // weight.
        tap(inv, "×3", 0);
        assertTrue(draw(inv).texts.contains("Количество: 3  ·  0.5 кг"));

        // With "iv" 2, Use sends a v2 request numbered rid 1001 for slot 2 and shows a waiting
        // notice until the server answers.
        tap(inv, "Использовать", 0);
        assertEquals("{\"v\":2,\"t\":73,\"rid\":1001,\"slot\":2,\"qty\":1}", lastGui().toString());
        assertTrue(draw(inv).texts.contains("Ожидаем ответ сервера"));
        // Each request gets an {"s":1} answer before the next action.
        DrInventoryView.receive(screen, 0, "{\"s\":1}");
        tap(inv, "Передать", 0);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("x");
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(draw(inv).texts.contains("Укажите ID игрока"));
        tap(inv, "Передать", 0);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("7");
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        JSONObject give = lastGui();
        assertEquals(72, give.getInt("t"));
        assertEquals(7, give.getInt("target"));
        DrInventoryView.receive(screen, 0, "{\"s\":1}");
        tap(inv, "Выбросить", 0);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(71, lastGui().getInt("t"));
        DrInventoryView.receive(screen, 0, "{\"s\":1}");
        // Choosing list item 1 in the move dialog sends t 70, moving from the selected slot 2 to
        // 1.
        tap(inv, "Переложить", 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        JSONObject move = lastGui();
        assertEquals(70, move.getInt("t"));
        assertEquals(2, move.getInt("from"));
        assertEquals(1, move.getInt("to"));

        // The move is left unanswered; after 10.5 s the view reports that no answer came and that
        // the client left the items unchanged.
        idle(10_500);
        assertTrue(draw(inv).texts.contains("Нет ответа сервера. Состояние предметов не изменено клиентом."));
        // Closing with × sends {"t":16} and hides the view.
        tap(inv, "×", 0);
        assertEquals("{\"t\":16}", lastGui().toString());
        assertFalse(shown(inv));
    }

    @Test
    public void shopFillsTheCartAndBuys() throws Exception {
        start(state(FOOT, 60, 0, 0, 0, 0, 0, 0, 0));
        // Gui 903 opens the shop from rows of five fields with 500 money. Items 23 and 24 appear
        // only under the Напитки tab, and item 22 only on the first tab.
        DrInventoryView.receive(screen, 903, "{\"shop\":4,\"m\":500,\"items\":[[22,50,5,10,0],[23,30,0,0,1],[24,70,0,0,1]]}");
        idle(50);
        DrInventoryView inv = inventory();
        Page page = draw(inv);
        assertTrue(page.texts.contains("Предмет №22") && !page.texts.contains("Предмет №23"));
        tap(inv, "Напитки", 0);
        page = draw(inv);
        assertTrue(page.texts.contains("Предмет №23") && page.texts.contains("Предмет №24"));
        // Searching for "№24" leaves only item 24 listed.
        tap(inv, "Поиск", 0);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("№24");
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        page = draw(inv);
        assertTrue(page.texts.contains("Предмет №24") && !page.texts.contains("Предмет №23"));
        // Two taps on + give 2 × 70 = 140 ₽, and − brings it back to 1 × 70.
        tap(inv, "+", 0);
        tap(inv, "+", 0);
        assertTrue(draw(inv).texts.contains("2 шт.  ·  140 ₽"));
        tap(inv, "−", 0);
        assertTrue(draw(inv).texts.contains("1 шт.  ·  70 ₽"));
        // Buy sends t 75 with the shop id 4 and the cart as [id, count] pairs.
        tap(inv, "Купить", 0);
        JSONObject buy = lastGui();
        assertEquals(75, buy.getInt("t"));
        assertEquals(4, buy.getInt("shop"));
        assertEquals("[[24,1]]", buy.getJSONArray("cart").toString());

        // the server's 24/7 tab list opens the old-format shop; Buy answers the dialog
        screen.showDialog(7, 5, bytes("Магазин 24/7"), bytes("Товар\tЦена\nВода\t50$\nХлеб\t20$"),
                bytes("Купить"), bytes("Отмена"));
        assertEquals("{\"v\":2,\"t\":74}", lastGui().toString());
        assertTrue(draw(inv).texts.contains("Хлеб"));
        tap(inv, "+", 1);
        tap(inv, "Купить", 0);
        assertEquals("sendDialogResponse 1 7 1 ", EngineStandIn.last("sendDialogResponse"));
    }

    @Test
    public void serverDialogsOfEachStyleAnswerTheEngine() {
        start(state(FOOT, 60, 0, 0, 0, 0, 0, 0, 0));
        // The colour tag is stripped from the caption, and an empty second button hides the
        // negative button. A response is recorded as button, dialog id, list item (-1 when there
        // is no list) and text.
        AlertDialog d = show(1, 0, "{FFCC00}Правила", "Текст", "Ок", "");
        assertEquals("Правила", ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertFalse(shown(d.getButton(AlertDialog.BUTTON_NEGATIVE)));
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("sendDialogResponse 1 1 -1 ", EngineStandIn.last("sendDialogResponse"));

        // Style 1 sends the typed text even when the negative button is pressed, with button 0.
        d = show(2, 1, "Ввод", "Сумма", "Да", "Нет");
        find((ViewGroup) d.getWindow().getDecorView(), EditText.class, null).setText("500");
        press(d, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("sendDialogResponse 0 2 -1 500", EngineStandIn.last("sendDialogResponse"));

        // Style 3 sets a password input type, and its text is sent the same way.
        d = show(3, 3, "Вход", "Пароль", "Войти", "Выход");
        EditText password = find((ViewGroup) d.getWindow().getDecorView(), EditText.class, null);
        assertTrue((password.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);
        password.setText("секрет");
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("sendDialogResponse 1 3 -1 секрет", EngineStandIn.last("sendDialogResponse"));

        // In styles 2 and 4 every line is a row, while style 5 drops its header line, so all three
        // show 2 rows. Item 1 answers with its first tab column: "Второй" in style 2 and "Б" in
        // the others.
        String[][] lists = {{"2", "Первый\nВторой"}, {"4", "А\t1\nБ\t2"}, {"5", "Имя\tЦена\nА\t1\nБ\t2"}};
        for (String[] list : lists) {
            int style = Integer.parseInt(list[0]);
            d = show(10 + style, style, "Список", list[1], "Выбрать", "Закрыть");
            assertEquals(2, d.getListView().getCount());
            d.getListView().performItemClick(null, 1, 1);
            press(d, AlertDialog.BUTTON_POSITIVE);
            assertEquals("sendDialogResponse 1 " + (10 + style) + " 1 " + (style == 2 ? "Второй" : "Б"),
                    EngineStandIn.last("sendDialogResponse"));
        }
    }

    @Test
    public void speedometerShowsSpeedMileageAndTheEnginesVehicleState() {
        // The engine flag 1 gives the engine button the accent drawable; the next state switches
        // the accent to lights.
        start(state(DRIVER, 60, 0, 0, 1, 0, 0, 0, 0));
        assertEquals(R.drawable.dr_hud_circle_accent, background(R.id.speed_engine));
        assertEquals(R.drawable.dr_hud_circle, background(R.id.speed_lights));
        report(state(DRIVER, 60, 0, 0, 0, 0, 0, 1, 0));
        assertEquals(R.drawable.dr_hud_circle, background(R.id.speed_engine));
        assertEquals(R.drawable.dr_hud_circle_accent, background(R.id.speed_lights));

        DrSpeedoView speedo = (DrSpeedoView) ((ViewGroup) view(R.id.speed_layout)).getChildAt(0);
        // Speed 87 is drawn as is, and the mileage of 1234 is padded to six digits.
        Speedometer.setSpeed(87, 1234);
        Page page = draw(speedo);
        assertTrue(page.texts.contains("87") && page.texts.contains("001234") && page.texts.contains("км/ч"));
    }

    /**
     * Gives the drawable resource the view's background was made from, so the state can be
     * compared by id.
     */
    private int background(int id) { return shadowOf(view(id).getBackground()).getCreatedFromResId(); }

    /**
     * showDialog takes each text as UTF-8 bytes.
     */
    static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    /**
     * Opens a server dialog and checks that a dialog appeared with button1 as its positive label,
     * so a failure shows up here and not as a cast or null error later.
     */
    private AlertDialog show(int id, int style, String caption, String info, String button1, String button2) {
        screen.showDialog(id, style, bytes(caption), bytes(info), bytes(button1), bytes(button2));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertEquals(button1, d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        return d;
    }
}
