package app.subtitle;

import app.epg2.DispatchRunnable;

import app.collections.ListUtils2;

import app.coroutines.types.NoArgFunction;

import support.AppHelpers;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.media3.datasource.DataSource;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class ThumbnailLoader {
   public final AtomicInteger activeCount;
   public volatile boolean stopped;
   public final AtomicInteger queuedCount;
   public final AtomicLong requestGeneration;
   public final AtomicLong cancelGeneration;
   public final HashSet<RequestKey> keys;
   public final AtomicBoolean stopRequested;
   public final AtomicBoolean started;
   public final AtomicReference<RenderResult> pendingResult;
   public final AtomicReference<RenderResult> currentResult;
   public long lastSuccess;
   public long lastAttempt;
   public final SubtitleView2 callback;
   public final FontCache cache;
   public final AtomicInteger pendingCount;
   public final HandlerThread thread;
   public final Handler workerHandler;
   public final Handler mainHandler;
   public final AtomicBoolean closed;
   public final String fontPath;
   public final AtomicReference<DataSource> dataSource;
   public final AtomicBoolean initialized;
   public boolean paused;
   public long lastTimestamp;
   
   /**
    * Incrementing both generations makes every callback queued under an earlier generation stale.
    * Results are cleared before the main-thread task runs.
    */
   public final void cancelAll() {
      this.requestGeneration.incrementAndGet();
      this.cancelGeneration.incrementAndGet();
      this.pendingResult.set(null);
      this.currentResult.set(null);
      this.mainHandler.post((Runnable) (new RenderTask(this, 2)));
   }
   
   public final void release() {
      // The compare-and-set lets release run only once; later calls return at once.
      if (!this.closed.compareAndSet(false, true)) {
         return;
      }
      
      this.currentResult.set(null);
      this.pendingResult.set(null);
      FontCache fontCache = this.cache;
      // The cache is suspended and emptied while holding its own lock.
      synchronized(fontCache) {
         fontCache.suspended = true;
         fontCache.clear2();
      }
      
      try {
         // getAndSet(null) hands the source to exactly one caller, so it is closed at most once.
         DataSource previous = (DataSource) this.dataSource.getAndSet(null);
         if (previous != null) {
            previous.close();
         }
      } catch (Throwable error) {
         // A failure while closing goes to wrapFailure and does not stop the remaining teardown.
         AppHelpers.wrapFailure(error);
      }
      
      // The main-thread task is posted before the worker task.
      this.mainHandler.post((Runnable) (new RenderTask(this, 0)));
      this.workerHandler.post((Runnable) (new RenderTask(this, 1)));
   }
   
   /**
    * Returns false when the loader is closed or 64 callbacks are already queued. Callers must
    * handle a rejected block.
    */
   public final boolean enqueue(final boolean ptsChanged, final NoArgFunction block) {
      if (!this.closed.get()) {
         AtomicInteger queued = this.queuedCount;
         if (queued.get() < 64) {
            // The generation is read before posting, so the callback can tell if cancelAll ran
            // after it was queued.
            final long requestGen = this.requestGeneration.get();
            queued.incrementAndGet();
            this.workerHandler.post((Runnable) (new GuardedCallback(this, ptsChanged, requestGen, block)));
            return true;
         }
      }
      
      return false;
   }
   
   public final void requestStop() {
      // The flag is set before the generation is read and handed to the main thread.
      this.stopped = true;
      long generation = this.requestGeneration.get();
      this.mainHandler.post((Runnable) (new DispatchRunnable(this, generation, 3)));
   }
   
   public final void stopWorker() {
      // Only the first call posts the worker shutdown task.
      if (!this.stopRequested.compareAndSet(false, true)) {
         return;
      } else {
         this.workerHandler.post((Runnable) (new RenderTask(this, 4)));
      }
   }
   
   public ThumbnailLoader(SubtitleView2 callback) {
      this.callback = callback;
      FontCache fontCache = new FontCache();
      fontCache.entries = new LinkedHashMap<>();
      this.cache = fontCache;
      this.pendingCount = new AtomicInteger(0);
      this.activeCount = new AtomicInteger(0);
      HandlerThread handlerThread;
      // Priority 10 is the Android background thread level.
      this.thread = handlerThread = new HandlerThread("MitalinAss", 10);
      // The thread must be started before getLooper, which waits for its looper to exist.
      handlerThread.start();
      this.workerHandler = new Handler(handlerThread.getLooper());
      this.mainHandler = new Handler(Looper.getMainLooper());
      this.closed = new AtomicBoolean(false);
      this.queuedCount = new AtomicInteger(0);
      this.requestGeneration = new AtomicLong(0L);
      this.cancelGeneration = new AtomicLong(0L);
      this.keys = new HashSet();
      this.stopRequested = new AtomicBoolean(false);
      this.started = new AtomicBoolean(false);
      this.pendingResult = new AtomicReference();
      this.currentResult = new AtomicReference();
      // Long.MIN_VALUE marks that no attempt or success has happened yet.
      this.lastSuccess = Long.MIN_VALUE;
      this.lastAttempt = Long.MIN_VALUE;
      this.dataSource = new AtomicReference();
      this.initialized = new AtomicBoolean(false);
      // first system font file that exists, or "" if none does
      Iterator iterator = ListUtils2.listOf(new String[]{"/system/fonts/NotoSansCJK-Regular.ttc", "/system/fonts/NotoSansCJK-VF.ttc", "/system/fonts/Roboto-Regular.ttf", "/system/fonts/RobotoStatic-Regular.ttf", "/system/fonts/NotoSans-Regular.ttf", "/system/fonts/DroidSans.ttf"}).iterator();
      Object candidate;
      // List order sets preference. The first path that is an existing regular file wins.
      do {
         if (!iterator.hasNext()) {
            candidate = null;
            break;
         }
         candidate = iterator.next();
      } while (!(new File((String) candidate)).isFile());
      String font = (String) candidate;
      this.fontPath = font == null ? "" : font;
   }
}
