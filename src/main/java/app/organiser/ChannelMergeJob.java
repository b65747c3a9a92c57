/*
 * Coroutine body that matches a list of channels against EPG entries using a shared override
 * source and cache. create copies the four inputs into a fresh instance for each run, and invoke
 * starts that instance with a Unit result. invokeSuspend builds a category mapper and a
 * channel-item mapper over the same source and hands them, with the channels and playlists, to
 * EpgAssignDialogs.matchChannelsToEpg, whose result it returns.
 */
package app.organiser;

import app.context.Continuation;
import app.continuation.CoroutineSingletons;
import app.coroutines.ArityLambda;
import app.coroutines.types.TwoArgFunction;
import app.kotlin.AppHelpers;
import app.model.UnitObject;
import app.concurrent.CoroutineScope;

import java.util.LinkedHashMap;
import java.util.List;

public final class ChannelMergeJob extends ArityLambda implements TwoArgFunction {
    public final List channels;
    public final List playlists;
    /**
     * Passed by reference to the ChannelItemMapper, so the mapper and whoever built this job work
     * on the same map.
     */
    public final LinkedHashMap cache;
    public final PlaylistOverrides source;

    public ChannelMergeJob(List channels, List playlists, PlaylistOverrides source, LinkedHashMap cache, Continuation continuation) {
        super(2, continuation);
        this.channels = channels;
        this.playlists = playlists;
        this.source = source;
        this.cache = cache;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ChannelMergeJob(this.channels, this.playlists, this.source, this.cache, completion);
    }

    public final Object invoke(Object value, Object value2) {
        return ((ChannelMergeJob) create((CoroutineScope) value, (Continuation) value2)).invokeSuspend(UnitObject.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons coroutineSuspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        AppHelpers.throwIfFailure(result);

        EpgAssignDialogs instance = EpgAssignDialogs.instance;

        // Both mappers get the same source and the same constant 1, so category and channel
        // lookups read one set of overrides.
        CategoryMapper categoryMapper = new CategoryMapper(this.source, 1);
        ChannelItemMapper channelItemMapper = new ChannelItemMapper(this.source, cache, 1);

        List list = this.playlists;
        // Returned as-is; nothing in this body suspends, so one invokeSuspend call completes the
        // job.
        return EpgAssignDialogs.matchChannelsToEpg(this.channels, categoryMapper, list, channelItemMapper);
    }
}
