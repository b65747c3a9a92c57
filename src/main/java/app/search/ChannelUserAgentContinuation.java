/*
 * Coroutine body that finds the user agent set for a channel's playlist. It builds a
 * PlaylistSettingsStore on the activity, reads the settings for the channel's playlist id and
 * returns their user agent. invoke creates a fresh instance for the completion and runs it at once
 * with Unit.
 */
package app.search;

import app.coroutines.types.TwoArgFunction;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;

import tv.mitalin.iptv.data.PlaylistSettingsStore;
import tv.mitalin.iptv.data.model.Channel;
import tv.mitalin.iptv.ui.search.SearchActivity;

public final class ChannelUserAgentContinuation extends SuspendLambda implements TwoArgFunction {
   public final SearchActivity activity;
   public final Channel channel;

   public ChannelUserAgentContinuation(SearchActivity activity, Channel channel, Continuation completion) {
      super(2, completion);
      this.activity = activity;
      this.channel = channel;
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      return new ChannelUserAgentContinuation(this.activity, this.channel, completion);
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      return ((ChannelUserAgentContinuation)this.create(scope, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      ResultKt.throwOnFailure(result);
      // A new store is built on every run, and nothing is cached between calls.
      return new PlaylistSettingsStore(this.activity).getSettings(this.channel.getPlaylistId()).getUserAgent();
   }
}
