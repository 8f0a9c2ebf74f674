/*
 * A horizontal-only steering stick: the horizontal offset of the touch from the view centre
 * becomes an axis in [-1, 1], which is passed to the listener and drawn as a knob moved along the
 * centre line. Only the pointer that started the gesture is followed. Lifting it, up, cancel or
 * the window becoming invisible resets the axis to 0 and reports 0.
 */
package com.valvidex.game.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** Аналоговый стик руления вместо отдельных кнопок поворота. */
public final class DrJoystickView extends View {
    public interface Listener { void steer(float axis); }

    private static final int ACCENT = 0xFF7CC4FF;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Listener listener;
    /**
     * Id of the tracked finger, -1 when none.
     */
    private int pointer = -1;
    private float axis;

    public DrJoystickView(Context context, AttributeSet attrs) { super(context, attrs); setClickable(true); }

    public void setListener(Listener value) { listener = value; }

    /**
     * Centres the stick and reports 0 so steering stops.
     */
    public void release() {
        axis = 0f;
        pointer = -1;
        if (listener != null) listener.steer(0f);
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) * 0.45f;
        float centerX = getWidth() / 2f, centerY = getHeight() / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xB34A5269);
        canvas.drawCircle(centerX, centerY, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density * 2f);
        paint.setColor(ACCENT);
        canvas.drawCircle(centerX, centerY, radius, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ACCENT);
        // The knob travels at most 0.58 of the ring radius at full deflection.
        canvas.drawCircle(centerX + axis * radius * 0.58f, centerY, radius * 0.28f, paint);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            pointer = event.getPointerId(0);
            // Stops parents from intercepting the gesture, so a sideways drag keeps steering.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) { release(); performClick(); return true; }
        // Other fingers lifting are ignored; only the tracked finger ends steering.
        if (action == MotionEvent.ACTION_POINTER_UP && event.getPointerId(event.getActionIndex()) == pointer) { release(); return true; }
        int index = event.findPointerIndex(pointer);
        if (index >= 0) {
            // Full deflection is reached 40% of the width from the centre. With width 200, x=180
            // gives (180-100)/80 = 1.0, x=110 gives 0.125, and x=105 gives 0.0625, which the dead
            // zone sets to 0.
            axis = clamp((event.getX(index) - getWidth() / 2f) / (getWidth() * 0.40f));
            if (Math.abs(axis) < 0.08f) axis = 0f;
            if (listener != null) listener.steer(axis);
            invalidate();
        }
        return true;
    }

    @Override public boolean performClick() { super.performClick(); return true; }

    @Override protected void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(visibility); if (visibility != VISIBLE) release(); }

    private static float clamp(float v) { return Math.max(-1f, Math.min(1f, v)); }
}
