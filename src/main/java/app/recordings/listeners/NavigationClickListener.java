package app.recordings.listeners;

import android.view.View;

/**
 * One class serves two screens: id 0 takes the first case, and every other id takes the default.
 */
public final class NavigationClickListener implements View.OnClickListener {
   public final int id;

   public NavigationClickListener(int id) {
      this.id = id;
   }

   @Override
   public final void onClick(View view) {
      switch(this.id) {
      case 0:
         // Recordings screen: the click needs no further handling.
         break;
      default:
         // Series browser: the click needs no further handling.
      }

   }
}
