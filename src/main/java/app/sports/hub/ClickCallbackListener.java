/*
 * Click listener that hands each click to a stored EventClickAction and never reads the clicked
 * view.
 */
package app.sports.hub;

import android.view.View;

public final class ClickCallbackListener implements View.OnClickListener {
    public final int mode;
    public final EventClickAction callback;

    public ClickCallbackListener(EventClickAction callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    public void onClick(View view) {
        // Mode 0 and any other mode both end in the same single invoke call on the callback.
        switch (this.mode) {
            case 0:
                this.callback.invoke();
                return;
            default:
                this.callback.invoke();
                return;
        }
    }
}
