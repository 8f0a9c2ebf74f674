/*
 * Draws a round dashboard-style speed gauge and repaints it whenever the caller supplies new
 * values. setValues stores the speed and mileage, then requests a redraw only if either value
 * changed. init configures every Paint's color, style and typeface once. onDraw derives every size
 * from the smaller side of the view, so the dial scales to any square area. It draws the disc and
 * rim, the empty track with a speed fill, ticks and labels, and finally the speed, the unit and a
 * mileage capsule.
 */
package com.valvidex.game.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.valvidex.game.R;

import java.util.Locale;

/**
 * Круглый спидометр в стиле приборной панели:
 * тёмный диск, дуга 270° от 135° до 45°, скруглённый трек/заливка,
 * большое число скорости и капсула пробега под ним.
 */
public class DrSpeedoView extends View {

    /**
     * Canvas angles run clockwise from 3 o'clock, so the arc starts at 135° and sweeping 270° ends
     * at 405°, which is 45°.
     */
    private static final float START = 135f;   // слева внизу
    private static final float SWEEP = 270f;

    private int mSpeed = 0;
    private int mMileage = 0;

    private final Paint pBg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pRing = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pTrack = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pArc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pTick = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pLabel = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pSpeed = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pUnit = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pMilBg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pMil = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * This one rect is reused: it holds the arc bounds first and is then overwritten with the
     * mileage capsule bounds, so the arcs must be drawn before the capsule section resets it.
     */
    private final RectF r = new RectF();

    /**
     * Top of the scale. Higher speeds fill the whole arc, but the centre number still shows the
     * real value.
     */
    private static final int MAX = 200;

    public DrSpeedoView(Context context) {
        super(context);
        init(context);
    }

    public DrSpeedoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * A font that fails to load stays null, and the paints that would use it keep their default
     * typeface.
     */
    private void init(Context context) {
        Typeface bold = null, reg = null;
        try {
            bold = ResourcesCompat.getFont(context, R.font.montserrat_semibold);
        } catch (Exception ignored) {
        }
        try {
            reg = ResourcesCompat.getFont(context, R.font.montserrat_regular);
        } catch (Exception ignored) {
        }

        pBg.setColor(0xE6171220);          // почти сплошной чёрный
        pRing.setStyle(Paint.Style.STROKE);
        pRing.setColor(0x999D6BFF);

        pTrack.setStyle(Paint.Style.STROKE);
        pTrack.setColor(0x33FFFFFF);
        pTrack.setStrokeCap(Paint.Cap.ROUND);

        pArc.setStyle(Paint.Style.STROKE);
        pArc.setColor(0xFF9D6BFF);
        pArc.setStrokeCap(Paint.Cap.ROUND);

        pTick.setColor(0x99FFFFFF);
        pTick.setStrokeCap(Paint.Cap.ROUND);

        pLabel.setColor(0x99FFFFFF);
        pLabel.setTextAlign(Paint.Align.CENTER);
        if (reg != null) pLabel.setTypeface(reg);

        pSpeed.setColor(Color.WHITE);
        pSpeed.setTextAlign(Paint.Align.CENTER);
        if (bold != null) pSpeed.setTypeface(bold);

        pUnit.setColor(0xB3FFFFFF);
        pUnit.setTextAlign(Paint.Align.CENTER);
        if (reg != null) pUnit.setTypeface(reg);

        pMilBg.setColor(0x66000000);
        pMil.setColor(0xCCFFFFFF);
        pMil.setTextAlign(Paint.Align.CENTER);
        if (reg != null) pMil.setTypeface(reg);
        pMil.setLetterSpacing(0.08f);
    }

