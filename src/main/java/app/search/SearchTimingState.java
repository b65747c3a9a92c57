package app.search;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Process-wide timing data and counters kept in static atomics, so any thread can read and update
 * them. recordSuccess stamps both times and raises pendingCount, and updateCounter lowers it.
 * isRecentSuccess holds while pendingCount is positive and the last success was within 30 s.
 * Otherwise the two activity checks hold when failureCount is positive and the last activity was
 * within 45 s, or within 4 s for the short check.
 */
public final class SearchTimingState {
   public static final SearchTimingState INSTANCE = new SearchTimingState();
   public static final AtomicInteger failureCount = new AtomicInteger(0);
   public static final AtomicInteger pendingCount = new AtomicInteger(0);
   public static final AtomicLong lastActivityTime = new AtomicLong(0L);
   public static final AtomicLong lastSuccessTime = new AtomicLong(0L);

   public static void recordSuccess() {
      // elapsedRealtime is monotonic and unaffected by wall-clock changes, so the differences
      // taken below stay meaningful.
      long now = SystemClock.elapsedRealtime();
      lastSuccessTime.set(now);
      lastActivityTime.set(now);
      pendingCount.incrementAndGet();
   }

   public static void updateCounter() {
      // Takes one off the pending count atomically, never going below zero.
      pendingCount.updateAndGet(count -> Math.max(count - 1, 0));
   }

   public static boolean isRecentSuccess() {
      if (pendingCount.get() > 0) {
         long elapsed = SystemClock.elapsedRealtime() - lastSuccessTime.get();
         // Example: a success at 100000 ms with now at 125000 gives elapsed 25000, which is within
         // 30000 and counts as recent while pendingCount is positive; a negative elapsed is
         // rejected.
         if (0L <= elapsed && elapsed <= 30000L) {
            return true;
         }
      }

      return false;
   }

   public static boolean isRecentlyActive() {
      if (!isRecentSuccess()) {
         if (failureCount.get() > 0) {
            long elapsed = SystemClock.elapsedRealtime() - lastActivityTime.get();
            // The same bound test as above with a 45000 ms window, measured from the last success
            // or touch.
            if (0L <= elapsed && elapsed <= 45000L) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   public static boolean isRecentlyActiveShort() {
      if (!isRecentSuccess()) {
         if (failureCount.get() > 0) {
            long elapsed = SystemClock.elapsedRealtime() - lastActivityTime.get();
            if (0L <= elapsed && elapsed <= 4000L) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   public static void touch() {
      lastActivityTime.set(SystemClock.elapsedRealtime());
   }
}
