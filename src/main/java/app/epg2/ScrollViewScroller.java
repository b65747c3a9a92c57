/*
 * Adapts a HorizontalScrollView to HorizontalScroller, moving only the x offset and keeping y at
 * 0.
 */
package app.epg2;

import android.widget.HorizontalScrollView;

public final class ScrollViewScroller implements HorizontalScroller {
    public final HorizontalScrollView scrollView;

    public ScrollViewScroller(HorizontalScrollView scrollView) {
        this.scrollView = scrollView;
    }

    @Override
    public final void scrollTo(int x) {
        // An equal position skips the scrollTo call.
        if (this.scrollView.getScrollX() != x) {
            this.scrollView.scrollTo(x, 0);
        }
    }
}
