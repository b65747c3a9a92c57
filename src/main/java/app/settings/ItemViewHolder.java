/*
 * Holds the icon and label views for one RecyclerView row, with the row's LinearLayout as the item
 * view.
 */
package app.settings;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

public final class ItemViewHolder extends RecyclerView.ViewHolder {
    public final ImageView icon;
    public final TextView label;

    /**
     * The caller builds all three views, and the holder only keeps references to them.
     */
    public ItemViewHolder(LinearLayout linearLayout, ImageView imageView, TextView textView) {
        super(linearLayout);
        this.icon = imageView;
        this.label = textView;
    }
}
