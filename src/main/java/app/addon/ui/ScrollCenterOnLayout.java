/*
 * One-shot layout listener that scrolls a ScrollView so an anchor view sits vertically centred
 * once layout has run.
 */
package app.addon.ui;

import android.view.View;
import android.widget.ScrollView;

public final class ScrollCenterOnLayout implements View.OnLayoutChangeListener {
    public final ScrollView $scrollView;
    public final View $anchor;

    public ScrollCenterOnLayout(ScrollView scrollView, View view) {
        this.$scrollView = scrollView;
        this.$anchor = view;
    }

    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Removing itself first makes this run once, after a layout pass when sizes are known.
        v.removeOnLayoutChangeListener(this);
        int centerY = this.$anchor.getTop() + (this.$anchor.getHeight() / 2);
        int viewHeight = this.$scrollView.getHeight();
        int targetY = centerY - (viewHeight / 2);
        // Clamps a negative target, e.g. anchor top 40 and height 120 give centre 100, and a
        // 600-high view gives 100 - 300 = -200, scrolled as 0.
        if (targetY < 0) {
            targetY = 0;
        }
        this.$scrollView.scrollTo(0, targetY);
    }
}
