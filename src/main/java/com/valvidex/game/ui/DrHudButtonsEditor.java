/*
 * Lets the player drag and resize HUD controls over the game screen, storing each control's centre
 * as a fraction of its parent's size plus a scale in SharedPreferences. The constructor posts
 * capture, which finds each listed view by resource name, records its starting centre and applies
 * any saved layout. A global layout listener re-runs capture and apply, so the fractions are
 * mapped again to new parent sizes. open adds a full-screen Surface that takes touches, plus a
 * panel with mode, size and save/reset/cancel buttons, and hides controls that don't belong to the
 * previewed mode. close either writes every element or reloads them from preferences, restores the
 * remembered visibilities and removes the surface; editingGlobal and owner.editorState track
 * whether the editor is open.
 */
package com.valvidex.game.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.valvidex.game.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Пользовательская раскладка кнопок автомобиля, пешего режима и речи. */
public final class DrHudButtonsEditor {
    /**
     * Resource id names looked up with getIdentifier. Their order is the iteration order of
     * elements, so when touch targets overlap, the later key in this list wins selection.
     */
    private static final String[] IDS = {"dr_btn_camera", "weapon_layout", "dr_btn_enter", "dr_btn_sprint", "dr_btn_punch",
            "dr_btn_exit", "dr_btn_steer_left", "dr_btn_steer_right", "dr_btn_gas", "dr_btn_brake", "dr_btn_handbrake",
            "dr_btn_horn", "dr_joystick", "dr_turn_left", "dr_turn_right", "dr_hazard", "dr_belt",
            "speed_engine", "speed_lights", "speed_doors", "dr_btn_mic", "dr_btn_listen", "dr_btn_beacon",
            "dr_btn_menu", "dr_btn_phone", "dr_btn_inv", "dr_btn_gps", "dr_btn_players", "dr_btn_admin"};
    /**
     * Preferences file holding "<key>.x", "<key>.y" and "<key>.scale" for each element, plus the
     * "voice_layout112" migration flag.
     */
    private static final String PREF = "dr_hud_buttons_v3";
    private static final int ACCENT = 0xFF7CC4FF;
    private final Activity activity;
    private final ViewGroup root;
    private final DrHud owner;
    private final SharedPreferences prefs;
    /**
     * Filled lazily by capture in IDS order; a key has an entry only once its view was found and
     * measured.
     */
    private final LinkedHashMap<String, Element> elements = new LinkedHashMap<>();
    /**
     * Visibility each view had before preview first changed it; only the first value is kept, so
     * close restores the state from before the editor even after several mode switches.
     */
    private final HashMap<View, Integer> oldVisibility = new HashMap<>();
    private Surface surface;
    private TextView label;
    private SeekBar size;
    private Element selected;
    private boolean moving;
    private boolean applying;
    /** DrHud.MODE_FOOT — пешком, DrHud.MODE_DRIVER — в машине. */
    private int previewMode;
    /**
     * Raw screen coordinates of the previous touch, used to turn each move into a delta.
     */
    private float lastX;
    private float lastY;
    /** Глобальный флаг редактора. */
    public static boolean editingGlobal;

    /**
     * w and h are the unscaled size captured once; x and y are the centre as a 0..1 fraction of
     * the parent; baseX and baseY are the starting centre in parent pixels, the target of reset
     * and the default when nothing is saved.
     */
    private static class Element {
        String key;
        View view;
        int w;
        int h;
        float x;
        float y;
        float baseX;
        float baseY;
        float scale = 1f;
    }

    /**
     * migrateVoiceDefaults runs before capture so capture reads the cleaned preferences; capture
     * is posted because views still at zero size are skipped.
     */
    DrHudButtonsEditor(Activity activity, ViewGroup root, DrHud owner) {
        this.activity = activity;
        this.root = root;
        this.owner = owner;
        prefs = activity.getSharedPreferences(PREF, Activity.MODE_PRIVATE);
        migrateVoiceDefaults();
        root.post(this::capture);
        // Runs relayout on every global layout pass, so newly measured views are captured and
        // saved fractions follow parent size changes.
        root.getViewTreeObserver().addOnGlobalLayoutListener(this::relayout);
    }

