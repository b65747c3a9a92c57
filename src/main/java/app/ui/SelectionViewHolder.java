/*
 * RecyclerView holder that keeps direct references to a row's icon, title and subtitle views, with
 * the LinearLayout as its item view.
 */
package app.ui;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class SelectionViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
    public final ImageView icon;
    public final TextView subtitle;
    public final TextView title;

    public SelectionViewHolder(LinearLayout linearLayout, ImageView imageView, TextView textView, TextView textView2) {
        super(linearLayout);
        this.icon = imageView;
        this.title = textView;
        this.subtitle = textView2;
    }
}
