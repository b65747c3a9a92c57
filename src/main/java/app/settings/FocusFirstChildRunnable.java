/*
 * Moves focus into a panel laid out as a FrameLayout holding a ScrollView holding a LinearLayout.
 * kind chooses the test a child must pass, and the first child in layout order that passes
 * receives focus.
 */
package app.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Walks the layout (root -> ScrollView -> LinearLayout -> children) and requests focus on the
 * first focusable child. Kind 0 also requires the child to be visible.
 */
public final class FocusFirstChildRunnable implements Runnable {
    public final int kind;
    public final FrameLayout layout;

    public FocusFirstChildRunnable(int kind, FrameLayout layout) {
        this.kind = kind;
        this.layout = layout;
    }

    @Override
    public final void run() {
        ViewGroup root = layout;

        // Each step checks the type before casting. An empty root, a first child that is not a
        // ScrollView, or a ScrollView without a LinearLayout leaves content null, and the method
        // then does nothing.
        View child = root.getChildAt(0);
        ScrollView scroll = child instanceof ScrollView ? (ScrollView) child : null;
        View inner = scroll != null ? scroll.getChildAt(0) : null;
        LinearLayout content = inner instanceof LinearLayout ? (LinearLayout) inner : null;

        if (content != null) {
            switch (kind) {
                // A focusable child that is INVISIBLE or GONE is skipped. If no child qualifies,
                // focus stays where it was.
                case 0: {
                    // First child that is focusable and visible
                    int count = content.getChildCount();
                    for (int index = 0; index < count; ++index) {
                        View candidate = content.getChildAt(index);
                        if (candidate.isFocusable()
                                && candidate.getVisibility() == View.VISIBLE) {
                            candidate.requestFocus();
                            return;
                        }
                    }
                    break;
                }
                // Any kind other than 0 takes this branch, which ignores visibility, so a hidden
                // but focusable child can receive focus.
                default: {
                    // First focusable child
                    int count = content.getChildCount();
                    for (int index = 0; index < count; ++index) {
                        View subview = content.getChildAt(index);
                        if (subview.isFocusable()) {
                            subview.requestFocus();
                            return;
                        }
                    }
                    break;
                }
            }
            // Both the match and no-match paths end here; nothing follows this block.
            return;
        }
    }
}
