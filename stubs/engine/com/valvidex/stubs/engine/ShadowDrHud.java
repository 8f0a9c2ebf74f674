/*
 * Stands in for the game engine's native side, which is not rebuilt here: a Robolectric shadow that
 * supplies DrHud's native methods. Calls are recorded in EngineStandIn.calls; nativeGetState and
 * nativeVoiceSpeakers return what a run set in EngineStandIn.
 */
package com.valvidex.stubs.engine;

import com.valvidex.game.ui.DrHud;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = DrHud.class, isInAndroidSdk = false)
public class ShadowDrHud {

    @Implementation
    protected static void nativeSetEnabled(boolean e) { EngineStandIn.record("nativeSetEnabled", e); }

    @Implementation
    protected static void nativeSetHudStyle(boolean fivem) { EngineStandIn.record("nativeSetHudStyle", fivem); }

    @Implementation
    protected static void nativeSetCamMode(int c) { EngineStandIn.record("nativeSetCamMode", c); }

    @Implementation
    protected static void nativeSetEditing(boolean e) { EngineStandIn.record("nativeSetEditing", e); }

    @Implementation
    protected static void nativeTap(int which) { EngineStandIn.record("nativeTap", which); }

    @Implementation
    protected static void nativeSetInput(int which, boolean down) { EngineStandIn.record("nativeSetInput", which, down); }

    @Implementation
    protected static void nativeSetSteer(float x) { EngineStandIn.record("nativeSetSteer", x); }

    @Implementation
    protected static void nativeSetControlStyle(int style) { EngineStandIn.record("nativeSetControlStyle", style); }

    @Implementation
    protected static void nativeVoice(boolean ptt, boolean listen) { EngineStandIn.record("nativeVoice", ptt, listen); }

    @Implementation
    protected static String nativeVoiceSpeakers() { return EngineStandIn.speakers; }

    @Implementation
    protected static int[] nativeGetState() { return EngineStandIn.state == null ? null : EngineStandIn.state.clone(); }
}
