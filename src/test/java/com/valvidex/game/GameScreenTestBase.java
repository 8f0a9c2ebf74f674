package com.valvidex.game;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valvidex.game.ui.DrInventoryView;
import com.valvidex.launcher.LauncherTestSupport;
import com.valvidex.stubs.engine.EngineStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The game screen on the engine stand-in, on a landscape phone (1 dp = 1 px, 640 x 360). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public abstract class GameScreenTestBase {
    static final int NONE = 0, FOOT = 1, DRIVER = 2, PASSENGER = 3;

    ActivityController<SAMP> controller;
    SAMP screen;

    @Before
    public void resetEngine() { EngineStandIn.reset(); }

    /** What the engine reports to DrHud's poll. */
    static int[] state(int mode, int food, int guns, int nearCar, int engine, int beaconAvailable, int beaconOn,
                       int lights, int voiceBits) {
        return new int[]{mode, food, 0, guns, nearCar, engine, beaconAvailable, beaconOn, lights, voiceBits};
    }

    SAMP start(int[] state) {
        EngineStandIn.state = state;
        controller = Robolectric.buildActivity(SAMP.class).setup();
        screen = controller.get();
        idle(200);
        return screen;
    }

    /** A new game screen on the same engine state; the calls start afresh. */
    SAMP restart() {
        controller.pause().stop().destroy();
        EngineStandIn.calls.clear();
        return start(EngineStandIn.state);
    }

    /** The engine reports a new state; the HUD polls it. */
    static void report(int[] state) {
        EngineStandIn.state = state;
        idle(200);
    }

    static void idle(long ms) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    View view(int id) { return screen.findViewById(id); }

    static boolean shown(View v) { return v.getVisibility() == View.VISIBLE; }

    static boolean sent(String call) { return EngineStandIn.calls.contains(call); }

    static JSONObject lastGui() throws Exception {
        String call = EngineStandIn.last("nativeGuiAction");
        return new JSONObject(call.substring(call.indexOf('{')));
    }

    /** Presses a dialog button; the dialog delivers the press through the main looper. */
    static void press(android.app.Dialog d, int which) {
        Button b = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(which);
        b.performClick();
        idle(10);
    }

    static void touch(View v, int action) { touch(v, action, v.getWidth() / 2f, v.getHeight() / 2f); }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Down, move by (dx, dy) and up on the window, starting at the view's centre on screen. */
    void drag(View v, float dx, float dy) {
        int[] xy = new int[2];
        v.getLocationOnScreen(xy);
        float x = xy[0] + v.getWidth() / 2f, y = xy[1] + v.getHeight() / 2f;
        View window = screen.getWindow().getDecorView();
        touch(window, MotionEvent.ACTION_DOWN, x, y);
        touch(window, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(window, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /** The first view of the type under the group (with this text, unless null), depth first. */
    static <T extends View> T find(ViewGroup group, Class<T> type, String text) {
        return LauncherTestSupport.find(group, type,
                v -> text == null || text.equals(((TextView) v).getText().toString()));
    }

    DrInventoryView inventory() {
        return find((ViewGroup) screen.findViewById(android.R.id.content), DrInventoryView.class, null);
    }

    /** A canvas that keeps the texts drawn on it and where. */
    static final class Page extends Canvas {
        final List<String> texts = new ArrayList<>();
        final List<PointF> at = new ArrayList<>();

        Page(View v) { super(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)); }

        @Override public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            at.add(new PointF(x, y));
        }
    }

    static Page draw(View v) {
        Page page = new Page(v);
        v.draw(page);
        return page;
    }

    /** Taps the nth text drawn as the label, in DrInventoryView's 1920 x 1080 layout. */
    static void tap(View v, String label, int nth) {
        Page page = draw(v);
        int index = -1;
        for (int i = 0, seen = 0; i < page.texts.size() && index < 0; i++)
            if (page.texts.get(i).equals(label) && seen++ == nth) index = i;
        if (index < 0) throw new AssertionError("not drawn: " + label + " in " + page.texts);
        float scale = Math.min(v.getWidth() / 1920f, v.getHeight() / 1080f);
        float ox = (v.getWidth() - 1920 * scale) / 2f, oy = (v.getHeight() - 1080 * scale) / 2f;
        PointF p = page.at.get(index);
        touch(v, MotionEvent.ACTION_UP, ox + (p.x + 2) * scale, oy + (p.y - 8) * scale);
    }
}
