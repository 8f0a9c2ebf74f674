/*
 * Connects a game HUD layout to native game code over JNI. Touch handlers on the driving, sprint,
 * attack, mic and other buttons become nativeSetInput, nativeTap and nativeVoice calls. A
 * main-thread Runnable polls nativeGetState every 150 ms and, from the mode it reports, shows the
 * matching buttons, food bar, weapon area, beacon and voice status. Fields such as mode, nearCar,
 * voiceBits, weaponId and hasGuns are written by the poll and the public setters and read by
 * applyMode and the visibility helpers. While the buttons editor is open it controls visibility,
 * and opening or closing it releases held keys, the mic and the joystick.
 */
package com.valvidex.game.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valvidex.game.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * HUD игрока: полоски здоровья/брони/еды, кнопки управления и голос.
 * Нативное состояние опрашивается каждые 150 мс, пока HUD включён.
 */
public class DrHud {
    /**
     * Tag for the Log.e calls made when a native method cannot be linked.
     */
    private static final String TAG = "DrHud";

    private final Activity activity;
    private final View root;
    /**
     * Bound to the main looper, so poll runs on the UI thread and can change views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // руление джойстиком вместо кнопок влево/вправо
    private boolean joystickMode = false;
    /**
     * Created partway through the constructor; editing() returns false until it exists.
     */
    private DrHudButtonsEditor buttonsEditor;

    // состояние из нативного опроса: машина рядом, голос
    private boolean nearCar = false;
    /**
     * Whether other players' voice is heard; loaded from "listen_players", saved on every toggle
     * and always sent to native together with micHeld.
     */
    private boolean listening = true;
    /**
     * Push-to-talk flag; cleared on release, on window focus loss, when the HUD is disabled and on
     * every editor open or close.
     */
    private boolean micHeld = false;
    /**
     * Tested only through the masks 1, 2 and 0x10; each poll overwrites it from st[9] when the
     * state array has at least 10 entries.
     */
    private int voiceBits = 4;       // 1 — голос доступен, 2 — идёт передача, 0x10 — сервер поддерживает голос
    /**
     * -1 means no pointer holds the mic; the id is compared only on ACTION_POINTER_UP.
     */
    private int micPointer = -1;      // тач, захвативший кнопку микрофона (PTT)

    // режимы HUD
    static final int MODE_NONE = 0;
    /**
     * Mode values are compared directly with st[0] from nativeGetState, so they must match the
     * native numbering.
     */
    static final int MODE_FOOT = 1;
    static final int MODE_DRIVER = 2;
    static final int MODE_PASSENGER = 3;
    static final int MODE_AIR = 4;

    /**
     * Indices passed as which to nativeSetInput; setJoystick releases 0..3, focus loss and
     * editorState release all 0..7.
     */
    static final int IN_GAS = 0, IN_BRAKE = 1, IN_LEFT = 2, IN_RIGHT = 3,
                     IN_HANDBRAKE = 4, IN_HORN = 5, IN_SPRINT = 6, IN_ATTACK = 7;

    private boolean enabled = false;
    private int mode = MODE_NONE;
    private static final String PREFS = "dr_hud";
    private static final String PREF_CAM = "cam_mode";
    /**
     * Example: successive camera taps go 0 → 1 → 2 → 0 through (camMode + 1) % 3.
     */
    private int camMode = 0;           // 0..2, переключается по кругу
    private int weaponId = 0;
    /**
     * -1 is the "no food value" state, shown as a dash with an empty bar.
     */
    private int food = -1;
    private boolean hasGuns = false;
    /**
     * Time in ms of the last sprint press that started a double-tap window; reset to 0 after a
     * double tap fires.
     */
    private long lastSprintDown = 0;

    // HUD
    private ProgressBar hpBar, armourBar, foodBar;
    private TextView hpText, armourText, foodText;
    private TextView timeText, dateText;
    private final SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * The ru locale gives Russian weekday names for the "EE, dd.MM" date line.
     */
    private final SimpleDateFormat dateFmt = new SimpleDateFormat("EE, dd.MM", new Locale("ru"));

