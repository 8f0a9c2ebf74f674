package com.valvidex.game.ui;

import android.view.View;
import android.view.ViewGroup;

import com.valvidex.game.R;

/** Панель спидометра на HUD (speed_layout и приборы speed_*) и действия машины в движке. */
public class Speedometer {
    /** Корень HUD текущего игрового экрана; его задаёт SAMP. */
    private static View hud;

    /** Запоминает HUD и привязывает кнопки машины к их действиям (коды — у nativeDrCarAction). */
    public static void attach(View hudRoot) {
        hud = hudRoot;
        int[] buttons = {R.id.speed_engine, R.id.speed_lights, R.id.speed_doors, R.id.dr_turn_left,
                R.id.dr_turn_right, R.id.dr_hazard, R.id.dr_belt};
        for (int i = 0; i < buttons.length; i++) {
            int action = i + 1;
            View b = hudRoot.findViewById(buttons[i]);
            if (b != null) b.setOnClickListener(v -> {
                try { nativeDrCarAction(action); } catch (UnsatisfiedLinkError ignored) {}
            });
        }
    }

    /** Скорость (км/ч) и пробег от движка — на циферблат в speed_layout. */
    public static void setSpeed(int speed, int mileage) {
        if (hud == null) return;
        ViewGroup layout = hud.findViewById(R.id.speed_layout);
        if (layout != null) ((DrSpeedoView) layout.getChildAt(0)).setValues(speed, mileage);
    }

    /**
     * Состояние машины по данным движка (поля 5 и 8 опроса DrHud): двигатель и фары,
     * ненулевое — включено. Включённый прибор подсвечивается, как маячок.
     */
    public static void setAuthoritativeVehicleState(int engine, int lights) {
        if (hud == null) return;
        mark(hud.findViewById(R.id.speed_engine), engine != 0);
        mark(hud.findViewById(R.id.speed_lights), lights != 0);
    }

    private static void mark(View v, boolean on) {
        if (v != null) v.setBackgroundResource(on ? R.drawable.dr_hud_circle_accent : R.drawable.dr_hud_circle);
    }

    /**
     * 1 — двигатель, 2 — фары, 3 — двери, 4 — поворот влево, 5 — поворот вправо, 6 — аварийка,
     * 7 — ремень; 90 — маячок (тап), 91 — маячок (удержание).
     */
    public static native void nativeDrCarAction(int action);
}
