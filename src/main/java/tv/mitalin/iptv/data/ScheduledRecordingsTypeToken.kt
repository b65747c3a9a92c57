package tv.mitalin.iptv.data

import com.google.gson.reflect.TypeToken

/**
 * Subclassing keeps the List<ScheduledRecording> type argument, which Gson needs despite erasure.
 */
class ScheduledRecordingsTypeToken : TypeToken<List<ScheduledRecording>>()
