/*
 * Coroutine body that warms SearchActivity's shared defaultFilterState by forcing, for each
 * channel in the captured list, the lazy value stored under that channel's name. getOrCreate
 * returns a pair whose second part is a kotlin Lazy, and getValue runs its initializer so later
 * reads find it computed. invoke discards the body's result and always returns Unit.
 */
package app.search;

import java.util.List;

import app.coroutines.types.TwoArgFunction;

import kotlin.Lazy;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;

import tv.mitalin.iptv.data.NamedInstanceMap;
import tv.mitalin.iptv.data.model.Channel;
import tv.mitalin.iptv.ui.search.SearchActivity;

public final class ChannelNameLookupContinuation extends SuspendLambda implements TwoArgFunction {
   public final List channels;

   public ChannelNameLookupContinuation(List channels, Continuation completion) {
      super(2, completion);
      this.channels = channels;
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      return new ChannelNameLookupContinuation(this.channels, completion);
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      ChannelNameLookupContinuation continuation = (ChannelNameLookupContinuation)this.create(scope, (Continuation)completion);
      Unit unit = Unit.INSTANCE;
      continuation.invokeSuspend(unit);
      return unit;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      ResultKt.throwOnFailure(result);
      NamedInstanceMap filterState = SearchActivity.defaultFilterState;

      // An empty list leaves the state untouched; a Lazy that has already been computed is not
      // computed again when a name repeats.
      for (Channel channel : (List<Channel>)this.channels) {
         // Forces the lazily computed entry for each channel name.
         ((Lazy)filterState.getOrCreate(channel.getName()).getSecond()).getValue();
      }

      return Unit.INSTANCE;
   }
}
