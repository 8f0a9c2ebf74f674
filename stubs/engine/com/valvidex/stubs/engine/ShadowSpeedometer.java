/*
 * Stands in for the game engine's native side, which is not rebuilt here: a Robolectric shadow that
 * supplies Speedometer's native method (car actions). Calls are recorded in EngineStandIn.calls.
 */
package com.valvidex.stubs.engine;

import com.valvidex.game.ui.Speedometer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Speedometer.class, isInAndroidSdk = false)
public class ShadowSpeedometer {

    @Implementation
    protected static void nativeDrCarAction(int action) { EngineStandIn.record("nativeDrCarAction", action); }
}
