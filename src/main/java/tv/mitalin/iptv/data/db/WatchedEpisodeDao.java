/*
 * Declares the operations on watched-episode records; each method takes a continuation and returns
 * Object instead of a typed result.
 */
package tv.mitalin.iptv.data.db;

import app.context.Continuation;

import java.util.List;

public interface WatchedEpisodeDao {
    Object deleteAll(Continuation continuation);

    Object deleteByContentId(String contentId, Continuation continuation);

    Object forSeries(int seriesId, Continuation continuation);

    Object getAll(Continuation continuation);

    Object isWatched(String contentId, Continuation continuation);

    Object upsert(WatchedEpisodeEntity watchedEpisode, Continuation continuation);

    Object upsertAll(List<WatchedEpisodeEntity> list, Continuation continuation);

    Object watchedState(String contentId, Continuation continuation);
}
