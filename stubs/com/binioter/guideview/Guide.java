package com.binioter.guideview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the guide library's Guide (not served by the registry): a dimming overlay over the
 * activity with the target's rectangle left clear (unless overlay-target is set), the components'
 * views under the target; a tap dismisses it.
 */
public class Guide {
    private final GuideBuilder builder;
    private ViewGroup parent;
    private FrameLayout overlay;

    Guide(GuideBuilder builder) {
        this.builder = builder;
    }

    public void show(Activity activity) {
        parent = (ViewGroup) activity.findViewById(android.R.id.content);
        final RectF hole = new RectF();
        if (builder.target != null) {
            int[] target = new int[2];
            int[] origin = new int[2];
            builder.target.getLocationInWindow(target);
            parent.getLocationInWindow(origin);
            hole.set(target[0] - origin[0], target[1] - origin[1],
                    target[0] - origin[0] + builder.target.getWidth(), target[1] - origin[1] + builder.target.getHeight());
            hole.inset(-builder.padding, -builder.padding);
        }
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.argb(builder.alpha, 0, 0, 0));
        overlay = new FrameLayout(activity) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                Path path = new Path();
                path.setFillType(Path.FillType.EVEN_ODD);
                path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
                if (!builder.overlayTarget) {
                    path.addRoundRect(hole, builder.corner, builder.corner, Path.Direction.CW);
                }
                canvas.drawPath(path, paint);
                super.dispatchDraw(canvas);
            }
        };
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (Component component : builder.components) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Every component is placed at the padded target's lower-left corner, while the
            // library places each one by its anchor, fit position and offsets.
            params.leftMargin = (int) hole.left;
            params.topMargin = (int) hole.bottom;
            overlay.addView(component.getView(inflater), params);
        }
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        parent.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (builder.listener != null) {
            builder.listener.onShown();
        }
    }

    public void dismiss() {
        parent.removeView(overlay);
        if (builder.listener != null) {
            builder.listener.onDismiss();
        }
    }
}