    /**
     * Runs once per preferences file, guarded by the flag. Saved mic/listen centres inside the
     * window are dropped so they fall back to the base position: x=0.80, y=0.55 is removed, x=0.95
     * is kept, and unsaved keys read -1 and never match.
     */
    private void migrateVoiceDefaults() {
        if (prefs.getBoolean("voice_layout112", false)) return;
        SharedPreferences.Editor editor = prefs.edit();
        String[] voiceIds = {"dr_btn_mic", "dr_btn_listen"};
        for (String key : voiceIds) {
            float x = prefs.getFloat(key + ".x", -1f);
            float y = prefs.getFloat(key + ".y", -1f);
            // Сохранённые позиции кнопок голоса в этой области сбрасываются к стартовым.
            if (x > 0.68f && x < 0.91f && y > 0.50f && y < 0.61f) {
                editor.remove(key + ".x").remove(key + ".y").remove(key + ".scale");
            }
        }
        editor.putBoolean("voice_layout112", true).apply();
    }
    /**
     * Converts dp to whole pixels; at density 2.75, 48 dp gives 132 px.
     */
    private int dp(float v) { return Math.round(v * activity.getResources().getDisplayMetrics().density); }

    /**
     * Safe to call repeatedly: keys already captured are skipped, and views not yet found or
     * measured are retried on the next call.
     */
    private void capture() {
        if (applying) return;
        flattenTopButtons();
        for (String key : IDS) {
            if (elements.containsKey(key)) continue;
            int id = activity.getResources().getIdentifier(key, "id", activity.getPackageName());
            View view = activity.findViewById(id);
            // Views with no size or no ViewGroup parent are left for a later pass, since apply
            // needs both.
            if (view == null || view.getWidth() == 0 || view.getHeight() == 0 || !(view.getParent() instanceof ViewGroup)) continue;
            ViewGroup parent = (ViewGroup) view.getParent();
            // Clipping is turned off so a view scaled up to 1.8 or dragged to an edge isn't cut by
            // its parent.
            parent.setClipChildren(false);
            parent.setClipToPadding(false);
            // The content description becomes the editor label on selection; weapon_layout gets a
            // readable name, the others fall back to their key.
            if (view.getContentDescription() == null) {
                view.setContentDescription(key.equals("weapon_layout") ? "Выбор оружия" : key);
            }
            Element e = new Element();
            e.key = key;
            e.view = view;
            e.w = view.getWidth();
            e.h = view.getHeight();
            // Базовый центр — исходная стартовая позиция, до применения любого сохранения.
            e.baseX = view.getX() + e.w / 2f;
            e.baseY = view.getY() + e.h / 2f;
            // A float[] tag, set by flattenTopButtons, holds the left/top margins the view got
            // when moved into root, and it overrides the current position as the base.
            if (view.getTag() instanceof float[]) {
                float[] original = (float[]) view.getTag();
                e.baseX = original[0] + e.w / 2f;
                e.baseY = original[1] + e.h / 2f;
            }
            // Without a saved value the base centre is used as a fraction: baseX 540 in a 1080 px
            // parent gives 0.5. Math.max(1, …) avoids dividing by zero.
            e.x = prefs.getFloat(key + ".x", e.baseX / Math.max(1, parent.getWidth()));
            e.y = prefs.getFloat(key + ".y", e.baseY / Math.max(1, parent.getHeight()));
            e.scale = prefs.getFloat(key + ".scale", 1f);
            elements.put(key, e);
            apply(e);
        }
    }

