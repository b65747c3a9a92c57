package app.search;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView holder whose item view is the same TextView it exposes as titleView.
 */
public final class SingleLineHolder extends RecyclerView.ViewHolder {
   public final TextView titleView;

   public SingleLineHolder(TextView titleView) {
      super(titleView);
      this.titleView = titleView;
   }
}
