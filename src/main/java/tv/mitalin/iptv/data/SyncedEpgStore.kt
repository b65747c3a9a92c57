/*
 * Stores one encrypted SyncedEpgPlan per account as a file under synced_epg_plans. getPlan first
 * looks for a legacy preference copy keyed by the account id, and moves an encrypted one into a
 * file. Plans are cached in an access-ordered map under this object's monitor, and least recently
 * used plans are evicted once the channels across all cached plans exceed 200000. savePlan writes
 * the file, drops the preference copy, records a rev_ entry and refreshes the cache. The
 * preference listener clears the whole cache on changes made while the writing flag is not set.
 */
package tv.mitalin.iptv.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.File

class SyncedEpgStore(private val context: Context) {
    private val prefs = context.getSharedPreferences("synced_epg", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val plansDir = File(context.filesDir, "synced_epg_plans")
    /**
     * Access order (the true argument) means each read moves a plan to the tail, so the eldest
     * entry is the least recently used. After each put, that eldest entry is removed when the map
     * holds more than one plan and their channels total over 200000. Null plans are stored as
     * well, and they count as zero channels.
     */
    private val plans = object : LinkedHashMap<Long, SyncedEpgPlan?>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, SyncedEpgPlan?>): Boolean {
            if (size <= 1) {
                return false
            }
            var channels = 0
            for (plan in values) {
                channels += plan?.channels?.size ?: 0
            }
            return channels > 200000
        }
    }

    @Volatile
    private var writing = false

    // Drop cached plans when the preferences are changed from elsewhere.
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        if (!writing) {
            // Inside the lambda, this is the store itself, so the clear takes the same lock as the
            // synchronized methods.
            synchronized(this) {
                plans.clear()
            }
        }
    }

    init {
        prefs.registerOnSharedPreferenceChangeListener(prefsListener)
    }

    @Synchronized
    fun getPlan(accountId: Long): SyncedEpgPlan? {
        // containsKey also treats a cached null as a hit, so an account with no plan is not read
        // again until the cache is cleared.
        if (plans.containsKey(accountId)) {
            return plans[accountId]
        }
        val raw = prefs.getString(accountId.toString(), null)
        if (raw != null) {
            // A failed decrypt or parse yields null, and that null is cached like a missing plan.
            val plan = runCatching {
                gson.fromJson(SecureStringStore.decrypt(context, raw), SyncedEpgPlan::class.java)
            }.getOrNull()
            // Move an encrypted plan from the preferences into its file.
            if (plan != null && raw.startsWith("enc:")) {
                // Any failure here is swallowed, so the preference copy stays and the migration is
                // tried again on a later uncached read.
                runCatching {
                    writePlanFile(raw, accountId)
                    writing = true
                    try {
                        prefs.edit().remove(accountId.toString()).putString("rev_$accountId", plan.contentRevision()).apply()
                    } finally {
                        writing = false
                    }
                }
            }
            putPlanInCache(accountId, plan)
            return plan
        }
        // Files come in two forms: streamed encryption with a header, as savePlan writes, or the
        // raw preference text, as writePlanFile writes.
        val file = planFile(accountId)
        var plan: SyncedEpgPlan? = null
        if (file.exists()) {
            if (SecureStringStore.hasEncryptedHeader(file)) {
                plan = runCatching {
                    SecureStringStore.readEncryptedStream(context, file) { decrypted ->
                        gson.fromJson(decrypted.bufferedReader(Charsets.UTF_8), SyncedEpgPlan::class.java)
                    } as SyncedEpgPlan?
                }.getOrNull()
            } else {
                val text = runCatching { file.readText(Charsets.UTF_8) }.getOrNull()
                if (text != null) {
                    plan = runCatching {
                        gson.fromJson(SecureStringStore.decrypt(context, text), SyncedEpgPlan::class.java)
                    }.getOrNull()
                }
            }
        }
        putPlanInCache(accountId, plan)
        return plan
    }

    private fun planFile(accountId: Long): File {
        return File(plansDir, "plan_$accountId.enc")
    }

    // Caches the plan and evicts other plans while the cache holds too many channels.
    private fun putPlanInCache(accountId: Long, plan: SyncedEpgPlan?) {
        plans[accountId] = plan
        if (plans.size <= 1) {
            return
        }
        var total = 0
        for (p in plans.values) {
            total += p?.channels?.size ?: 0
        }
        if (total <= 200000) {
            return
        }
        // This walks from the least recently used plan and skips the account just stored. For
        // example, with A at 150000 channels and B at 80000 just put, A is dropped and the total
        // falls to 80000.
        val iter = plans.entries.iterator()
        while (iter.hasNext() && plans.size > 1 && total > 200000) {
            val candidate = iter.next()
            val candidateId = candidate.key
            if (candidateId != accountId) {
                val candidatePlan = candidate.value
                total -= candidatePlan?.channels?.size ?: 0
                iter.remove()
            }
        }
    }

    fun resolveKey(accountId: Long, channelId: Int, streamName: String): String {
        // Without a plan, the stream name itself serves as the key.
        val plan = getPlan(accountId) ?: return streamName
        return plan.key(accountId, channelId, streamName)
    }

    @Synchronized
    fun savePlan(accountId: Long, value: SyncedEpgPlan): Boolean {
        // getPlan re-enters the same monitor, which is allowed because the lock is reentrant.
        val existing = getPlan(accountId)
        // Keep the existing revision while the feeds stay the same.
        val stableRevision = if (existing != null && !existing.revision.isBlank() &&
            (feedsEqual(existing.feeds, value.feeds) || value.feeds.isEmpty())
        ) {
            existing.revision
        } else {
            // A new revision is a short hash of one "url|offset" line per feed, in list order.
            val feedSignature = value.feeds.joinToString("\n") { f -> "${f.url}|${f.offset}" }
            SyncedEpgPlan.hashShort(feedSignature)
        }
        val toSave = value.copy(revision = stableRevision)
        // Plan equality here is structural, so saving an identical plan returns false without
        // writing anything.
        if (existing == toSave) {
            return false
        }
        // The file is written before the preference copy is removed. If this write throws, the
        // preferences stay untouched.
        SecureStringStore.writeEncryptedStream(context, planFile(accountId)) { out ->
            val writer = out.writer(Charsets.UTF_8)
            gson.toJson(toSave, writer)
            writer.flush()
        }
        writing = true
        try {
            // Removing the preference copy makes getPlan read the file from now on.
            prefs.edit().remove(accountId.toString()).putString("rev_$accountId", toSave.contentRevision()).apply()
        } finally {
            writing = false
        }
        putPlanInCache(accountId, toSave)
        // True only when the revision changed. A content change with the same feeds is saved but
        // reports false.
        return existing?.revision != toSave.revision
    }

    private fun writePlanFile(raw: String, accountId: Long) {
        val dir = plansDir
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val target = planFile(accountId)
        // The text goes to a temp file first and is then renamed. If the rename fails, the target
        // is written directly.
        val tmp = File(dir, "plan_$accountId.enc.tmp")
        tmp.writeText(raw, Charsets.UTF_8)
        if (!tmp.renameTo(target)) {
            target.writeText(raw, Charsets.UTF_8)
            runCatching { tmp.delete() }
        }
    }

    /**
     * The comparison depends on order and trims URLs, so feeds that differ only in surrounding
     * whitespace count as equal.
     */
    private fun feedsEqual(a: List<SyncedEpgFeed>, b: List<SyncedEpgFeed>): Boolean {
        if (a.size != b.size) {
            return false
        }
        for (i in a.indices) {
            if (a[i].url.trim() != b[i].url.trim() || a[i].offset != b[i].offset) {
                return false
            }
        }
        return true
    }

    companion object {
        @Volatile
        private var instance: SyncedEpgStore? = null

        fun getInstance(context: Context): SyncedEpgStore =
            instance ?: synchronized(this) {
                // Holding the application context keeps the singleton from pinning an activity.
                instance ?: SyncedEpgStore(context.applicationContext).also { instance = it }
            }

        fun get(context: Context): SyncedEpgStore = getInstance(context)

        @JvmStatic
        fun nextStringOrNull(reader: JsonReader): String? {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                return null
            }
            return reader.nextString()
        }
    }
}
