/*
 * Stands in for the game engine's native side, which is not rebuilt here. The shadows beside this
 * class (ShadowDrHud, ShadowDrInventoryView, ShadowSpeedometer, ShadowHudEditorDialog, ShadowSAMP)
 * supply every native method of the game UI; this class holds what they share: the calls the UI
 * made, in order, and the state a run sets for the engine to report.
 */
package com.valvidex.stubs.engine;

import java.util.ArrayList;
import java.util.List;

public final class EngineStandIn {

    /** The UI's calls, oldest first, as "method arg arg …" (byte[] arguments as UTF-8 text). */
    public static final List<String> calls = new ArrayList<>();

    /**
     * What DrHud.nativeGetState returns: [0] HUD mode (0 none, 1 on foot, 2 driver, 3 passenger),
     * [1] food (−1 none), [2] unused by the UI, [3] has guns, [4] car nearby, [5] engine on,
     * [6] beacon available, [7] beacon on, [8] lights on, [9] voice bits (1 available,
     * 2 transmitting, 0x10 server supports voice). Null until a run sets it.
     */
    public static int[] state;

    /** What DrHud.nativeVoiceSpeakers returns: the players now speaking. */
    public static String speakers = "";

    private EngineStandIn() { }

    static void record(String method, Object... args) {
        StringBuilder b = new StringBuilder(method);
        for (Object a : args) b.append(' ').append(a);
        calls.add(b.toString());
    }

    /** The last recorded call of the method, or null. */
    public static String last(String method) {
        for (int i = calls.size() - 1; i >= 0; i--)
            if (calls.get(i).equals(method) || calls.get(i).startsWith(method + " ")) return calls.get(i);
        return null;
    }

    /** Forgets the calls and the state; a run calls it before it starts the game screen. */
    public static void reset() {
        calls.clear();
        state = null;
        speakers = "";
    }
}
