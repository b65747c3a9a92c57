package app.settings;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * View holder for a row made of a single label TextView.
 */
public final class LabelViewHolder extends RecyclerView.ViewHolder {
    public final TextView label;

    public LabelViewHolder(TextView label) {
        // The label itself is the itemView, so the row is just this TextView.
        super(label);
        this.label = label;
    }
}
