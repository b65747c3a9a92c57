/*
 * Moves focus to one RecyclerView item, scrolling it into place first if its view is not laid out
 * yet. kind picks which adapter type holder is cast to and which counter is compared with
 * expectedTag: 0 uses getDetachCount, 1 getBindGen, 2 getGeneration, others getRequestCounter.
 * Each run stops if that counter changed, the adapter now reports a different RecyclerView, or the
 * view is detached; otherwise it focuses the item or retries on the next animation frame,
 * scrolling only on the first miss.
 */
package app.addon.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.vod.VodGridAdapter;

public final class ScrollToItemRunnable implements Runnable {
    public final RecyclerView $recyclerView;
    public final int $position;
    public final RecyclerView.Adapter<?> $holder;
    /**
     * Counter snapshot taken by the caller; a mismatch means the adapter has moved on and this
     * request is stale.
     */
    public final int $expectedTag;
    public final int kind;

    public ScrollToItemRunnable(int expectedTag, RecyclerView.Adapter<?> holder, RecyclerView recyclerView, int position, int kind) {
        this.kind = kind;
        this.$expectedTag = expectedTag;
        this.$holder = holder;
        this.$recyclerView = recyclerView;
        this.$position = position;
    }

    /**
     * Counts runs that found no holder; it is kept across reposts, so the runnable runs at most
     * twelve times.
     */
    public int attempts;

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                ContentRowAdapter adapter = (ContentRowAdapter) this.$holder;
                if (this.$expectedTag != adapter.getDetachCount() || adapter.getRecyclerView() != this.$recyclerView || !$recyclerView.isAttachedToWindow()) {
                    return;
                }
                RecyclerView.ViewHolder viewHolder = this.$recyclerView.findViewHolderForAdapterPosition(this.$position);
                View v = viewHolder != null ? viewHolder.itemView : null;
                // Once the target's view exists, focusing it ends the loop without reposting.
                if (v != null) {
                    v.requestFocus();
                    return;
                }
                boolean handled = false;
                // Only the first miss scrolls; later runs just wait for layout to create the
                // holder.
                if (this.attempts++ == 0) {
                    int n = this.$position;
                    int visible = adapter.computeVisibleCount();
                    // The row variant clamps the target to computeVisibleCount, e.g. position 30
                    // with a count of 8 scrolls to 8.
                    if (n > visible) n = visible;
                    RecyclerView.LayoutManager lm = $recyclerView.getLayoutManager();
                    androidx.recyclerview.widget.LinearLayoutManager llm = lm instanceof androidx.recyclerview.widget.LinearLayoutManager ? (androidx.recyclerview.widget.LinearLayoutManager) lm : null;
                    if (llm != null) {
                        // Offset 0 aligns the target item with the start edge of the list.
                        llm.scrollToPositionWithOffset(n, 0);
                        handled = true;
                    }
                    // Without a LinearLayoutManager it falls back to scrollToPosition with the
                    // unclamped position.
                    if (!handled) $recyclerView.scrollToPosition($position);
                }
                // Reposting on the animation frame gives layout a chance to create the holder; the
                // limit of 12 bounds the wait.
                if (this.attempts < 12) $recyclerView.postOnAnimation(this);
                return;
            }
            case 1: {
                AddonLibraryAdapter adapter = (AddonLibraryAdapter) this.$holder;
                if (this.$expectedTag != adapter.getBindGen() || adapter.getRecyclerView() != this.$recyclerView || !$recyclerView.isAttachedToWindow()) {
                    return;
                }
                RecyclerView.ViewHolder viewHolder = this.$recyclerView.findViewHolderForAdapterPosition(this.$position);
                if (viewHolder != null) {
                    viewHolder.itemView.requestFocus();
                    return;
                }
                boolean handled = false;
                if (this.attempts++ == 0) {
                    int n = this.$position;
                    int span = adapter.getSpanCount();
                    if (span < 1) span = 1;
                    // Rounding down to a multiple of the span scrolls to the first cell of the
                    // target's grid row, e.g. position 17 with span 5 gives 15; a span below 1
                    // counts as 1 so the division never divides by zero.
                    int aligned = (n / span) * span;
                    RecyclerView.LayoutManager lm = $recyclerView.getLayoutManager();
                    androidx.recyclerview.widget.GridLayoutManager glm = lm instanceof androidx.recyclerview.widget.GridLayoutManager ? (androidx.recyclerview.widget.GridLayoutManager) lm : null;
                    if (glm != null) {
                        glm.scrollToPositionWithOffset(aligned, 0);
                        handled = true;
                    }
                    if (!handled) $recyclerView.scrollToPosition($position);
                }
                if (this.attempts < 12) $recyclerView.postOnAnimation(this);
                return;
            }
            case 2: {
                CatalogAdapter adapter = (CatalogAdapter) this.$holder;
                if (this.$expectedTag != adapter.getGeneration() || adapter.getRecyclerView() != this.$recyclerView || !$recyclerView.isAttachedToWindow()) {
                    return;
                }
                RecyclerView.ViewHolder viewHolder = this.$recyclerView.findViewHolderForAdapterPosition(this.$position);
                if (viewHolder != null) {
                    viewHolder.itemView.requestFocus();
                    return;
                }
                boolean handled = false;
                if (this.attempts++ == 0) {
                    int n = this.$position;
                    int span = adapter.getSpanCount();
                    if (span < 1) span = 1;
                    int aligned = (n / span) * span;
                    RecyclerView.LayoutManager lm = $recyclerView.getLayoutManager();
                    // The catalog variant accepts any LinearLayoutManager, which includes
                    // GridLayoutManager, while still aligning by span.
                    androidx.recyclerview.widget.LinearLayoutManager llm = lm instanceof androidx.recyclerview.widget.LinearLayoutManager ? (androidx.recyclerview.widget.LinearLayoutManager) lm : null;
                    if (llm != null) {
                        llm.scrollToPositionWithOffset(aligned, 0);
                        handled = true;
                    }
                    if (!handled) $recyclerView.scrollToPosition($position);
                }
                if (this.attempts < 12) $recyclerView.postOnAnimation(this);
                return;
            }
            default: {
                // Every kind other than 0, 1 and 2 lands here and expects a VodGridAdapter as
                // holder.
                VodGridAdapter adapter = (VodGridAdapter) this.$holder;
                if (this.$expectedTag != adapter.getRequestCounter() || adapter.getRecyclerView() != this.$recyclerView || !$recyclerView.isAttachedToWindow()) {
                    return;
                }
                RecyclerView.ViewHolder viewHolder = this.$recyclerView.findViewHolderForAdapterPosition(this.$position);
                if (viewHolder != null) {
                    viewHolder.itemView.requestFocus();
                    return;
                }
                boolean handled = false;
                if (this.attempts++ == 0) {
                    int n = this.$position;
                    int span = adapter.getSpanCount();
                    if (span < 1) span = 1;
                    int aligned = (n / span) * span;
                    RecyclerView.LayoutManager lm = $recyclerView.getLayoutManager();
                    androidx.recyclerview.widget.GridLayoutManager glm = lm instanceof androidx.recyclerview.widget.GridLayoutManager ? (androidx.recyclerview.widget.GridLayoutManager) lm : null;
                    if (glm != null) {
                        glm.scrollToPositionWithOffset(aligned, 0);
                        handled = true;
                    }
                    if (!handled) $recyclerView.scrollToPosition($position);
                }
                if (this.attempts < 12) $recyclerView.postOnAnimation(this);
                return;
            }
        }
    }
}
