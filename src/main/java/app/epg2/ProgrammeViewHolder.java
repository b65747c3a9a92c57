/*
 * RecyclerView view holder for a programme cell, keeping its root view and title plus optional
 * logo, time, description, progress bar, favourite and catch-up icons, now label and duration
 * views. The constructor takes a bit mask in the style of Kotlin default arguments: each set bit
 * replaces the matching argument with null, so callers can pass placeholders for views a layout
 * lacks. rootView and titleView have no mask bit and are always kept as passed.
 */
package app.epg2;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class ProgrammeViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
    public final View rootView;
    public final TextView titleView;
    public final ImageView logoView;
    public final TextView timeView;
    public final TextView descriptionView;
    public final ProgressBar progressBar;
    public final ImageView favoriteIcon;
    public final ImageView catchupIcon;
    public final TextView nowLabel;
    public final TextView durationView;
    /**
     * Mutable selection state carried with the holder; the constructor leaves it false.
     */
    public boolean isSelected;
    /**
     * Starts as null; the constructor does not set it.
     */
    public String pendingTvgId;

    public ProgrammeViewHolder(View rootView, TextView titleView, ImageView logoView, TextView timeView,TextView descriptionView, ProgressBar progressBar, ImageView favoriteIcon, ImageView catchupIcon, TextView nowLabel, TextView durationView, int $mask) {
        super(rootView);
        // a set bit in the mask leaves the matching view out
        if (($mask & 0x4) != 0) {
            logoView = null;
        }
        if (($mask & 0x8) != 0) {
            timeView = null;
        }
        if (($mask & 0x10) != 0) {
            descriptionView = null;
        }
        if (($mask & 0x20) != 0) {
            progressBar = null;
        }
        if (($mask & 0x40) != 0) {
            favoriteIcon = null;
        }
        if (($mask & 0x80) != 0) {
            catchupIcon = null;
        }
        if (($mask & 0x100) != 0) {
            nowLabel = null;
        }
        if (($mask & 0x200) != 0) {
            durationView = null;
        }
        // With mask 0x14, for example, logoView (0x4) and descriptionView (0x10) are stored as
        // null while the other views keep their arguments.
        this.rootView = rootView;
        this.titleView = titleView;
        this.logoView = logoView;
        this.timeView = timeView;
        this.descriptionView = descriptionView;
        this.progressBar = progressBar;
        this.favoriteIcon = favoriteIcon;
        this.catchupIcon = catchupIcon;
        this.nowLabel = nowLabel;
        this.durationView = durationView;
    }

}
