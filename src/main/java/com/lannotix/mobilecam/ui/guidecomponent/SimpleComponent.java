/*
 * Supplies the guide view with a white 18 sp TextView built from textId on each getView call.
 */
package com.lannotix.mobilecam.ui.guidecomponent;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.binioter.guideview.Component;
import com.lannotix.mobilecam.R;

/**
 * First guide step, under the lock button: the lock unlocks steering.
 */
public class SimpleComponent implements Component {
    /**
     * Subclasses set this in their constructors, before getView can run.
     */
    protected int textId = R.string.guide_lock;

    @Override
    public View getView(LayoutInflater inflater) {
        TextView textView = new TextView(inflater.getContext());
        textView.setText(textId);
        textView.setTextColor(Color.WHITE);
        // SP units follow the user's font-size setting.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        return textView;
    }
}
