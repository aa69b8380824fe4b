package com.binioter.guideview;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the guide library's GuideBuilder (not served by the registry): collects the
 * target, the overlay's look, the components and the listener of one guide step.
 */
public class GuideBuilder {
    View target;
    int alpha;
    int corner;
    int padding;
    boolean overlayTarget;
    OnVisibilityChangedListener listener;
    final List<Component> components = new ArrayList<>();

    public interface OnVisibilityChangedListener {
        void onShown();
        void onDismiss();
    }

    public GuideBuilder setTargetView(View target) {
        this.target = target;
        return this;
    }

    /** How dark the overlay is, out of 255. */
    public GuideBuilder setAlpha(int alpha) {
        this.alpha = alpha;
        return this;
    }

    public GuideBuilder setHighTargetCorner(int corner) {
        this.corner = corner;
        return this;
    }

    public GuideBuilder setHighTargetPadding(int padding) {
        this.padding = padding;
        return this;
    }

    /** True: the overlay covers the target too. */
    public GuideBuilder setOverlayTarget(boolean overlayTarget) {
        this.overlayTarget = overlayTarget;
        return this;
    }

    public GuideBuilder setOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        this.listener = listener;
        return this;
    }

    public GuideBuilder addComponent(Component component) {
        components.add(component);
        return this;
    }

    public Guide createGuide() {
        return new Guide(this);
    }
}
