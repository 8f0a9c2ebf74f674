package com.valvidex.game.ui;

import android.view.View;

import com.valvidex.game.R;

/** Панель спидометра на HUD (speed_layout и приборы speed_*) и действия машины в движке. */
public class Speedometer {
    /** Корень HUD текущего игрового экрана; его задаёт SAMP. */
    private static View hud;

    public static void attach(View hudRoot) { hud = hudRoot; }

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

    /** 90 — маячок (тап), 91 — маячок (удержание). */
    public static native void nativeDrCarAction(int action);
}
