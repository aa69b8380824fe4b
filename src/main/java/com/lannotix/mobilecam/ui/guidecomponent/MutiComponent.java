/*
 * Reuses SimpleComponent's text view and changes only the string shown.
 */
package com.lannotix.mobilecam.ui.guidecomponent;

import com.lannotix.mobilecam.R;

/**
 * Third guide step: double-tap to centre, two fingers up or down to tilt.
 */
public class MutiComponent extends SimpleComponent {
    public MutiComponent() {
        textId = R.string.guide_muti;
    }
}
