/*
 * Stands in for the game engine's native side, which is not rebuilt here: a Robolectric shadow that
 * supplies the game screen's native method (the answer to a server dialog). Calls are recorded in
 * EngineStandIn.calls as "sendDialogResponse button dialogId listItem input".
 */
package com.valvidex.stubs.engine;

import com.valvidex.game.SAMP;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(value = SAMP.class, isInAndroidSdk = false)
public class ShadowSAMP extends ShadowActivity {

    @Implementation
    protected void sendDialogResponse(int button, int dialogId, int listItem, byte[] input) {
        EngineStandIn.record("sendDialogResponse", button, dialogId, listItem, new String(input, StandardCharsets.UTF_8));
    }
}
