package com.valvidex.game.ui;

/** SKELETON: to be written (issue 6). */
public class Speedometer {
    public static native void nativeDrCarAction(int action);
    public static void setAuthoritativeVehicleState(int a, int b) {}
}
