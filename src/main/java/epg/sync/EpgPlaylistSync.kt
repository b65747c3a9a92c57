package epg.sync

import android.content.Context
import android.os.SystemClock
import app.epg.EpgStage
import java.io.BufferedInputStream
import java.io.File
import java.io.FilterInputStream
import java.util.zip.GZIPInputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import tv.mitalin.iptv.data.EpgSettingsStore
import tv.mitalin.iptv.data.GuideCache
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.SyncedEpgFeed
import tv.mitalin.iptv.data.SyncedEpgPlan
import tv.mitalin.iptv.data.SyncedEpgState
import tv.mitalin.iptv.data.SyncedEpgStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgProgrammeEntity
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.describeGuideError
import tv.mitalin.iptv.data.worker.EpgSyncWorker

// Channels reconciled per database transaction, so the lock is released between groups.
private const val CHANNELS_PER_TRANSACTION = 200

/**
 * Imports the XMLTV guides of one playlist. The sources are the feeds of the playlist's synced
 * plan when it has one (programmes are then stored under the plan's channel keys), else the
 * playlist's guide URL (or its Xtream panel's xmltv.php, one alternative per host) and its extra
 * guide URLs (programmes stored under the guide's own channel ids). A source named in the
 * worker's input ("source_id") limits the run to that source. Returns true when the guide changed.
 */
class EpgPlaylistSync(private val worker: EpgSyncWorker, private val playlistId: Long) : suspend (CoroutineScope) -> Boolean {

  override suspend fun invoke(scope: CoroutineScope): Boolean {
    val context = worker.applicationContext
    val db = AppDatabase.getInstance(context)
    val playlist = db.playlistDao().getById(playlistId)
      ?: worker.legacyPlaylists().firstOrNull { it.id == playlistId }
      ?: return false
    val settings = EpgSettingsStore(context)
    val userAgent = PlaylistSettingsStore(context).getSettings(playlist.id).userAgent
    val plan = SyncedEpgStore.get(context).getPlan(playlist.id)?.takeIf { it.feeds.isNotEmpty() }
    val onlySource = worker.inputData.getString("source_id")
    val feeds = (if (plan != null) {
      plan.feeds.map { it to listOf(it.url) }
    } else {
      worker.collectEpgUrls(playlist, userAgent).map { urls ->
        SyncedEpgFeed(SyncedEpgPlan.hashShort(urls.first()), PlaylistEntity.hostLabel(urls.first()), urls.first()) to urls
      }
    }).filter { (feed, _) -> onlySource == null || feed.id == onlySource }

    val prefs = context.getSharedPreferences("epg_settings_prefs", Context.MODE_PRIVATE)
    val pastDays = prefs.getInt("past_days_to_keep", 7).coerceIn(1, 14)
    val storeDescriptions = prefs.getBoolean("store_descriptions", true)
    val cutoffUnix = System.currentTimeMillis() / 1000L - pastDays * 86_400L
    val state = plan?.let { SyncedEpgState(playlist.id, it, cutoffUnix, emptySet(), "", emptySet()) }
    val cache = worker.syncState ?: GuideCache(File(context.cacheDir, "epg_feeds"))
    val manual = worker.inputData.getBoolean("manual", false)

    var changed = false
    for ((feed, urls) in feeds) {
      settings.markSourceAttempt(feed.id)
      var lastError: Exception? = null
      for (url in urls) {
        try {
          val changes = importFeed(scope, context, db, cache, feed.copy(url = url), userAgent, state, cutoffUnix, storeDescriptions, manual, settings)
          if (changes > 0) changed = true
          if (plan != null) settings.saveSourceCompletion(playlist.id, feed.id, plan.contentRevision())
          // The time of the playlist's last good import, read by the EPG settings page.
          PlaylistSettingsStore(context).updateSettings(playlist.id) { it.copy(lastEpgSyncUnix = System.currentTimeMillis() / 1000L) }
          lastError = null
          break
        } catch (e: java.util.concurrent.CancellationException) {
          throw e
        } catch (e: Exception) {
          // The next host of the same source is tried.
          lastError = e
        }
      }
      if (lastError != null) {
        settings.setSourceStatus(feed.id, "Failed: ${describeGuideError(lastError)}")
        if (feeds.size == 1) throw lastError
      }
    }
    return changed
  }

  // Downloads one guide, stages its programmes on disk, then reconciles them into the database
  // channel by channel. Returns the number of rows inserted, updated or deleted.
  private suspend fun importFeed(
    scope: CoroutineScope,
    context: Context,
    db: AppDatabase,
    cache: GuideCache,
    feed: SyncedEpgFeed,
    userAgent: String,
    state: SyncedEpgState?,
    cutoffUnix: Long,
    storeDescriptions: Boolean,
    manual: Boolean,
    settings: EpgSettingsStore,
  ): Int {
    val job = scope.coroutineContext.job
    val runId = worker.runId
    val deadline = worker.deadline
    val lastCheck = Ref.LongRef()
    val lastLog = Ref.LongRef()
    val lastMessage = Ref.ObjectRef<Any?>()
    val progressRef = Ref.LongRef().also { it.element = SystemClock.elapsedRealtime() }

    val downloadLog = SyncProgressLogger(feed.name, deadline, settings, lastMessage, lastLog, runId, 2)
    val file = cache.fetch(
      feed.url,
      userAgent,
      { EpgSyncChecks.runSourceCheck(job, worker, deadline, settings, runId, lastCheck) },
      { bytes -> downloadLog(bytes) },
    )

    val channelOwners = LinkedHashMap<String, String>()
    val icons = LinkedHashMap<String, String>()
    val count = Ref.IntRef()
    val changes = Ref.IntRef()
    val latestProgramme = Ref.ObjectRef<EpgProgrammeEntity?>()
    EpgStage(context.cacheDir).use { stage ->
      val expanded = Ref.LongRef()
      BufferedInputStream(file.file.inputStream()).use { raw ->
        // Gzip is recognised by its magic bytes, whatever the URL or the server says.
        raw.mark(2)
        val gzip = raw.read() == 0x1f && raw.read() == 0x8b
        raw.reset()
        val source: FilterInputStream = if (gzip) GZIPInputStream(raw, 64 * 1024) else raw
        val input = ExpandLimitInputStream(source, job, worker, deadline, settings, runId, lastCheck, expanded)
        val counter = ProgrammeCountCallback(count, feed.name, deadline, settings, lastMessage, lastLog, runId)
        XmltvParser.parse(
          input,
          storeDescriptions,
          DialogActionLambda(feed.url, 0, icons),
          ProgrammeBatchHandler(manual, state, feed, channelOwners, cutoffUnix, stage, scope, worker, runId, settings, deadline, progressRef),
          { total -> counter(total) },
        )
      }
      val channels = stage.distinctChannels().toList()
      // Without a plan the staged keys are the guide's own channel ids.
      val owners: Map<String, String> = if (state != null) channelOwners else channels.associateWith { it }
      for (group in channels.chunked(CHANNELS_PER_TRANSACTION)) {
        LockUtil.withLock {
          runEpgSyncTransaction(
            db, group, stage, true, feed.id, null, changes, runId, settings, deadline, progressRef,
            scope, worker, feed, owners, icons, latestProgramme
          )
        }
      }
      settings.saveSourceMatches(channels.size, feed.id)
      settings.setSourceStatus(feed.id, "Updated: ${count.element} programmes, ${channels.size} channels")
    }
    file.commit()
    return changes.element
  }
}