    /**
     * Moves each non-GONE child of dr_top_buttons into root, pinned to root's top-left with
     * margins equal to its previous offset, so each can be placed on its own. It returns early
     * until the row is laid out, and the row's tag marks that the move is done, so it runs once.
     */
    private void flattenTopButtons() {
        View original = activity.findViewById(R.id.dr_top_buttons);
        if (!(original instanceof ViewGroup) || original.getWidth() == 0
                || ((ViewGroup) original).getTag() != null) return;
        ViewGroup row = (ViewGroup) original;
        ArrayList<View> children = new ArrayList<>();
        ArrayList<Rect> rects = new ArrayList<>();
        int[] rootXY = new int[2];
        root.getLocationOnScreen(rootXY);
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;
            int[] xy = new int[2];
            child.getLocationOnScreen(xy);
            children.add(child);
            // Offsets are read before any child is removed, since removing children re-lays out
            // the row. Rect's right and bottom hold width and height here, not edges.
            rects.add(new Rect(xy[0] - rootXY[0], xy[1] - rootXY[1], child.getWidth(), child.getHeight()));
        }
        // Fixing the minimum size keeps the emptied row from collapsing and shifting whatever is
        // laid out against it.
        row.setMinimumWidth(row.getWidth());
        row.setMinimumHeight(row.getHeight());
        row.setTag("flattened110");
        for (int i = 0; i < children.size(); i++) {
            View child = children.get(i);
            Rect r = rects.get(i);
            row.removeView(child);
            ConstraintLayout.LayoutParams p = new ConstraintLayout.LayoutParams(r.right, r.bottom);
            p.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            p.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            p.leftMargin = r.left;
            p.topMargin = r.top;
            root.addView(child, p);
            child.setTag(new float[]{r.left, r.top});
        }
    }

    /**
     * Clamps the scale, then the centre, so the scaled box stays inside the parent, writes the
     * clamped fractions back and positions the view. Example: for a 120 px square button with 48
     * dp = 132 px, the lower bound is 1.1, so a saved 1.0 becomes 1.1; a 40 px button gets 3.3,
     * capped to 1.8, which fixes its scale at 1.8.
     */
    private void apply(Element e) {
        ViewGroup p = (ViewGroup) e.view.getParent();
        float pw = p.getWidth(), ph = p.getHeight();
        // An unmeasured parent leaves the view and its stored fractions untouched.
        if (pw <= 0 || ph <= 0) return;
        float minimumScale = Math.min(1.8f, dp(48f) / (float) Math.max(1, Math.min(e.w, e.h)));
        e.scale = Math.max(Math.max(0.60f, minimumScale), Math.min(1.80f, e.scale));
        float w = e.w * e.scale;
        float h = e.h * e.scale;
        // With pw=1000, w=100 and x=0.98, the centre 980 is clamped to 950 and x becomes 0.95.
        float cx = Math.max(w / 2f, Math.min(pw - w / 2f, e.x * pw));
        float cy = Math.max(h / 2f, Math.min(ph - h / 2f, e.y * ph));
        e.x = cx / pw;
        e.y = cy / ph;
        e.view.setScaleX(e.scale);
        e.view.setScaleY(e.scale);
        // setX/setY take the unscaled top-left; with the default centre pivot the scaled view
        // stays centred on cx, cy.
        e.view.setX(cx - e.w / 2f);
        e.view.setY(cy - e.h / 2f);
    }

    /** Проверяет, пересекает ли прямоугольник видимые кнопки, блок статуса, радар или спидометр. */
    boolean overlapsVisibleControl(RectF candidate) {
        // The candidate is in root-relative pixels. Elements are tested at their scaled size, and
        // the three fixed views at their layout size; isShown skips views hidden directly or
        // through an ancestor.
        int[] rootXY = new int[2];
        root.getLocationOnScreen(rootXY);
        for (Element element : elements.values()) {
            View view = element.view;
            if (!view.isShown()) continue;
            int[] xy = new int[2];
            view.getLocationOnScreen(xy);
            float width = view.getWidth() * view.getScaleX();
            float height = view.getHeight() * view.getScaleY();
            RectF existing = new RectF(xy[0] - rootXY[0], xy[1] - rootXY[1],
                    xy[0] - rootXY[0] + width, xy[1] - rootXY[1] + height);
            if (RectF.intersects(candidate, existing)) return true;
        }
        for (int id : new int[]{R.id.dr_stats, R.id.radar_layout, R.id.speed_layout}) {
            View fixed = activity.findViewById(id);
            if (fixed == null || !fixed.isShown()) continue;
            int[] xy = new int[2];
            fixed.getLocationOnScreen(xy);
            RectF bounds = new RectF(xy[0] - rootXY[0], xy[1] - rootXY[1],
                    xy[0] - rootXY[0] + fixed.getWidth(), xy[1] - rootXY[1] + fixed.getHeight());
            if (RectF.intersects(candidate, bounds)) return true;
        }
        return false;
    }

    /**
     * True exactly while the overlay exists.
     */
    public boolean isEditing() { return surface != null; }

    /**
     * capture picks up views that appeared since the last pass, then every element is re-placed
     * from its fractions, so x=0.5 stays centred after a size change.
     */
    public void relayout() {
        capture();
        for (Element e : elements.values()) apply(e);
    }

    public void open() {
        // Opening twice is a no-op while the overlay exists.
        if (surface != null) return;
        capture();
        // Every mode other than driving previews the on-foot layout.
        previewMode = owner.currentMode() != DrHud.MODE_DRIVER ? DrHud.MODE_FOOT : DrHud.MODE_DRIVER;
        editingGlobal = true;
        owner.editorState(true);
        surface = new Surface();
        // Clickable and focusable so the overlay receives touches and the back key instead of the
        // game views below.
        surface.setClickable(true);
        surface.setFocusableInTouchMode(true);
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(surface, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        surface.requestFocus();

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(12), dp(8), dp(12), dp(8));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xF02D3549);
        bg.setCornerRadius(dp(8));
        panel.setBackground(bg);

        label = new TextView(activity);
        label.setTextColor(0xFFFFFFFF);
        label.setText("Перетащите кнопку. Размер меняется ползунком.");
        label.setTextSize(14);
        panel.addView(label);

        LinearLayout modes = new LinearLayout(activity);
        modes.addView(button("Пешком", () -> preview(DrHud.MODE_FOOT)));
        modes.addView(button("В машине", () -> preview(DrHud.MODE_DRIVER)));
        panel.addView(modes);

        size = new SeekBar(activity);
        size.setProgressTintList(ColorStateList.valueOf(ACCENT));
        size.setThumbTintList(ColorStateList.valueOf(ACCENT));
        // Progress 0..120 maps to scale 0.6..1.8 (scale = 0.6 + progress/100), so 40 is scale 1.0.
        size.setMax(120);
        size.setProgress(40);
        size.setContentDescription("Размер выбранной кнопки");
        panel.addView(size);
        size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int value, boolean user) {
                if (!user || selected == null) return;
                // Only user drags act, and only with a selection. Progress 90 gives 1.5, but apply
                // may raise it to the element's minimum without moving the thumb.
                selected.scale = 0.60f + value / 100f;
                apply(selected);
                surface.invalidate();
            }
            public void onStartTrackingTouch(SeekBar s) { }
            public void onStopTrackingTouch(SeekBar s) { }
        });

        LinearLayout actions = new LinearLayout(activity);
        actions.addView(button("Сохранить", () -> close(true)));
        actions.addView(button("Сбросить", this::reset));
        actions.addView(button("Отмена", () -> close(false)));
        panel.addView(actions);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(330), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        lp.leftMargin = dp(16);
        lp.topMargin = dp(40);
        surface.addView(panel, lp);
        preview(previewMode);
        // The posted pass re-captures after layout settles. The identity check drops it if the
        // editor was closed, or closed and reopened, before it ran.
        Surface opened = surface;
        root.post(() -> {
            if (surface != opened) return;
            capture();
            if (surface != opened) return;
            preview(previewMode);
            opened.invalidate();
        });
    }

    /**
     * Builds one of the panel's styled buttons; a click runs the given action.
     */
    private Button button(String text, Runnable action) {
        Button b = new Button(activity);
        b.setText(text);
        b.setTextSize(12);
        b.setAllCaps(false);
        b.setTextColor(0xFFFFFFFF);
        GradientDrawable g = new GradientDrawable();
        g.setColor(0xFF30394C);
        g.setCornerRadius(dp(6));
        g.setStroke(dp(1), ACCENT);
        b.setBackground(g);
        b.setOnClickListener(v -> action.run());
        return b;
    }

    /**
     * Shows only the controls for the chosen mode while editing; speed_layout appears only in the
     * driver mode. Every view is remembered before its visibility is first changed.
     */
    private void preview(int mode) {
        previewMode = mode;
        View speed = activity.findViewById(R.id.speed_layout);
        remember(speed);
        if (speed != null) speed.setVisibility(mode == DrHud.MODE_DRIVER ? View.VISIBLE : View.INVISIBLE);
        for (Element e : elements.values()) {
            remember(e.view);
            String k = e.key;
            // Buttons are sorted by substrings of their keys. Car buttons show only in the driver
            // mode, and the joystick or steer buttons only when they match owner.isJoystick(). Foot
            // buttons are hidden in the driver mode, and everything else always shows.
            boolean car = k.contains("steer") || k.contains("joystick") || k.contains("gas") || k.contains("brake")
                    || k.contains("horn") || k.contains("exit") || k.contains("turn") || k.contains("hazard") || k.contains("belt") || k.startsWith("speed_") || k.contains("beacon");
            boolean foot = k.contains("sprint") || k.contains("punch") || k.contains("enter");
            // Example: with owner.isJoystick() true in the driver mode, dr_joystick is shown, but
            // dr_btn_steer_left gets false here and is hidden. Note that "brake" also matches
            // dr_btn_handbrake.
            boolean selectedSteering = !(k.equals("dr_joystick") || k.contains("steer")) || k.equals("dr_joystick") == owner.isJoystick();
            e.view.setVisibility((car ? (mode != DrHud.MODE_DRIVER || !selectedSteering) : (foot && mode != DrHud.MODE_FOOT)) ? View.INVISIBLE : View.VISIBLE);
        }
        if (surface != null) surface.invalidate();
    }

    /**
     * Only the first value is stored, so later preview calls can't overwrite the original
     * visibility.
     */
    private void remember(View v) { if (v != null && !oldVisibility.containsKey(v)) oldVisibility.put(v, v.getVisibility()); }

    /**
     * Returns every element to its starting centre at scale 1. Nothing is written until
     * close(true).
     */
    private void reset() {
        for (Element e : elements.values()) {
            ViewGroup p = (ViewGroup) e.view.getParent();
            e.x = e.baseX / Math.max(1, p.getWidth());
            e.y = e.baseY / Math.max(1, p.getHeight());
            e.scale = 1f;
            apply(e);
        }
        surface.invalidate();
    }

    /** Пересекаются ли на экране две кнопки с указанными ключами. */
    private boolean touches(String firstKey, String secondKey) {
        Element first = elements.get(firstKey), second = elements.get(secondKey);
        if (first == null || second == null) return false;
        int[] p = new int[2], q = new int[2];
        first.view.getLocationOnScreen(p);
        second.view.getLocationOnScreen(q);
        RectF a = new RectF(p[0], p[1], p[0] + first.view.getWidth() * first.view.getScaleX(), p[1] + first.view.getHeight() * first.view.getScaleY());
        RectF b = new RectF(q[0], q[1], q[0] + second.view.getWidth() * second.view.getScaleX(), q[1] + second.view.getHeight() * second.view.getScaleY());
        return RectF.intersects(a, b);
    }

    public void close(boolean save) {
        if (surface == null) return;
        // Saving is refused while any of these pairs overlap; the editor stays open with a toast
        // so the player can separate them.
        if (save && (touches("dr_btn_enter", "dr_btn_camera") || touches("dr_btn_enter", "dr_btn_punch")
                || touches("dr_btn_exit", "dr_btn_horn") || touches("dr_btn_exit", "dr_btn_handbrake"))) {
            Toast.makeText(activity, "Разведите кнопки посадки/выхода, камеры, удара и ручника", Toast.LENGTH_LONG).show();
            return;
        }
        if (save) {
            SharedPreferences.Editor ed = prefs.edit();
            for (Element e : elements.values()) ed.putFloat(e.key + ".x", e.x).putFloat(e.key + ".y", e.y).putFloat(e.key + ".scale", e.scale);
            ed.apply();
        } else {
            // Cancel reloads each element from preferences, or from its base centre and scale 1
            // when nothing is saved, and re-applies it.
            for (Element e : elements.values()) {
                ViewGroup p = (ViewGroup) e.view.getParent();
                e.x = prefs.getFloat(e.key + ".x", e.baseX / Math.max(1, p.getWidth()));
                e.y = prefs.getFloat(e.key + ".y", e.baseY / Math.max(1, p.getHeight()));
                e.scale = prefs.getFloat(e.key + ".scale", 1f);
                apply(e);
            }
        }
        // Restores the visibilities changed by preview, then clears the map so the next session
        // records fresh values.
        for (Map.Entry<View, Integer> r : oldVisibility.entrySet()) r.getKey().setVisibility(r.getValue());
        oldVisibility.clear();
        ((ViewGroup) surface.getParent()).removeView(surface);
        // Clearing surface makes isEditing false and makes any posted pass from open return early.
        surface = null;
        selected = null;
        editingGlobal = false;
        owner.editorState(false);
    }

    /**
     * Full-screen overlay that consumes all touches and keys while editing and outlines the
     * selected control.
     */
    private final class Surface extends FrameLayout {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Surface() { super(activity); setWillNotDraw(false); }
        @Override public boolean onTouchEvent(MotionEvent event) {
            // Raw coordinates keep drag deltas independent of the overlay's own offset and are
            // tested against each view's global visible rect.
            float x = event.getRawX(), y = event.getRawY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A touch on empty space clears the selection. Since the loop does not stop at
                    // a match, the last visible element under the finger in IDS order is chosen.
                    selected = null;
                    for (Element e : elements.values()) {
                        if (e.view.getVisibility() != View.VISIBLE) continue;
                        Rect r = new Rect();
                        if (e.view.getGlobalVisibleRect(r) && r.contains((int) x, (int) y)) selected = e;
                    }
                    moving = selected != null;
                    lastX = x; lastY = y;
                    if (selected != null) {
                        label.setText(String.valueOf(selected.view.getContentDescription()));
                        // Syncs the slider to the element: scale 1.25 gives progress 65.
                        size.setProgress(Math.round((selected.scale - 0.6f) * 100f));
                    }
                    invalidate();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (moving && selected != null) {
                        ViewGroup p = (ViewGroup) selected.view.getParent();
                        // The pixel delta becomes a fraction of the parent: 50 px in a 1000 px
                        // parent adds 0.05, and apply then clamps it inside the bounds.
                        selected.x += (x - lastX) / Math.max(1, p.getWidth());
                        selected.y += (y - lastY) / Math.max(1, p.getHeight());
                        lastX = x; lastY = y;
                        apply(selected);
                        invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    moving = false;
                    return true;
            }
            return true;
        }
        /**
         * Drawn after the children so the outline sits on top; the global rect is shifted by the
         * overlay's screen location into overlay coordinates.
         */
        @Override protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            if (selected == null) return;
            Rect local = new Rect();
            int[] o = new int[2];
            getLocationOnScreen(o);
            selected.view.getGlobalVisibleRect(local);
            paint.setColor(ACCENT);
            paint.setStrokeWidth(dp(2));
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(local.left - o[0], local.top - o[1], local.right - o[0], local.bottom - o[1], paint);
        }
        @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Back or Escape cancels without saving; returning true consumes every key while the
            // editor is open.
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) close(false);
            return true;
        }
    }
}
