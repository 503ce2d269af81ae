package com.zcw.togglebutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the zcw ToggleButton library (not served on Maven Central): a small on/off switch
 * drawn as a rounded bar, green with the knob on the right when on, grey with the knob on the
 * left when off. A tap flips it. toggleOn(), toggleOff() and a tap all tell the
 * OnToggleChanged listener, even when the state does not change. Tests and the device console
 * tap it with performClick().
 */
public class ToggleButton extends View {
    private static final int ON_COLOR = Color.rgb(0x4c, 0xd8, 0x64);
    private static final int OFF_COLOR = Color.rgb(0xbd, 0xbd, 0xbd);

    /** Told the new state after every toggleOn(), toggleOff() and tap. */
    public interface OnToggleChanged {
        void onToggle(boolean on);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    private boolean on;
    private OnToggleChanged listener;

    public ToggleButton(Context context) {
        this(context, null);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    public void setOnToggleChanged(OnToggleChanged listener) {
        this.listener = listener;
    }

    public void toggleOn() {
        setToggle(true);
    }

    public void toggleOff() {
        setToggle(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        setToggle(!on);
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        float radius = height / 2f;
        bar.set(0, 0, width, height);
        paint.setColor(on ? ON_COLOR : OFF_COLOR);
        canvas.drawRoundRect(bar, radius, radius, paint);
        paint.setColor(Color.WHITE);
        float knobX = on ? width - radius : radius;
        canvas.drawCircle(knobX, radius, radius * 0.8f, paint);
    }

    private void setToggle(boolean on) {
        this.on = on;
        invalidate();
        if (listener != null) {
            listener.onToggle(on);
        }
    }
}
