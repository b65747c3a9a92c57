package app.settings;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

/**
 * Attach-state listener that installs the global keyboard-hiding focus watcher on a layout once
 * it is attached (kind 0) and removes the watcher again when the layout is detached (kind 1).
 */
public final class FocusWatchListener implements View.OnAttachStateChangeListener {
    public final int kind;
    public final LinearLayout v;
    public final Object focusChangeListener; // LinearLayout for kind 0, ViewTreeObserver for kind 1

    public FocusWatchListener(LinearLayout v, Object focusChangeListener, int kind) {
        this.kind = kind;
        this.v = v;
        this.focusChangeListener = focusChangeListener;
    }

    @Override
    public final void onViewAttachedToWindow(View viewV) {
        switch (kind) {
            case 0: {
                // The listener removes itself so the watcher is installed only once.
                v.removeOnAttachStateChangeListener(this);
                LinearLayout layout = (LinearLayout) focusChangeListener;
                ViewTreeObserver observer = layout.getViewTreeObserver();
                FocusKeyboardHider hider = FocusKeyboardHider.INSTANCE;
                observer.addOnGlobalFocusChangeListener(hider);
                // If the layout is not attached, no detach callback will follow, so the global
                // listener is removed at once.
                if (!layout.isAttachedToWindow()) {
                    if (observer.isAlive()) {
                        observer.removeOnGlobalFocusChangeListener(hider);
                    }
                } else {
                    // The kind 1 listener holds this observer, so removal uses the same
                    // ViewTreeObserver the listener was added to.
                    layout.addOnAttachStateChangeListener(new FocusWatchListener(layout, observer, 1));
                }
                return;
            }
            default:
                return;
        }
    }

    @Override
    public final void onViewDetachedFromWindow(View viewV) {
        switch (kind) {
            case 0:
                break;
            default: {
                // Layout detached: clean up the global listener
                v.removeOnAttachStateChangeListener(this);
                ViewTreeObserver observer = (ViewTreeObserver) focusChangeListener;
                // Removing from a dead observer throws, hence the isAlive check.
                if (observer.isAlive()) {
                    observer.removeOnGlobalFocusChangeListener(FocusKeyboardHider.INSTANCE);
                }
                break;
            }
        }
    }
}
