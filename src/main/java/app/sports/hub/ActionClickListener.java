/*
 * Click listener that forwards each click to a stored DispatchAction and never reads the clicked
 * view.
 */
package app.sports.hub;

import android.view.View;

import app.search.DispatchAction;

public final class ActionClickListener implements View.OnClickListener {
    public final int mode;
    public final DispatchAction action;

    public ActionClickListener(DispatchAction action, int mode) {
        this.mode = mode;
        this.action = action;
    }

    public void onClick(View view) {
        // Mode 0 and any other mode reach the same invoke call, so the mode value does not change
        // what a click does.
        switch (this.mode) {
            case 0:
                this.action.invoke();
                return;
            default:
                this.action.invoke();
                return;
        }
    }
}
