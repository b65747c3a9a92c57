/*
 * View key listener whose kind picks one rule. Kind 0 swallows D-pad down, kinds 1 to 5 swallow
 * D-pad left and right, and any other kind turns centre or Enter presses into a synthetic tap.
 * Returning true from onKey stops the framework from acting on the key any further.
 */
package app.ui;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import tv.mitalin.iptv.ui.sports.SportsVideoActivity;

public final class KeyHandler implements View.OnKeyListener {
    /**
     * Fixed at construction; it chooses which rule onKey applies.
     */
    public final int kind;

    public KeyHandler(int i) {
        this.kind = i;
    }

    @Override // android.view.View.OnKeyListener
    public final boolean onKey(View view, int i, KeyEvent keyEvent) {
        // Only the default branch reads this, because each other case returns directly.
        boolean handled = true;
        switch (this.kind) {
            case 0:
                // Consumes DPAD_DOWN presses so the default downward focus move does not
                // happen. Key-up is not consumed.
                return keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_DPAD_DOWN;
            case 1:
                // Cases 1 to 5 consume DPAD_LEFT and DPAD_RIGHT presses, which keeps
                // horizontal focus in place.
                return keyEvent.getAction() == KeyEvent.ACTION_DOWN && (i == KeyEvent.KEYCODE_DPAD_LEFT || i == KeyEvent.KEYCODE_DPAD_RIGHT);
            case 2:
                return keyEvent.getAction() == KeyEvent.ACTION_DOWN && (i == KeyEvent.KEYCODE_DPAD_LEFT || i == KeyEvent.KEYCODE_DPAD_RIGHT);
            case 3:
                return keyEvent.getAction() == KeyEvent.ACTION_DOWN && (i == KeyEvent.KEYCODE_DPAD_LEFT || i == KeyEvent.KEYCODE_DPAD_RIGHT);
            case 4:
                return keyEvent.getAction() == KeyEvent.ACTION_DOWN && (i == KeyEvent.KEYCODE_DPAD_LEFT || i == KeyEvent.KEYCODE_DPAD_RIGHT);
            case 5:
                return keyEvent.getAction() == KeyEvent.ACTION_DOWN && (i == KeyEvent.KEYCODE_DPAD_LEFT || i == KeyEvent.KEYCODE_DPAD_RIGHT);
            default:
                // Turn D-pad centre / Enter into a tap at the middle of the view.
                if (keyEvent.getAction() != KeyEvent.ACTION_DOWN || (i != KeyEvent.KEYCODE_DPAD_CENTER && i != KeyEvent.KEYCODE_ENTER)) {
                    handled = false;
                } else {
                    long jUptimeMillis = SystemClock.uptimeMillis();
                    // The tap point is the view's centre, with each coordinate at least 1. For
                    // example, a 300 by 1 view gives x 150 and y 1, since 0.5 is raised to 1.
                    float width = view.getWidth() / 2.0f;
                    float f = 1.0f;
                    if (width < 1.0f) {
                        width = 1.0f;
                    }
                    float height = view.getHeight() / 2.0f;
                    if (height >= 1.0f) {
                        f = height;
                    }
                    // Coordinates are relative to the view because the events go straight to its
                    // dispatchTouchEvent. The final 0 is the meta state.
                    MotionEvent motionEventObtain = MotionEvent.obtain(jUptimeMillis, jUptimeMillis, MotionEvent.ACTION_DOWN, width, f, 0);
                    // Both events share the same down time, and the up event is stamped 40 ms
                    // later, so they form one gesture.
                    MotionEvent motionEventObtain2 = MotionEvent.obtain(jUptimeMillis, jUptimeMillis + 40, MotionEvent.ACTION_UP, width, f, 0);
                    view.dispatchTouchEvent(motionEventObtain);
                    view.dispatchTouchEvent(motionEventObtain2);
                    // MotionEvent.obtain takes instances from a pool. recycle returns both events
                    // once dispatched, so they must not be touched afterwards.
                    motionEventObtain.recycle();
                    motionEventObtain2.recycle();
                }
                // Key-up events and any other keys return false, so the view's normal key handling
                // still runs for them.
                return handled;
        }
    }
}
