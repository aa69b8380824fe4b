package com.binioter.guideview;

import android.view.LayoutInflater;
import android.view.View;

/**
 * Stand-in for the guide library's Component (not served by the registry): the view that explains
 * a guide step, shown under its target.
 */
public interface Component {
    /**
     * Only getView is declared here, while the library's Component also supplies an anchor, a fit
     * position and x and y offsets.
     */
    View getView(LayoutInflater inflater);
}
