/*
 * Moves focus to a rail item that may not be laid out yet, retrying once per animation frame. Each
 * run first checks that the adapter's focus token and recycler still match the captured ones, so a
 * run from an older request, or for a replaced or detached list, does nothing.
 */
package app.sports.hub;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class FocusRetryRunnable implements Runnable {
    /**
     * Counts runs that found no item. It is not final because run() raises it across reposts.
     */
    public int attempts;
    public final int expectedToken;
    public final SportsRailAdapter owner;
    public final RecyclerView recycler;
    public final int childIndex;
    public final int scrollX;
    public final int scrollSpeed;

    public FocusRetryRunnable(int expectedToken, SportsRailAdapter owner, RecyclerView recycler, int childIndex, int scrollX, int scrollSpeed) {
        this.expectedToken = expectedToken;
        this.owner = owner;
        this.recycler = recycler;
        this.childIndex = childIndex;
        this.scrollX = scrollX;
        this.scrollSpeed = scrollSpeed;
    }

    @Override
    public final void run() {
        SportsRailAdapter owner = this.owner;
        if (this.expectedToken != owner.getFocusToken()) return;
        RecyclerView currentRecycler = owner.getRecyclerView();
        RecyclerView targetRecycler = this.recycler;
        if (currentRecycler != targetRecycler || !targetRecycler.isAttachedToWindow()) return;

        View itemView = SportsRailAdapter.findItemView(targetRecycler, childIndex);
        if (itemView != null) {
            itemView.requestFocus();
        } else {
            int currentAttempts = attempts;
            attempts = currentAttempts + 1;
            // Scrolls only on the first miss and only when no layout pass is pending. For example,
            // scrollX 3 and scrollSpeed 120 scroll 360 px sideways.
            if (currentAttempts == 0 && !targetRecycler.isLayoutRequested()) {
                int delta = this.scrollX * this.scrollSpeed;
                targetRecycler.scrollBy(delta, 0);
            }
            int maxAttempts = 10;
            // With a limit of 10 there are at most ten missed runs: the tenth raises attempts to
            // 10 and stops reposting.
            if (this.attempts < maxAttempts) {
                targetRecycler.postOnAnimation(this);
            }
        }
    }
}
