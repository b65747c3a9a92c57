/*
 * Brings the scheduled recordings of one series in line with a fresh programme list for a channel.
 * Nothing happens unless the series is still stored. The action then cancels this series' future
 * recordings whose programme has vanished or whose stop time no longer equals the programme end
 * plus post-roll. Last, it passes each programme that has not yet ended to
 * ChannelHelper.addProgrammeReminder with the series id. invoke runs the work on a new copy and
 * returns Unit.
 */
package tv.mitalin.iptv.data;

import android.content.Context;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import tv.mitalin.iptv.data.db.EpgTimelineProgramme;
import tv.mitalin.iptv.data.model.Channel;

public final class EpgReminderSyncAction extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Channel $channel;
    /**
     * Only the start time of the last element is read, to set the cutoff for the recordings that
     * are reconsidered.
     */
    public final List<EpgTimelineProgramme> $items;
    /**
     * The programmes that recordings are matched against, and that are passed on when they have
     * not ended.
     */
    public final List<EpgTimelineProgramme> $programmes;
    public final SeriesRecording $reminder;
    /**
     * Lower bound in Unix seconds: only recordings that start after it are reconsidered, and it is
     * the cutoff when $items is empty.
     */
    public final long $startUnix;
    public final Context $context;

    @Override
    public final Continuation<Unit> create(Object obj, Continuation<?> continuation) {
        return new EpgReminderSyncAction(this.$context, this.$items, this.$startUnix, this.$programmes, this.$reminder, this.$channel, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // create builds a new instance carrying the same captured values, and the result of
        // invokeSuspend is discarded in favour of Unit.
        EpgReminderSyncAction action = (EpgReminderSyncAction) create(obj, (Continuation<?>) obj2);
        Unit unit = Unit.INSTANCE;
        action.invokeSuspend(unit);
        return unit;
    }

    public EpgReminderSyncAction(Context context, List<EpgTimelineProgramme> list, long j, List<EpgTimelineProgramme> list2, SeriesRecording seriesRecording, Channel channel, Continuation<?> continuation) {
        super(2, continuation);
        this.$context = context;
        this.$items = list;
        this.$startUnix = j;
        this.$programmes = list2;
        this.$reminder = seriesRecording;
        this.$channel = channel;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        boolean z;
        Object coroutineSingletons = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Rethrows when the coroutine was resumed with a failure.
        ResultKt.throwOnFailure(obj);
        RecordingStore recordingStore = new RecordingStore(this.$context);
        List<SeriesRecording> loadSeriesRecordings = recordingStore.getSeriesRecordings();
        // With no stored series there is nothing to match, so no recording is touched.
        if (loadSeriesRecordings.isEmpty()) {
            return Unit.INSTANCE;
        }
        Iterator<SeriesRecording> it = loadSeriesRecordings.iterator();
        // Scans for a stored series with the reminder's id; running off the end returns without
        // cancelling or adding anything.
        do {
            if (!it.hasNext()) {
                return Unit.INSTANCE;
            }
        } while (((SeriesRecording) it.next()).getId() != this.$reminder.getId());
        EpgTimelineProgramme epgTimelineProgramme = (EpgTimelineProgramme) CollectionsKt.lastOrNull(this.$items);
        // Example: a last item starting at 7200 with an offset of 300 gives a cutoff of 7500. With
        // no items the cutoff equals $startUnix, so a recording qualifies only if its programme
        // start is at most $startUnix and its own start is after it.
        long j = epgTimelineProgramme != null ? epgTimelineProgramme.getStartUnix() + this.$reminder.getOffsetSeconds() : this.$startUnix;
        Iterable iterable = this.$programmes;
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(iterable, 10));
        // Indexes the programmes by start time, with a capacity of at least 16; when two
        // programmes share a start, the later one in the list wins.
        LinkedHashMap linkedHashMap = new LinkedHashMap(capacity < 16 ? 16 : capacity);
        Iterator it2 = iterable.iterator();
        while (it2.hasNext()) {
            Object next = it2.next();
            linkedHashMap.put(new Long(((EpgTimelineProgramme) next).getStartUnix()), next);
        }
        // Post-roll in seconds, for example 2 minutes becomes 120.
        long postRollMinutes = recordingStore.getPostRollMinutes() * 60L;
        ArrayList findScheduledFor = recordingStore.findScheduledFor(this.$reminder.getStreamId(), this.$reminder.getPlaylistId());
        ArrayList arrayList = new ArrayList();
        for (Object obj2 : findScheduledFor) {
            ScheduledRecording scheduledRecording = (ScheduledRecording) obj2;
            // Keeps only this series' recordings that start after $startUnix and whose programme
            // starts no later than the cutoff.
            if (scheduledRecording.getSeriesId() == this.$reminder.getId() && scheduledRecording.getStartUnix() > this.$startUnix && scheduledRecording.getProgrammeStartUnix() <= j) {
                arrayList.add(obj2);
            }
        }
        Iterator it3 = arrayList.iterator();
        while (it3.hasNext()) {
            ScheduledRecording scheduledRecording2 = (ScheduledRecording) it3.next();
            EpgTimelineProgramme epgTimelineProgramme2 = (EpgTimelineProgramme) linkedHashMap.get(new Long(scheduledRecording2.getProgrammeStartUnix()));
            // A recording is kept only if a programme still starts at its programme start and that
            // programme's end plus post-roll equals its stop. Example: with an end of 10000 and a
            // post-roll of 120, a stop of 10120 is kept, while a stop of 10060, or a missing
            // programme, leads to cancellation.
            if (epgTimelineProgramme2 != null && epgTimelineProgramme2.getEndUnix() + postRollMinutes == scheduledRecording2.getStopUnix()) {
                z = false;
            } else {
                z = true;
            }
            if (z) {
                RecordingScheduler.INSTANCE.cancelRecording(this.$context, scheduledRecording2);
            }
        }
        Iterable<EpgTimelineProgramme> iterable2 = this.$programmes;
        Channel channel = this.$channel;
        SeriesRecording seriesRecording = this.$reminder;
        for (EpgTimelineProgramme epgTimelineProgramme3 : iterable2) {
            // Compares end times in seconds against the current time, so a programme that ends
            // exactly now is skipped as well.
            if (epgTimelineProgramme3.getEndUnix() > System.currentTimeMillis() / 1000) {
                ChannelHelper.addProgrammeReminder(this.$context, channel, epgTimelineProgramme3, seriesRecording.getId());
            }
        }
        return Unit.INSTANCE;
    }
}
