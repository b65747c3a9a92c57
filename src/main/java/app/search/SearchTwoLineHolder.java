package app.search;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView holder for a LinearLayout row that keeps its title and subtitle text views and,
 * unlike the three-line holders, no time view.
 */
public final class SearchTwoLineHolder extends RecyclerView.ViewHolder {
   public final TextView titleView;
   public final TextView subtitleView;

   public SearchTwoLineHolder(LinearLayout view, TextView titleView, TextView subtitleView) {
      super(view);
      this.titleView = titleView;
      this.subtitleView = subtitleView;
   }
}
