package app.subtitle;

import app.ui.LayoutFactory;

/**
 * Immutable key of a subtitle render request, made of a timestamp in milliseconds and a target
 * width and height; equality is field by field, so two requests for the same frame and size
 * compare equal.
 */
public final class RequestKey {
   public final long timestampMs;
   public final int width;
   public final int height;
   
   @Override
   public final boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof RequestKey)) {
         return false;
      } else {
         RequestKey other = (RequestKey)obj;
         if (this.timestampMs != other.timestampMs) {
            return false;
         } else if (this.width != other.width) {
            return false;
         } else {
            return this.height == other.height;
         }
      }
   }
   
   @Override
   public final int hashCode() {
      // Combines the three field hashes with factor 31; timestamp 0, width 1 and height 2 give (0
      // * 31 + 1) * 31 + 2 = 33.
      return (Long.hashCode(this.timestampMs) * 31 + Integer.hashCode(this.width)) * 31 + Integer.hashCode(this.height);
   }
   
   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("Request(ms=");
      builder.append(this.timestampMs);
      builder.append(", width=");
      builder.append(this.width);
      builder.append(", height=");
      // The height and the closing parenthesis are appended by LayoutFactory.appendWithSuffix.
      return LayoutFactory.appendWithSuffix(builder, this.height, ")");
   }

   public RequestKey(long timestampMs, int width, int height) {
      super();

      this.timestampMs = timestampMs;
      this.width = width;
      this.height = height;
   }
}