    /**
     * A negative speed is turned into 0 before the comparison, so setting -5 while showing 0
     * causes no redraw. Mileage is stored as given and only clamped when drawn.
     */
    public void setValues(int speed, int mileage) {
        if (speed < 0) speed = 0;
        if (speed == mSpeed && mileage == mMileage) return;
        mSpeed = speed;
        mMileage = mileage;
        invalidate();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        float w = getWidth(), h = getHeight();
        float size = Math.min(w, h);
        float cx = w / 2f, cy = h / 2f;
        float rad = size / 2f;
        float stroke = size * 0.045f;

        // круглый диск + тонкая окантовка
        canvas.drawCircle(cx, cy, rad - 1f, pBg);
        pRing.setStrokeWidth(Math.max(1.5f, size * 0.012f));
        // The circle is inset by the stroke width so the centred stroke stays inside the disc.
        canvas.drawCircle(cx, cy, rad - pRing.getStrokeWidth(), pRing);

        // The arc radius is inset by 1.6 strokes, leaving half a stroke for the arc's own width
        // plus a gap from the rim.
        float ar = rad - stroke * 1.6f;
        r.set(cx - ar, cy - ar, cx + ar, cy + ar);

        pTrack.setStrokeWidth(stroke);
        pArc.setStrokeWidth(stroke);
        canvas.drawArc(r, START, SWEEP, false, pTrack);
        // For example, a speed of 150 gives 0.75 and a fill sweep of 202.5°, while 250 is capped
        // at 200 and gives 1.0. A speed of 0 draws no fill arc.
        float frac = Math.min(mSpeed, MAX) / (float) MAX;
        if (frac > 0f) canvas.drawArc(r, START, SWEEP * frac, false, pArc);

        // деления + подписи 0..200 (шаг 10, крупные с подписью через 40)
        pLabel.setTextSize(size * 0.075f);
        // This gives 21 ticks. The angle for v=100 is 135+135=270°, which is straight up.
        for (int v = 0; v <= MAX; v += 10) {
            double ang = Math.toRadians(START + SWEEP * v / (float) MAX);
            // Major ticks fall at 0, 40, 80, 120, 160 and 200, so six labels are drawn.
            boolean major = (v % 40 == 0);
            float r1 = ar - stroke;
            // Ticks start one stroke inside the arc and run inward toward the centre.
            float r2 = r1 - size * (major ? 0.060f : 0.030f);
            pTick.setStrokeWidth(size * (major ? 0.014f : 0.008f));
            canvas.drawLine(cx + (float) Math.cos(ang) * r1, cy + (float) Math.sin(ang) * r1,
                    cx + (float) Math.cos(ang) * r2, cy + (float) Math.sin(ang) * r2, pTick);
            if (major) {
                float rl = r2 - size * 0.07f;
                canvas.drawText(String.valueOf(v),
                        cx + (float) Math.cos(ang) * rl,
                        cy + (float) Math.sin(ang) * rl + pLabel.getTextSize() * 0.35f,
                        pLabel);
            }
        }

        // скорость в центре + «км/ч» + капсула пробега
        pSpeed.setTextSize(size * 0.26f);
        canvas.drawText(String.valueOf(mSpeed), cx, cy + size * 0.07f, pSpeed);
        pUnit.setTextSize(size * 0.075f);
        canvas.drawText("км/ч", cx, cy + size * 0.165f, pUnit);

        pMil.setTextSize(size * 0.075f);
        // The mileage is zero-padded to six digits, so 1234 becomes "001234". A negative value
        // shows as "000000", and values above six digits print in full.
        String mil = String.format(Locale.US, "%06d",
                Math.max(0, mMileage));
        // The capsule width comes from the measured text, so longer strings widen it. A corner
        // radius of half the height rounds the ends into a pill.
        float mw = pMil.measureText(mil) + size * 0.08f;
        float my = cy + size * 0.28f, mh = size * 0.11f;
        r.set(cx - mw / 2f, my - mh / 2f, cx + mw / 2f, my + mh / 2f);
        canvas.drawRoundRect(r, mh / 2f, mh / 2f, pMilBg);
        canvas.drawText(mil, cx, my + pMil.getTextSize() * 0.36f, pMil);
    }
}
