/*
 * Coroutine body that exports one recording to public movie storage through RecordingStore and
 * returns whatever that export call returns. invoke builds a fresh instance bound to the given
 * completion through create and runs it at once with Unit, so each call starts from the captured
 * activity and recording.
 */
package app.recordings.listeners;

import app.coroutines.types.TwoArgFunction;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;

import tv.mitalin.iptv.data.Recording;
import tv.mitalin.iptv.data.RecordingStore;
import tv.mitalin.iptv.ui.recordings.RecordingsActivity;

public final class RecordingExportContinuation extends SuspendLambda implements TwoArgFunction {
   public final RecordingsActivity activity;
   public final Recording recording;

   public RecordingExportContinuation(RecordingsActivity activity, Recording recording, Continuation completion) {
      // Arity 2 matches invoke(scope, completion).
      super(2, completion);
      this.activity = activity;
      this.recording = recording;
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      return new RecordingExportContinuation(this.activity, this.recording, completion);
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      return ((RecordingExportContinuation)this.create(scope, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      // Rethrows if the resume value carries a failure; the body has no suspension point, so this
      // is its only entry.
      ResultKt.throwOnFailure(result);
      return RecordingStore.INSTANCE.exportToPublicMovies(this.activity, this.recording);
   }
}
