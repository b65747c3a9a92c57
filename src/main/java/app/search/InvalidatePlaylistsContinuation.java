/*
 * Coroutine body that registers a SearchInvalidationObserver, named for the playlists table, on
 * the app database's Room InvalidationTracker. create stores the incoming scope value in L$0 on
 * the new instance. invoke runs that instance once with Unit and returns Unit whatever the body
 * produces.
 */
package app.search;

import android.content.Context;

import androidx.room.InvalidationTracker;

import app.coroutines.types.TwoArgFunction;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;

import tv.mitalin.iptv.data.db.AppDatabase;

public final class InvalidatePlaylistsContinuation extends SuspendLambda implements TwoArgFunction {
   public Object L$0;
   public final Context context;

   public InvalidatePlaylistsContinuation(Context context, Continuation completion) {
      super(2, completion);
      this.context = context;
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      InvalidatePlaylistsContinuation continuation = new InvalidatePlaylistsContinuation(this.context, completion);
      continuation.L$0 = value;
      return continuation;
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      InvalidatePlaylistsContinuation continuation = (InvalidatePlaylistsContinuation)this.create(scope, (Continuation)completion);
      Unit unit = Unit.INSTANCE;
      continuation.invokeSuspend(unit);
      return unit;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      ResultKt.throwOnFailure(result);
      Context context = this.context;

      // Failures are captured and ignored.
      try {
         InvalidationTracker invalidationTracker = AppDatabase.Companion.getInstance(context).getInvalidationTracker();
         String[] tables = new String[0];
         // Each run registers a new observer instance, so running this twice leaves two observers
         // on the tracker.
         invalidationTracker.addObserver(new SearchInvalidationObserver("playlists", tables));
      } catch (Throwable error) {
         // createFailure only wraps the error in a result value, which is then dropped.
         ResultKt.createFailure(error);
      }

      return Unit.INSTANCE;
   }
}
