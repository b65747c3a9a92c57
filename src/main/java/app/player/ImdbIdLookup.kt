package app.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.util.ContentAdvisoryDefaults
import tv.mitalin.iptv.util.ParentsGuideLoader

class ImdbIdLookup(private val contentId: String) {
    suspend fun lookup(): Any? {
        // Trimmed so surrounding whitespace cannot defeat the prefix check or cache key, e.g. "
        // tt123 " becomes "tt123".
        val id = contentId.trim()
        // Only "tt" ids are looked up; cached results are returned directly
        if (!id.startsWith("tt")) return emptyList<Any>()
        // A cached value that is not a List makes the cast throw. A missing entry falls through to
        // loading on IO.
        return ContentAdvisoryDefaults.cache[id] as List<*>?
            ?: withContext(Dispatchers.IO) { ParentsGuideLoader(id, null).invoke(this) }
    }
}
