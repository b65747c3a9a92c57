package app.recordings.listeners;

import android.view.View;
import android.widget.TextView;

/**
 * Holds a recording id together with its card view and delete button, with equality, hashing and
 * text based on all three. Two targets are equal only when the ids match and both views are equal
 * by equals.
 */
public final class RecordingFocusTarget {
   public final long recordingId;
   public final View card;
   public final TextView deleteButton;

   public RecordingFocusTarget(long recordingId, View card, TextView deleteButton) {
      this.recordingId = recordingId;
      this.card = card;
      this.deleteButton = deleteButton;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else {
         if (other instanceof RecordingFocusTarget) {
            RecordingFocusTarget target = (RecordingFocusTarget)other;
            // card and deleteButton are dereferenced without null checks, so both must be non-null
            // for equals and hashCode.
            if (this.recordingId == target.recordingId && this.card.equals(target.card) && this.deleteButton.equals(target.deleteButton)) {
               return true;
            }
         }

         return false;
      }
   }

   @Override
   public int hashCode() {
      // Folds the three fields together with the usual 31 multiplier, so equal targets hash alike.
      return (Long.hashCode(this.recordingId) * 31 + this.card.hashCode()) * 31 + this.deleteButton.hashCode();
   }

   @Override
   public String toString() {
      return "RecordingFocusTarget(id=" + this.recordingId + ", card=" + this.card + ", delete=" + this.deleteButton + ")";
   }
}
