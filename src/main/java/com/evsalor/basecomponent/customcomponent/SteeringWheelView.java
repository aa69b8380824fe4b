/*
 * Draws a translucent base circle with a smaller knob and turns touches into three kinds of
 * callbacks. One-finger moves place the knob under the finger, clamped to the base's rim, and
 * report its angle and distance. Each ACTION_DOWN first tests for a double tap against the
 * previous down, then starts a control session. UP or CANCEL recentres the knob and ends the
 * session. While two fingers are down, their midpoint is tracked instead, and it fires at most one
 * slide callback per gesture.
 */
package com.evsalor.basecomponent.customcomponent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A steering wheel: a base circle and a knob that follows one finger. Dragging reports the angle
 * (degrees, 0 to the right, 90 up) and the distance (0..1 of the radius); two taps within 300 ms
 * are a double click; two fingers moving up or down by a quarter of the height are a double slide.
 */
public class SteeringWheelView extends View {
    /**
     * Compared with MotionEvent event times, so it is in milliseconds.
     */
    private static final long DOUBLE_CLICK_TIME = 300;

    public interface ControlMoveListener {
        /**
         * status receives the masked action of the event, which in this view is always
         * ACTION_MOVE.
         */
        void controlMove(float angle, float distance, int status);
        void controlStart();
        void controlStop();
    }

    public interface OnDoubleClickListener {
        void onDoubleClick();
    }

    public interface OnDoubleSlideListener {
        void onDoubleSlideUp();
        void onDoubleSlideDown();
    }

    private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ControlMoveListener controlMoveListener;
    private OnDoubleClickListener onDoubleClickListener;
    private OnDoubleSlideListener onDoubleSlideListener;
    // the knob's offset from the centre
    private float knobX;
    private float knobY;
    /**
     * Starting one interval in the past makes the first tap's difference at least 300 ms, so the
     * first tap never counts as a double click.
     */
    private long lastDownTime = -DOUBLE_CLICK_TIME;
    private float slideStartY;
    /**
     * Set after the first slide callback so that one gesture fires only once; cleared when a
     * second finger lands.
     */
    private boolean slideDone;

    public SteeringWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        basePaint.setColor(Color.argb(96, 255, 255, 255));
        knobPaint.setColor(Color.argb(220, 33, 150, 243));
    }

    public void setControlMoveListener(ControlMoveListener listener) {
        controlMoveListener = listener;
    }

    public void setOnDoubleClickListener(OnDoubleClickListener listener) {
        onDoubleClickListener = listener;
    }

    public void setOnDoubleSlideListener(OnDoubleSlideListener listener) {
        onDoubleSlideListener = listener;
    }

    /**
     * Sets the visibility and puts the knob back in the centre.
     */
    public void setCustomVisibility(int visibility) {
        setVisibility(visibility);
        knobX = 0;
        knobY = 0;
        invalidate();
    }

    /**
     * Half the shorter side, so the base fits in a non-square view; it is zero before layout.
     */
    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, radius(), basePaint);
        // The knob's radius is a third of the base's, and the knob is drawn at its stored offset
        // from the centre.
        canvas.drawCircle(cx + knobX, cy + knobY, radius() / 3, knobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Compares with the previous down before overwriting it, so taps at 0, 200 and 400
                // ms give two double clicks.
                if (event.getEventTime() - lastDownTime < DOUBLE_CLICK_TIME && onDoubleClickListener != null) {
                    onDoubleClickListener.onDoubleClick();
                }
                lastDownTime = event.getEventTime();
                // Every down starts a session, including the second tap of a double click.
                if (controlMoveListener != null) {
                    controlMoveListener.controlStart();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    // The baseline is the midpoint of the first two pointers.
                    slideStartY = (event.getY(0) + event.getY(1)) / 2;
                    slideDone = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // While two or more fingers are down, the knob stays where it was and no move is
                // reported.
                if (event.getPointerCount() >= 2) {
                    float dy = (event.getY(0) + event.getY(1)) / 2 - slideStartY;
                    // Example: in a 400 px tall view, the midpoint must travel more than 100 px.
                    if (!slideDone && Math.abs(dy) > getHeight() / 4f && onDoubleSlideListener != null) {
                        slideDone = true;
                        // Screen y grows downward, so a negative change is an upward slide.
                        if (dy < 0) {
                            onDoubleSlideListener.onDoubleSlideUp();
                        } else {
                            onDoubleSlideListener.onDoubleSlideDown();
                        }
                    }
                } else if (radius() > 0) {
                    float dx = event.getX() - getWidth() / 2f;
                    // Flipped so that up is positive, which puts 90 degrees at the top.
                    float dy = getHeight() / 2f - event.getY();
                    // Example: with radius 100, a finger 150 px right of centre gives distance 1,
                    // not 1.5.
                    float distance = Math.min(1f, (float) Math.hypot(dx, dy) / radius());
                    float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
                    // atan2 gives -180..180; this maps it to 0..360, so straight down is 270
                    // rather than -90.
                    if (angle < 0) {
                        angle += 360;
                    }
                    double radians = Math.toRadians(angle);
                    // The knob is rebuilt from the angle and the clamped distance, so it stops at
                    // the rim; knobY is negated back to screen direction.
                    knobX = (float) Math.cos(radians) * distance * radius();
                    knobY = -(float) Math.sin(radians) * distance * radius();
                    invalidate();
                    if (controlMoveListener != null) {
                        controlMoveListener.controlMove(angle, distance, action);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                knobX = 0;
                knobY = 0;
                invalidate();
                if (controlMoveListener != null) {
                    controlMoveListener.controlStop();
                }
                break;
        }
        // Consuming every event, including unhandled actions, keeps the rest of the gesture coming
        // to this view.
        return true;
    }
}
