package app.subtitle;

import app.epg2.DispatchRunnable;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.media3.datasource.DataSource;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import tv.mitalin.iptv.util.ass.NativeAss;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class AssSession {
   public final AtomicInteger activeCount;
   public volatile boolean stopped;
   public final AtomicInteger queuedCount;
   public final AtomicLong requestGeneration;
   public final AtomicLong cancelGeneration;
   /** Ids of the fonts already handed to the native renderer. */
   public final HashSet<String> keys;
   /** Set while a render task is queued or running. */
   public final AtomicBoolean rendering;
   public final AtomicBoolean started;
   /** The newest frame asked for; a render task takes it. */
   public final AtomicReference<RequestKey> pendingRequest;
   /** The newest rendered frame, waiting for the main thread. */
   public final AtomicReference<Frame> currentResult;
   public long lastSuccess;
   public long lastAttempt;
   public final AssOverlayView callback;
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
   /** The native renderer's handle (0 while none is open). */
   public long nativeHandle;
   
   /**
    * Incrementing both generations makes every callback queued under an earlier generation stale.
    * Results are cleared before the main-thread task runs.
    */
   public final void cancelAll() {
      this.requestGeneration.incrementAndGet();
      this.cancelGeneration.incrementAndGet();
      this.pendingRequest.set(null);
      this.currentResult.set(null);
      this.mainHandler.post((Runnable) (new RenderTask(this, 2)));
   }
   
   public final void release() {
      // The compare-and-set lets release run only once; later calls return at once.
      if (!this.closed.compareAndSet(false, true)) {
         return;
      }
      
      this.currentResult.set(null);
      this.pendingRequest.set(null);
      FontCache fontCache = this.cache;
      // The cache is suspended and emptied while holding its own lock.
      synchronized(fontCache) {
         fontCache.suspended = true;
         fontCache.clear();
      }
      
      try {
         // getAndSet(null) hands the source to exactly one caller, so it is closed at most once.
         DataSource previous = this.dataSource.getAndSet(null);
         if (previous != null) {
            previous.close();
         }
      } catch (Throwable error) {
         // A failure while closing goes to wrapFailure and does not stop the remaining teardown.
         kotlin.ResultKt.createFailure(error);
      }
      
      // The main-thread task is posted before the worker task.
      this.mainHandler.post((Runnable) (new RenderTask(this, 0)));
      this.workerHandler.post((Runnable) (new RenderTask(this, 1)));
   }
   
   /**
    * Returns false when the loader is closed or 64 callbacks are already queued. Callers must
    * handle a rejected block.
    */
   public final boolean enqueue(final boolean ptsChanged, final Function0<Unit> block) {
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
   
   public final void scheduleRender() {
      // Only the first call posts the render task; it clears the flag when done.
      if (!this.rendering.compareAndSet(false, true)) {
         return;
      } else {
         this.workerHandler.post((Runnable) (new RenderTask(this, 4)));
      }
   }
   
   /** A native call failed: the session stops rendering until the next track. */
   public final void onFailure() {
      this.requestStop();
   }

   /**
    * Opens a new native track for a subtitle stream: the previous one is destroyed, and the
    * stream's header (the [Script Info] and styles of its codec data) is loaded unless
    * [firstFormat] says the stream brought none. Fonts are handed over again on the next render.
    */
   public static void loadHeader(AssSession session, byte[] header, boolean firstFormat) {
      NativeAss ass = NativeAss.INSTANCE;
      if (!ass.isAvailable()) {
         return;
      }
      if (session.nativeHandle != 0L) {
         ass.destroy(session.nativeHandle);
         session.nativeHandle = 0L;
      }
      session.keys.clear();
      long handle = ass.create(session.fontPath);
      if (handle == 0L) {
         session.onFailure();
         return;
      }
      if (!firstFormat && header.length > 0 && !ass.header(handle, header)) {
         ass.destroy(handle);
         session.onFailure();
         return;
      }
      session.nativeHandle = handle;
      session.initialized.set(true);
   }

   /**
    * Adds one subtitle sample (an event line, its start and end inside) at [timeMs] to the open
    * track; the frame on screen is redrawn on the next request.
    */
   public static void processChunk(AssSession session, byte[] payload, long timeMs) {
      long handle = session.nativeHandle;
      if (handle == 0L) {
         return;
      }
      NativeAss ass = NativeAss.INSTANCE;
      if (!ass.packet(handle, payload, timeMs, 0L)) {
         session.onFailure();
         return;
      }
      ass.invalidate(handle);
   }

   /** After a seek: every event of the open track is dropped, the header and fonts stay. */
   public static void resetTrack(AssSession session) {
      long handle = session.nativeHandle;
      if (handle == 0L) {
         return;
      }
      NativeAss ass = NativeAss.INSTANCE;
      ass.prune(handle, Long.MAX_VALUE);
      ass.invalidate(handle);
   }

   public AssSession(AssOverlayView callback) {
      this.callback = callback;
      FontCache fontCache = new FontCache();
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
      this.rendering = new AtomicBoolean(false);
      this.started = new AtomicBoolean(false);
      this.pendingRequest = new AtomicReference();
      this.currentResult = new AtomicReference();
      // Long.MIN_VALUE marks that no attempt or success has happened yet.
      this.lastSuccess = Long.MIN_VALUE;
      this.lastAttempt = Long.MIN_VALUE;
      this.dataSource = new AtomicReference();
      this.initialized = new AtomicBoolean(false);
      // first system font file that exists, or "" if none does
      Iterator iterator = Arrays.asList(new String[]{"/system/fonts/NotoSansCJK-Regular.ttc", "/system/fonts/NotoSansCJK-VF.ttc", "/system/fonts/Roboto-Regular.ttf", "/system/fonts/RobotoStatic-Regular.ttf", "/system/fonts/NotoSans-Regular.ttf", "/system/fonts/DroidSans.ttf"}).iterator();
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
