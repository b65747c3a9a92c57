package app.ui;

import androidx.recyclerview.widget.LinearSmoothScroller;

import android.content.Context;

/**
 * Always snaps a scrolled-to child to the top (SNAP_TO_START, -1); everything else comes from
 * the base.
 */
public final class FixedLayoutManager extends LinearSmoothScroller {
    @Override
    protected final int getVerticalSnapPreference() {
        return -1;
    }

    public FixedLayoutManager(Context context) {
        super(context);
    }
}
