/*
 * Coroutine body that turns a channel list into guide rows for the activity's current time window.
 * For each channel it picks a programme list from categoriesByKey, fills gaps across the window
 * with SupportUtils.fillProgrammeGaps, marks recording segments using the RecordingStore's
 * scheduled entries with StreamHelper.markRecordingSegments, and wraps the result in an
 * EpgRowData. The window bounds are read from the activity once per channel, so rows share them
 * only while windowStartUnix and windowEndUnix stay unchanged during the run.
 */
package app.epg2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.compat.StreamHelper;
import app.kotlin.SupportUtils;
import tv.mitalin.iptv.data.RecordingStore;
import tv.mitalin.iptv.data.model.Channel;
import tv.mitalin.iptv.ui.epg.EpgGuideActivity;

/**
 * Builds one EpgRowData per channel, in input order, from programmes keyed by tvg id or alias.
 */
public final class GuideBuilderContinuation extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final EpgGuideActivity activity;
    public final List channels;
    /**
     * Maps a tvg id to a second key, tried in categoriesByKey when the tvg id itself finds no
     * programmes.
     */
    public final HashMap aliasByTvgId;
    /**
     * Programme lists keyed by tvg id or alias; a tvg id that maps to an empty list counts as no
     * match.
     */
    public final Map categoriesByKey;

    public GuideBuilderContinuation(EpgGuideActivity activity, List channels, HashMap aliasByTvgId, Map categoriesByKey, kotlin.coroutines.Continuation completion) {
        super(2, completion);
        this.activity = activity;
        this.channels = channels;
        this.aliasByTvgId = aliasByTvgId;
        this.categoriesByKey = categoriesByKey;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation completion) {
        return new GuideBuilderContinuation(this.activity, this.channels, this.aliasByTvgId, this.categoriesByKey, completion);
    }
    @Override
    public final Object invoke(Object p1, Object p2) {
        Object result = ((GuideBuilderContinuation) create((kotlinx.coroutines.CoroutineScope) p1, (kotlin.coroutines.Continuation) p2)).invokeSuspend(kotlin.Unit.INSTANCE);
        return result;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        kotlin.coroutines.intrinsics.CoroutineSingletons cs = kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(result);
        // One store serves every channel in this run.
        RecordingStore recordingStore = new RecordingStore(this.activity);
        Iterable channels = this.channels;
        // Presized to the channel count when the input is a Collection, otherwise to 10.
        Collection channel_rows = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(channels, 10));
        for (Object channel : channels) {
            String tvg_id = ((Channel) channel).getTvgId();
            String alias = null;

            // Without a tvg id there is no alias, so such a channel gets kotlin.collections.EmptyList.INSTANCE.
            if (tvg_id != null) {
                alias = (String) this.aliasByTvgId.get(tvg_id);
            }

            List listData;

            // programmes by tvg id first; an empty or missing list falls back to the alias
            if (tvg_id !=null) {
                List cat_list = (List) this.categoriesByKey.get(tvg_id);
                if(cat_list!=null)
                {
                    if(cat_list.isEmpty())
                    {
                        cat_list=null;
                    }
                }
                // For example, tvg id "abc" mapped to an empty list with alias "abc.hd" mapped to
                // three programmes yields those three; if the alias has no entry either, the row
                // gets an empty list.
                if(cat_list==null)
                {
                    // An alias whose list is empty is used as it is, since only the tvg id list is
                    // checked for emptiness.
                    List aliasList = alias != null ? (List) this.categoriesByKey.get(alias) : null;
                    if (aliasList == null) {
                        aliasList = kotlin.collections.EmptyList.INSTANCE;
                    }

                    listData = aliasList;

                }
                else
                {
                    listData=cat_list;
                }
            }
            else {
                // alias is always null here, so this branch always yields kotlin.collections.EmptyList.INSTANCE.
                List aliasList = alias != null ? (List) this.categoriesByKey.get(alias) : null;
                if (aliasList == null) {
                    aliasList = kotlin.collections.EmptyList.INSTANCE;
                }

                listData = aliasList;
            }
            // Window bounds in Unix time, read from the activity for each channel.
            long window_start = activity.windowStartUnix;
            long window_end = activity.windowEndUnix;
            Channel data = (Channel) channel;
            // Scheduled recordings are matched by stream id and playlist id, not by tvg id.
            List recordingProgs = recordingStore.findScheduledFor(data.getStreamId(), data.getPlaylistId());

            // Gap filling runs first, so markRecordingSegments receives the gap-filled list.
            listData = SupportUtils.fillProgrammeGaps(listData, window_start, window_end);
            listData = StreamHelper.markRecordingSegments((Channel) channel, listData, recordingProgs);
            EpgRowData channel_row = new EpgRowData((Channel) channel, window_start, window_end, listData);
            ((ArrayList) channel_rows).add(channel_row);
        }

        // An empty channel list yields an empty list.
        return channel_rows;


    }
}
