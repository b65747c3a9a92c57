package app.search;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView holder for a program row: a LinearLayout item view, plus its title, subtitle and
 * time text views kept for direct binding.
 */
public final class ProgramRowHolder extends RecyclerView.ViewHolder {
   public final TextView titleView;
   public final TextView subtitleView;
   public final TextView timeView;

   public ProgramRowHolder(LinearLayout view, TextView titleView, TextView subtitleView, TextView timeView) {
      super(view);
      this.titleView = titleView;
      this.subtitleView = subtitleView;
      this.timeView = timeView;
   }
}
