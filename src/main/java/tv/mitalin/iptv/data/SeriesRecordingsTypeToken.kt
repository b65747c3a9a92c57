package tv.mitalin.iptv.data

import com.google.gson.reflect.TypeToken

/**
 * Subclassing keeps the List<SeriesRecording> type argument, which Gson needs despite erasure.
 */
class SeriesRecordingsTypeToken : TypeToken<List<SeriesRecording>>()
