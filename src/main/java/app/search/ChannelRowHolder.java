package app.search;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView view holder that keeps a row's LinearLayout as its item view, plus direct
 * references to its title, subtitle and time text views, so binding needs no lookups.
 */
public final class ChannelRowHolder extends RecyclerView.ViewHolder {
   public final TextView titleView;
   public final TextView subtitleView;
   public final TextView timeView;

   public ChannelRowHolder(LinearLayout view, TextView titleView, TextView subtitleView, TextView timeView) {
      super(view);
      this.titleView = titleView;
      this.subtitleView = subtitleView;
      this.timeView = timeView;
   }
}
