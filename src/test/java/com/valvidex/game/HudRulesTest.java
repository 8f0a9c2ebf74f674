/*
 * HUD rule tests: which controls each player mode shows, read as one string of resource names; how
 * close two sprint taps must be to count as a double tap; and the button editor's refusal of
 * overlaps, its scale limits and keeping buttons on screen. Each test starts a fresh screen and
 * reads recorded engine calls or view positions.
 */
package com.valvidex.game;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.valvidex.stubs.engine.EngineStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The rules the HUD jobs rest on: what each mode shows, the sprint double tap, the editor's limits. */
public class HudRulesTest extends GameScreenTestBase {

    /**
     * The order of this array fixes the order of names in visible(), so the expected strings
     * follow it.
     */
    private static final int[] CONTROLS = {R.id.dr_btn_sprint, R.id.dr_btn_punch, R.id.dr_btn_enter, R.id.weapon_layout,
            R.id.dr_btn_camera, R.id.dr_btn_mic, R.id.dr_btn_listen, R.id.dr_btn_gas, R.id.dr_btn_brake,
            R.id.dr_btn_steer_left, R.id.dr_btn_steer_right, R.id.dr_btn_handbrake, R.id.dr_btn_horn,
            R.id.dr_btn_exit, R.id.dr_btn_beacon, R.id.dr_joystick, R.id.speed_layout, R.id.dr_turn_left,
            R.id.dr_turn_right, R.id.dr_hazard, R.id.dr_belt, R.id.speed_engine, R.id.speed_lights, R.id.speed_doors,
            R.id.dr_voice_status};

    private static final String CAR_PANEL =
            " speed_layout dr_turn_left dr_turn_right dr_hazard dr_belt speed_engine speed_lights speed_doors";

    /**
     * Joins the names of the visible controls with single spaces. Only the "dr_btn_" prefix is
     * removed, so other ids such as dr_joystick keep their full name.
     */
    private String visible() {
        StringBuilder b = new StringBuilder();
        for (int id : CONTROLS)
            if (shown(view(id))) b.append(b.length() > 0 ? " " : "").append(screen.getResources().getResourceEntryName(id).replace("dr_btn_", ""));
        return b.toString();
    }

    @Test
    public void eachModeShowsItsControls() {
        start(state(NONE, 50, 0, 1, 0, 1, 0, 0, 0));
        assertEquals("", visible());
        report(state(FOOT, 50, 0, 1, 0, 1, 0, 0, 0));
        assertEquals("sprint punch enter camera mic listen dr_voice_status", visible());
        // Guns 1 plus a set weapon replace punch with weapon_layout, and nearCar 0 hides enter.
        report(state(FOOT, 50, 1, 0, 0, 0, 0, 0, 0));
        screen.hud.setWeapon(24);
        assertEquals("sprint weapon_layout camera mic listen dr_voice_status", visible());
        report(state(DRIVER, 50, 1, 1, 0, 0, 0, 0, 0));
        assertEquals("camera mic listen gas brake steer_left steer_right handbrake horn exit" + CAR_PANEL, visible());
        report(state(DRIVER, 50, 0, 0, 0, 1, 0, 0, 0));
        // The joystick replaces both steer buttons, and beaconAvailable 1 shows the beacon.
        screen.hud.setJoystick(true);
        assertEquals("camera mic listen gas brake handbrake horn exit beacon dr_joystick" + CAR_PANEL + " dr_voice_status", visible());
        report(state(PASSENGER, 50, 0, 1, 0, 1, 0, 0, 0));
        assertEquals("camera mic listen exit dr_voice_status", visible());
    }

    private void tapSprint() {
        touch(view(R.id.dr_btn_sprint), ACTION_DOWN);
        touch(view(R.id.dr_btn_sprint), ACTION_UP);
    }

    /**
     * Counts every double-tap call sent so far, not just the newest one.
     */
    private long doubleTaps() { return EngineStandIn.calls.stream().filter("nativeTap 0"::equals).count(); }

    @Test
    public void sprintDoubleTapIsTwoDownsUnder300ms() {
        start(state(FOOT, 50, 0, 0, 0, 0, 0, 0, 0));
        // A 400 ms gap is too long to pair. After 150 ms the next tap pairs with the one before.
        // The pair is then used up, so the tap after 100 ms starts again and the one after another
        // 100 ms completes a second pair.
        tapSprint();
        idle(400);
        tapSprint();
        assertEquals(0, doubleTaps());
        idle(150);
        tapSprint();
        assertEquals(1, doubleTaps());
        // the pair is used up: a third quick tap starts a new one
        idle(100);
        tapSprint();
        assertEquals(1, doubleTaps());
        idle(100);
        tapSprint();
        assertEquals(2, doubleTaps());
    }

    @Test
    public void editorRefusesOverlapsAndKeepsButtonsInBounds() {
        start(state(FOOT, 50, 0, 0, 0, 0, 0, 0, 0));
        screen.hud.openButtonsEditor();
        idle(100);
        ViewGroup content = screen.findViewById(android.R.id.content);
        View enter = view(R.id.dr_btn_enter), camera = view(R.id.dr_btn_camera);
        // The save is refused with a toast, and the slider still being there shows the editor
        // stayed open.
        drag(enter, -64, 64);   // onto punch
        find(content, Button.class, "Сохранить").performClick();
        assertEquals("Разведите кнопки посадки/выхода, камеры, удара и ручника", ShadowToast.getTextOfLatestToast());
        SeekBar size = find(content, SeekBar.class, null);
        assertNotNull(size);

        // scale between max(0.60, 48dp / shorter side) and 1.80; the scaled box stays on screen
        drag(camera, 1000, 1000);
        // The 56 px button is clamped to X = 640 - 56 = 584.
        assertEquals(640 - 56, camera.getX(), 0.5f);
        touch(size, ACTION_DOWN, 0, size.getHeight() / 2f);
        touch(size, ACTION_UP, 0, size.getHeight() / 2f);
        // The smallest scale is max(0.60, 48/56 ≈ 0.857) = 48/56.
        assertEquals(48f / 56f, camera.getScaleX(), 0.001f);
        touch(size, ACTION_DOWN, size.getWidth() - 1, size.getHeight() / 2f);
        touch(size, ACTION_UP, size.getWidth() - 1, size.getHeight() / 2f);
        assertEquals(1.8f, camera.getScaleX(), 0.001f);
        // At scale 1.8 the button grows around its centre to 100.8 px, so the right edge 640 needs
        // X = 640 - 50.4 - 28 = 561.6, and likewise Y = 281.6.
        assertEquals(640 - 56 * 1.8f / 2 - 28, camera.getX(), 0.5f);
        assertEquals(360 - 56 * 1.8f / 2 - 28, camera.getY(), 0.5f);

        // Cancel undoes both the refused move and the later changes.
        find(content, Button.class, "Отмена").performClick();
        assertEquals(576, enter.getX(), 0.5f);
        assertEquals(576, camera.getX(), 0.5f);
    }
}
