/*
 * Reuses SimpleComponent's text view and changes only the string shown.
 */
package com.lannotix.mobilecam.ui.guidecomponent;

import com.lannotix.mobilecam.R;

/**
 * Second guide step: drag the wheel to turn the camera.
 */
public class ControlComponent extends SimpleComponent {
    public ControlComponent() {
        textId = R.string.guide_control;
    }
}
