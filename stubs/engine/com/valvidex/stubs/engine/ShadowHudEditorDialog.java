/*
 * Stands in for the game engine's native side, which is not rebuilt here: a Robolectric shadow that
 * supplies HudEditorDialog's native method. Calls are recorded in EngineStandIn.calls.
 */
package com.valvidex.stubs.engine;

import com.valvidex.game.ui.HudEditorDialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = HudEditorDialog.class, isInAndroidSdk = false)
public class ShadowHudEditorDialog {

    @Implementation
    protected static void setChatEditorOpen(boolean open) { EngineStandIn.record("setChatEditorOpen", open); }
}