    // кнопки
    private View sprintBtn, punchBtn, camBtn, exitBtn, weaponLayout;
    /**
     * Shown only in MODE_DRIVER; the two steering buttons among them are then overridden by the
     * joystick choice in applyMode.
     */
    private View[] driverViews;
    private View enterBtn, micBtn, listenBtn, beaconBtn;
    private TextView voiceText;
    private DrJoystickView joystick;

    public DrHud(Activity activity, View root) {
        this.activity = activity;
        this.root = root;

        hpBar = root.findViewById(R.id.dr_hp_bar);
        armourBar = root.findViewById(R.id.dr_armour_bar);
        foodBar = root.findViewById(R.id.dr_food_bar);
        hpText = root.findViewById(R.id.health_text);
        armourText = root.findViewById(R.id.armour_text);
        foodText = root.findViewById(R.id.eat_text);
        timeText = root.findViewById(R.id.dr_time_text);
        dateText = root.findViewById(R.id.dr_date_text);

        sprintBtn = root.findViewById(R.id.dr_btn_sprint);
        punchBtn = root.findViewById(R.id.dr_btn_punch);
        camBtn = root.findViewById(R.id.dr_btn_camera);
        exitBtn = root.findViewById(R.id.dr_btn_exit);
        weaponLayout = root.findViewById(R.id.weapon_layout);
        enterBtn = root.findViewById(R.id.dr_btn_enter);
        micBtn = root.findViewById(R.id.dr_btn_mic);
        listenBtn = root.findViewById(R.id.dr_btn_listen);
        beaconBtn = root.findViewById(R.id.dr_btn_beacon);
        voiceText = root.findViewById(R.id.dr_voice_status);
        joystick = root.findViewById(R.id.dr_joystick);

        // выбор управления и прослушивания хранится в настройках
        joystickMode = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("steering_joystick", false);
        listening = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("listen_players", true);
        try {
            // Style 1 means joystick, 0 means buttons; a link error is only logged, so the HUD is
            // still built without the native library.
            nativeSetControlStyle(joystickMode ? 1 : 0);
            nativeVoice(false, listening);
        } catch (UnsatisfiedLinkError e) { Log.e(TAG, "controls", e); }
        // Joystick deflection goes straight to nativeSetSteer; link errors are dropped silently.
        joystick.setListener(x -> {
            try { nativeSetSteer(x); } catch (UnsatisfiedLinkError ignored) {}
        });

        // The root is cast to ViewGroup here, so a root that is not a ViewGroup throws
        // ClassCastException.
        buttonsEditor = new DrHudButtonsEditor(activity, (ViewGroup) root, this);
        driverViews = new View[] {
            root.findViewById(R.id.dr_btn_steer_left), root.findViewById(R.id.dr_btn_steer_right),
            root.findViewById(R.id.dr_btn_gas), root.findViewById(R.id.dr_btn_brake),
            root.findViewById(R.id.dr_btn_handbrake), root.findViewById(R.id.dr_btn_horn),
            root.findViewById(R.id.speed_layout), root.findViewById(R.id.dr_turn_left),
            root.findViewById(R.id.dr_turn_right), root.findViewById(R.id.dr_hazard), root.findViewById(R.id.dr_belt),
            root.findViewById(R.id.speed_engine), root.findViewById(R.id.speed_lights), root.findViewById(R.id.speed_doors)
        };

        // удержание -> зажатая клавиша игры; отпускание -> отжатие
        bindHold(root.findViewById(R.id.dr_btn_steer_left), IN_LEFT);
        bindHold(root.findViewById(R.id.dr_btn_steer_right), IN_RIGHT);
        bindHold(root.findViewById(R.id.dr_btn_gas), IN_GAS);
        bindHold(root.findViewById(R.id.dr_btn_brake), IN_BRAKE);
        bindHold(root.findViewById(R.id.dr_btn_handbrake), IN_HANDBRAKE);
        bindHold(root.findViewById(R.id.dr_btn_horn), IN_HORN);
        bindHold(punchBtn, IN_ATTACK);          // удар/стрельба
        bindSprint();                          // спринт + двойной тап

        if (exitBtn != null) exitBtn.setOnClickListener(v -> {
            click(v);
            // nativeTap(1) is the exit action; 0 comes from the sprint double tap and 2 from the
            // enter button.
            try { nativeTap(1); } catch (UnsatisfiedLinkError e) { Log.e(TAG, "nativeTap", e); }
        });
        if (camBtn != null) camBtn.setOnClickListener(v -> {
            click(v);
            // Each tap saves the new mode and pushes it to native right away.
            camMode = (camMode + 1) % 3;
            saveCamMode();
            sendCamMode();
        });
        // Sends nativeTap(2) with no click animation, unlike exit and camera.
        enterBtn.setOnClickListener(v -> {
            try { nativeTap(2); } catch (UnsatisfiedLinkError ignored) {}
        });

        // маячок: тап и удержание — разные действия машины
        beaconBtn.setOnLongClickListener(v -> {
            try { Speedometer.nativeDrCarAction(91); } catch (UnsatisfiedLinkError ignored) {}
            return true;
        });
        beaconBtn.setOnClickListener(v -> {
            try { Speedometer.nativeDrCarAction(90); } catch (UnsatisfiedLinkError ignored) {}
        });

        // слушать / не слушать
        listenBtn.setAlpha(listening ? 1f : 0.45f);
        listenBtn.setOnClickListener(v -> {
            listening = !listening;
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("listen_players", listening).apply();
            listenBtn.setAlpha(listening ? 1f : 0.45f);
            sendVoice();
        });

        // PTT удержанием; без разрешения на запись сначала запрашиваем его
        micBtn.setOnTouchListener((v, e) -> {
            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                if (activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // The touch is consumed while micHeld stays false, so after granting, the user
                    // must press again to talk.
                    activity.requestPermissions(new String[] { android.Manifest.permission.RECORD_AUDIO }, 5110);
                    return true;
                }
                if ((voiceBits & 1) == 0) { // голос недоступен
                    Toast.makeText(activity, "Голосовой сервер недоступен", Toast.LENGTH_SHORT).show();
                    return true;
                }
                if ((voiceBits & 0x10) == 0) {
                    Toast.makeText(activity, "Голос требует обновления серверного мода", Toast.LENGTH_SHORT).show();
                    return true;
                }
                // On ACTION_DOWN the only pointer is index 0; its id is kept to match a later
                // ACTION_POINTER_UP.
                micPointer = e.getPointerId(0);
                micHeld = true;
                sendVoice();
                return true;
            }
            // UP and CANCEL always release; POINTER_UP releases only when the lifted pointer is
            // the one that pressed the mic.
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                || (action == MotionEvent.ACTION_POINTER_UP && e.getPointerId(e.getActionIndex()) == micPointer)) {
                micHeld = false;
                micPointer = -1;
                sendVoice();
                return true;
            }
            // Returning true for every other action keeps this view receiving the rest of the
            // gesture.
            return true;
        });

        // при потере фокуса окна отпускаем всё, иначе кнопки останутся залипшими
        root.getViewTreeObserver().addOnWindowFocusChangeListener(hasFocus -> {
            // On focus loss the editor is closed, the mic and joystick are released and all eight
            // key indices are sent as up.
            if (!hasFocus) {
                if (editing()) buttonsEditor.close(false);
                micHeld = false;
                sendVoice();
                joystick.release();
                for (int i = 0; i < 8; i++) input(i, false);
            }
        });

        // Runs after all listeners are set: restores the saved camera mode, shows the empty food
        // state, hides every mode control and fills the clock once.
        camMode = loadCamMode();
        setFood(-1);
        applyMode(MODE_NONE);
        updateClock();
    }

    // ---- ввод ----

    private void click(View v) {
        // A failure loading the click animation is ignored, and the button action still runs.
        try { v.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.button_click)); } catch (Exception ignored) {}
    }

    /** Удержание: down -> зажать, up/cancel -> отпустить. */
    private void bindHold(View v, final int key) {
        if (v == null) return;
        // Pressed state and 0.75 alpha give visual feedback while the key is held, and both are
        // reset on UP or CANCEL.
        v.setOnTouchListener((view, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    view.setPressed(true);
                    view.setAlpha(0.75f);
                    input(key, true);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    view.setPressed(false);
                    view.setAlpha(1f);
                    input(key, false);
                    return true;
            }
            return true;
        });
    }

    /** Спринт удержанием; двойной тап (быстрее 300 мс) шлёт nativeTap(0). */
    private void bindSprint() {
        if (sprintBtn == null) return;
        sprintBtn.setOnTouchListener((view, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    long now = System.currentTimeMillis();
                    // Example: presses at 1000 ms and 1200 ms differ by 200 < 300, so nativeTap(0)
                    // fires and lastSprintDown becomes 0. A press at 1400 then counts as a new
                    // first tap.
                    if (now - lastSprintDown < 300) {
                        try { nativeTap(0); } catch (UnsatisfiedLinkError err) { Log.e(TAG, "nativeTap", err); }
                        lastSprintDown = 0;
                    } else {
                        lastSprintDown = now;
                    }
                    // Sprint is pressed on every down, including the second tap of a double tap.
                    view.setAlpha(0.75f);
                    input(IN_SPRINT, true);
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    view.setAlpha(1f);
                    input(IN_SPRINT, false);
                    return true;
            }
            return true;
        });
    }

    private void input(int key, boolean down) {
        // Every key change goes through here, so a link error is logged rather than thrown into
        // the touch handler.
        try { nativeSetInput(key, down); } catch (UnsatisfiedLinkError e) { Log.e(TAG, "nativeSetInput", e); }
    }

    private void releaseVisualState(View v) {
        if (v == null) return;
        v.setPressed(false);
        v.setAlpha(1f);
    }

    /** Включает/выключает HUD; повторный вызов с true перезапускает опрос. */
    public void setEnabled(boolean on) {
        // Enabling again removes and reposts poll, so only one poll chain ever runs on the
        // handler.
        if (enabled == on) {
            if (on) { handler.removeCallbacks(poll); handler.post(poll); }
            return;
        }
        enabled = on;
        // Disabling releases the mic, the joystick and the editor; held keys are not sent as up
        // here.
        if (!on) {
            micHeld = false;
            sendVoice();
            joystick.release();
            if (editing()) buttonsEditor.close(false);
        }
        try { nativeSetEnabled(on); } catch (UnsatisfiedLinkError e) { Log.e(TAG, "nativeSetEnabled", e); }
        handler.removeCallbacks(poll);
        // When disabled, poll is not reposted and any already queued run returns at its enabled
        // check.
        if (on) handler.post(poll);
        else applyMode(MODE_NONE);
    }

    public void setNewHudStyle(boolean newHud) {
        try {
            nativeSetHudStyle(newHud);
            // The camera mode is sent again whenever the new style is switched on.
            if (newHud) sendCamMode();
        } catch (UnsatisfiedLinkError e) { Log.e(TAG, "nativeSetHudStyle", e); }
    }

    private void sendCamMode() {
        try {
            nativeSetCamMode(camMode);
        } catch (UnsatisfiedLinkError e) { Log.e(TAG, "nativeSetCamMode", e); }
    }

    private int loadCamMode() {
        try {
            SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            int v = prefs.getInt(PREF_CAM, 0);
            // A stored value outside 0..2 falls back to 0, as does any exception reading
            // preferences.
            return (v < 0 || v > 2) ? 0 : v;
        } catch (Exception e) { return 0; }
    }

    private void saveCamMode() {
        try {
            SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            // apply() writes asynchronously, so a tap does not block the UI thread.
            ed.putInt(PREF_CAM, camMode).apply();
        } catch (Exception ignored) {}
    }

    // ---- native state polling ----

    private final Runnable poll = new Runnable() {
        @Override public void run() {
            // Stops the chain when disabled: it returns before reaching postDelayed.
            if (!enabled) return;
            try {
                // Only 3 entries are required. Index 3 is guarded by its own length check, and
                // indices 4..9 are read only when all 10 are present; otherwise nearCar, voice and
                // beacon keep their previous values.
                int[] st = nativeGetState();
                // [0] режим, [1] еда (−1 — нет), [3] есть оружие, [4] машина рядом,
                // [5],[8] состояние машины, [6] маячок доступен, [7] маячок включён, [9] биты голоса
                if (st != null && st.length >= 3) {
                    // в редакторе режим применяется только при смене
                    if (!editing() || st[0] != mode) applyMode(st[0]);
                    // The food view is updated only when the value changes.
                    if (st[1] != food) setFood(st[1]);
                    // An array of exactly 3 entries reads as having no guns.
                    boolean guns = st.length >= 4 && st[3] != 0;
                    if (guns != hasGuns) { hasGuns = guns; updateWeaponVisibility(); }
                    if (st.length >= 10) {
                        nearCar = st[4] != 0;
                        voiceBits = st[9];
                        // While editing, enter and beacon visibility is left to the editor, but
                        // their backgrounds and the mic look are still updated.
                        if (!editing()) {
                            // Uses the mode just set by applyMode above, so enter appears on the
                            // same tick the player goes on foot.
                            enterBtn.setVisibility((mode == MODE_FOOT && nearCar) ? View.VISIBLE : View.INVISIBLE);
                            beaconBtn.setVisibility((mode == MODE_DRIVER && st[6] != 0) ? View.VISIBLE : View.INVISIBLE);
                        }
                        beaconBtn.setBackgroundResource(st[7] != 0 ? R.drawable.dr_hud_circle_accent : R.drawable.dr_hud_circle);
                        Speedometer.setAuthoritativeVehicleState(st[5], st[8]);
                        micBtn.setAlpha((voiceBits & 1) != 0 ? 1f : 0.5f);
                        micBtn.setBackgroundResource((voiceBits & 2) != 0 ? R.drawable.dr_hud_circle_accent : R.drawable.dr_hud_circle);
                        // The first matching case wins. Example: voiceBits 0x11, listening, no
                        // speakers, bit 2 clear and micHeld true gives "Микрофон недоступен".
                        String speakers = nativeVoiceSpeakers();
                        String status = (voiceBits & 1) == 0 ? "Голос недоступен"
                                : (voiceBits & 0x10) == 0 ? "Голос ждёт обновления сервера"
                                : !listening ? "Звук игроков выключен"
                                : !speakers.isEmpty() ? "Говорит: " + speakers
                                : (voiceBits & 2) != 0 ? "Вы говорите"
                                : micHeld ? "Микрофон недоступен" : "";
                        voiceText.setText(status);
                    }
                }
            } catch (UnsatisfiedLinkError e) {
                // After a link error the voice text, clock and rescheduling below still run.
                Log.e(TAG, "nativeGetState", e);
            }
            positionVoiceStatus();
            updateClock();
            // Rescheduling at the end makes the period 150 ms plus the time this run takes.
            handler.postDelayed(this, 150);
        }
    };

    // ---- видимость по режиму ----

    /** Показать/скрыть кнопки под текущий режим HUD. */
    private void applyMode(int m) {
        // The mode is stored before the editing check, so editorState(false) can reapply it later
        // through applyMode(mode).
        mode = m;
        // пока открыт редактор кнопок, их видимостью управляет он
        if (editing()) return;
        boolean foot = m == MODE_FOOT;
        boolean driver = m == MODE_DRIVER;
        if (sprintBtn != null) sprintBtn.setVisibility(foot ? View.VISIBLE : View.INVISIBLE);
        updatePunchVisibility();

        for (View v : driverViews) if (v != null) {
            v.setVisibility(driver ? View.VISIBLE : View.INVISIBLE);
            if (!driver) releaseVisualState(v); // скрытая кнопка не получит отпускание
        }
        View sl = root.findViewById(R.id.dr_btn_steer_left);
        View sr = root.findViewById(R.id.dr_btn_steer_right);
        // Overrides the loop's visibility for the two steering buttons: buttons in button mode,
        // joystick in joystick mode, and neither outside driver mode.
        sl.setVisibility(driver && !joystickMode ? View.VISIBLE : View.INVISIBLE);
        sr.setVisibility(driver && !joystickMode ? View.VISIBLE : View.INVISIBLE);
        joystick.setVisibility(driver && joystickMode ? View.VISIBLE : View.INVISIBLE);
        // Leaving driver mode releases the joystick so steering does not stay deflected.
        if (!driver) joystick.release();

        // вход, голос и маячок
        enterBtn.setVisibility(foot && nearCar ? View.VISIBLE : View.INVISIBLE);
        // Voice controls appear in every mode except MODE_NONE.
        micBtn.setVisibility(m != MODE_NONE ? View.VISIBLE : View.INVISIBLE);
        listenBtn.setVisibility(m != MODE_NONE ? View.VISIBLE : View.INVISIBLE);
        voiceText.setVisibility(m != MODE_NONE ? View.VISIBLE : View.INVISIBLE);
        // The beacon is only hidden here; poll shows it for drivers when st[6] is non-zero.
        if (!driver) beaconBtn.setVisibility(View.INVISIBLE); // показ — в poll

        // выйти — водитель и пассажир; камера — любой режим, кроме none
        if (exitBtn != null) exitBtn.setVisibility((driver || m == MODE_PASSENGER) ? View.VISIBLE : View.INVISIBLE);
        if (camBtn != null) camBtn.setVisibility(m != MODE_NONE ? View.VISIBLE : View.INVISIBLE);
        updateWeaponVisibility();

        // Sprint and punch reset their pressed look outside foot mode, since hidden buttons
        // receive no UP.
        if (!foot) {
            releaseVisualState(sprintBtn);
            releaseVisualState(punchBtn);
        }
    }

    private void updateWeaponVisibility() {
        // Example: on foot with weaponId 24 and hasGuns false, the layout is shown because 24 >=
        // 16.
        if (weaponLayout != null)
            weaponLayout.setVisibility((mode == MODE_FOOT && (hasGuns || weaponId >= 16)) ? View.VISIBLE : View.INVISIBLE);
    }

    private void updatePunchVisibility() {
        // The punch button uses the opposite threshold to the weapon layout: on foot it shows only
        // while weaponId < 16.
        if (punchBtn != null)
            punchBtn.setVisibility((mode == MODE_FOOT && weaponId < 16) ? View.VISIBLE : View.INVISIBLE);
    }

    // ---- данные ----

    public void setWeapon(int weaponId) {
        // A repeated id is ignored, so the view updates run only on change.
        if (weaponId == this.weaponId) return;
        this.weaponId = weaponId;
        updatePunchVisibility();
        updateWeaponVisibility();
    }

    public void setStats(int health, int armour) {
        // Health and armour go through the same clamping as food.
        setBar(hpBar, hpText, health);
        setBar(armourBar, armourText, armour);
    }

    private void setFood(int f) {
        this.food = f;
        // Any negative value is shown as the empty state, not only -1.
        if (f < 0) {
            if (foodBar != null) foodBar.setProgress(0);
            if (foodText != null) foodText.setText("—");
        } else {
            setBar(foodBar, foodText, f);
        }
    }

    private static void setBar(ProgressBar bar, TextView text, int value) {
        // Example: -5 shows 0 with an empty bar; 150 shows "150" with the bar capped at 100.
        int v = Math.max(0, value);
        if (bar != null) bar.setProgress(Math.min(100, v));
        if (text != null) text.setText(String.valueOf(v));
    }

    private void updateClock() {
        // Called at construction and on each poll, so the time can lag by at most one poll period
        // while enabled.
        Date now = new Date();
        if (timeText != null) timeText.setText(timeFmt.format(now));
        if (dateText != null) dateText.setText(dateFmt.format(now));
    }

    private boolean editing() { return buttonsEditor != null && buttonsEditor.isEditing(); }

    private void positionVoiceStatus() {
        // A width of 0 means the text is not laid out yet, so positioning waits for a later poll.
        if (voiceText == null || micBtn == null || voiceText.getWidth() == 0) return;
        if (editing() || mode == MODE_NONE) {
            voiceText.setVisibility(View.INVISIBLE);
            return;
        }
        // Example: a mic 110 px wide gives a 20 px gap. The text sits left of the mic, is centred
        // vertically on it and is clamped inside the root.
        float gap = micBtn.getWidth() * 4f / 22f;
        float x = Math.max(0, micBtn.getX() - voiceText.getWidth() - gap);
        float y = Math.max(0, Math.min(root.getHeight() - voiceText.getHeight(),
            micBtn.getY() + (micBtn.getHeight() - voiceText.getHeight()) / 2f));
        voiceText.setX(x);
        voiceText.setY(y);
        RectF line = new RectF(x, y, x + voiceText.getWidth(), y + voiceText.getHeight());
        // The status line is hidden when the editor reports that it overlaps a visible control.
        voiceText.setVisibility(buttonsEditor == null || !buttonsEditor.overlapsVisibleControl(line)
            ? View.VISIBLE : View.INVISIBLE);
    }

    private void sendVoice() {
        // Both flags always go together, so every change of either resends the full voice state.
        try { nativeVoice(micHeld, listening); } catch (UnsatisfiedLinkError ignored) {}
    }

    // ---- публичный API ----

    int currentMode() { return mode; }
    public boolean isJoystick() { return joystickMode; }

    /** Переключает руление без сохранения выбора. */
    public void setJoystick(boolean on) {
        // Releases the joystick and key indices 0..3 (gas, brake, left, right) before the switch;
        // the choice is not saved.
        joystickMode = on;
        joystick.release();
        for (int i = 0; i < 4; i++) input(i, false);
        try { nativeSetControlStyle(on ? 1 : 0); } catch (UnsatisfiedLinkError ignored) {}
        // Reapplying the current mode swaps the steering buttons and the joystick at once.
        applyMode(mode);
    }

    /** Сохраняет текущий выбор руления. */
    public void saveControlChoice() {
        // Persists the current steering choice under the same key the constructor reads.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("steering_joystick", joystickMode).apply();
    }

    /** Открывает редактор расположения кнопок. */
    public void openButtonsEditor() { buttonsEditor.open(); }

    /**
     * Runs the same release on open and close. On close it reapplies the mode, because applyMode
     * skips all visibility while editing.
     */
    void editorState(boolean on) {
        micHeld = false; sendVoice();
        joystick.release();
        for (int i = 0; i < 8; i++) input(i, false);
        try { nativeSetEditing(on); HudEditorDialog.setChatEditorOpen(on); } catch (UnsatisfiedLinkError ignored) {}
        if (!on) applyMode(mode);
    }

    // ---- JNI ----
    static native void nativeSetEnabled(boolean e);
    static native void nativeSetHudStyle(boolean fivem);
    static native void nativeSetCamMode(int c);
    static native void nativeSetEditing(boolean e);
    static native void nativeTap(int which);
    /** 0 gas,1 brake,2 left,3 right,4 hbrake,5 horn,6 sprint,7 attack */
    static native void nativeSetInput(int which, boolean down);
    /**
     * Receives the joystick value unchanged from the listener set in the constructor.
     */
    static native void nativeSetSteer(float x);
    static native void nativeSetControlStyle(int style);
    /**
     * ptt carries micHeld and listen carries listening.
     */
    static native void nativeVoice(boolean ptt, boolean listen);
    /**
     * An empty result means no one is speaking, and the status text then falls through to later
     * cases.
     */
    static native String nativeVoiceSpeakers();
    /** [0] режим, [1] еда (−1 — нет), далее см. poll */
    static native int[] nativeGetState();
}
