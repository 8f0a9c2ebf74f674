/*
 * Stands in for the game engine's native side, which is not rebuilt here: a Robolectric shadow that
 * supplies DrInventoryView's native method (the inventory and shop requests the UI sends to the
 * server). Calls are recorded in EngineStandIn.calls as "nativeGuiAction gui json".
 */
package com.valvidex.stubs.engine;

import com.valvidex.game.ui.DrInventoryView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

@Implements(value = DrInventoryView.class, isInAndroidSdk = false)
public class ShadowDrInventoryView extends ShadowView {

    @Implementation
    protected static void nativeGuiAction(int gui, String json) { EngineStandIn.record("nativeGuiAction", gui, json); }
}
