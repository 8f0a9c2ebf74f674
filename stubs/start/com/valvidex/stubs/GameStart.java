/*
 * Start of the game screen under Robolectric, Android's host here (not a test): with the engine
 * stand-in reporting a player who drives a car, it starts com.valvidex.game.SAMP, lets the HUD poll
 * the engine, hands it health, armour, speed and mileage as the engine does, and saves a screenshot to
 * target/game-screen.png.
 * Run: mvn -q -B test -Dtest=GameStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.valvidex.stubs;

import android.os.Looper;

import com.valvidex.game.SAMP;
import com.valvidex.game.ui.DrHud;
import com.valvidex.game.ui.Speedometer;
import com.valvidex.stubs.engine.EngineStandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w891dp-h411dp-land-xhdpi")
public class GameStart {

    @Test
    public void start() throws Exception {
        EngineStandIn.reset();
        // Driver (mode 2), food 70, guns, a car near, engine on, beacon available, lights on, voice.
        EngineStandIn.state = new int[] {2, 70, 0, 1, 1, 1, 1, 0, 1, 0x11};
        SAMP game = Robolectric.buildActivity(SAMP.class).setup().get();
        Field hud = SAMP.class.getDeclaredField("hud");
        hud.setAccessible(true);
        ((DrHud) hud.get(game)).setStats(85, 40);
        Speedometer.setSpeed(87, 12345);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        LauncherStart.screenshot(game, new File("target/game-screen.png"));
    }
}
