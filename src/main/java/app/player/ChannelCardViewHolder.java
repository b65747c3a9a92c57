/*
 * RecyclerView holder for a card row that keeps the card's views, supplied by the caller, with
 * container as the item view. applyCardStyle rebuilds the container background on every call from
 * the selected and focused flags. Because the style is not stored, the caller must call it again
 * whenever either flag changes.
 */
package app.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.LayoutFactory;
import androidx.recyclerview.widget.RecyclerView;
import tv.mitalin.iptv.util.DisplayHelper;

public final class ChannelCardViewHolder extends RecyclerView.ViewHolder {

    public final EpisodeAdapter adapter;
    public final LinearLayout container;
    public final ImageView logo;
    public final View indicator;
    public final TextView title;
    public final TextView subtitle;
    public final FrameLayout frame;
    public final View divider;
    /**
     * Final, so it keeps the value given at construction for the life of this holder.
     */
    public final int position;
    public final TextView badge;
    public final TextView badgeLabel;
    public final TextView countLabel;

    public ChannelCardViewHolder(EpisodeAdapter adapter, LinearLayout container, ImageView logo, View indicator, TextView title, TextView subtitle, FrameLayout frame, View divider, int position, TextView badge, TextView badgeLabel, TextView countLabel) {
        super(container);
        this.adapter = adapter;
        this.container = container;
        this.logo = logo;
        this.indicator = indicator;
        this.title = title;
        this.subtitle = subtitle;
        this.frame = frame;
        this.divider = divider;
        this.position = position;
        this.badge = badge;
        this.badgeLabel = badgeLabel;
        this.countLabel = countLabel;
    }

    /**
     * Focus outranks selection for both fill and border. Focused gives the lightest fill and a 2dp
     * white border, with -1 being opaque white as an ARGB int. Selected but not focused gives a
     * 2dp cyan border, and neither flag gives a 1dp faint white border. For example, selected=true
     * and focused=true still takes the focused fill and the white border.
     */
    public final void applyCardStyle(Context context, boolean selected, boolean focused) {
        GradientDrawable gradientDrawable = LayoutFactory.createDrawable(0);
        // 16dp is converted to pixels for this context's screen density, so corners look the same
        // size on every display.
        gradientDrawable.setCornerRadius(DisplayHelper.dpToPx(context, 16));
        int bgColor;
        if (focused) {
            bgColor = Color.parseColor("#242C3D");
        } else {
            bgColor = selected ? Color.parseColor("#1B2230") : Color.parseColor("#181E29");
        }
        gradientDrawable.setColor(bgColor);

        if (focused) {
            gradientDrawable.setStroke(DisplayHelper.dpToPx(context, 2), -1);
        } else if (selected) {
            gradientDrawable.setStroke(DisplayHelper.dpToPx(context, 2), Color.parseColor("#00E5FF"));
        } else {
            gradientDrawable.setStroke(DisplayHelper.dpToPx(context, 1), Color.parseColor("#1AFFFFFF"));
        }

        this.container.setBackground(gradientDrawable);
    }
}
