/*
 * Runs one recording or download at a time as a foreground service. A download job is queued by
 * the companion, and a recording job is built from a start alarm's extras. begin publishes the job
 * to the static fields, the listeners and the progress flow. A coroutine on the IO scope then runs
 * the transfer inside finishAfter, which resets that state and stops the service however the run
 * ends. record copies a progressive HTTP body into one file, or hands HLS to recordHls, which
 * remuxes segments into MP4 parts; stopping sets stopRequested and cancels the in-flight call.
 */
package tv.mitalin.iptv.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import app.kotlin.AppHelpers
import tv.mitalin.iptv.util.HlsRecorder
import tv.mitalin.iptv.util.Mp4Recorder

/**
 * Foreground service that records a live stream (started by the recording alarms) or downloads a
 * title (started by [startRecording]) into the app's recordings folder (a recording into the
 * folder picked in Settings -> Other, when one is). One run at a time. A
 * progressive stream (MPEG-TS and the like) is written as it arrives until the scheduled end or
 * the end of the stream; an HLS stream is remuxed segment by segment into MP4 parts. The finished
 * file is listed in [RecordingStore].
 */
class RecordingService : Service() {

    /** What one run records or downloads. */
    internal class Transfer(
        val url: String,
        val urlResolver: (suspend () -> String)?,
        val userAgent: String,
        val headers: Map<String, String>,
        val fileName: String,
        val channelName: String,
        val title: String,
        val startUnix: Long,
        val endUnix: Long,
        val logoUrl: String?,
        val description: String?,
        val playlistId: Long,
        val streamId: Int,
        val recordingId: Long,
        val isDownload: Boolean,
        val contentId: String?,
        val contentType: String?,
        val durationSeconds: Long,
        val scheduled: ScheduledRecording?,
    )

    /**
     * ACTION_START and ACTION_STOP are public so the alarm receiver can match them;
     * ACTION_DOWNLOAD is private and only sent by startRecording, whose job waits in pendingJob
     * rather than in extras.
     */
    companion object {
        const val ACTION_START = "tv.mitalin.iptv.RECORDING_START"
        const val ACTION_STOP = "tv.mitalin.iptv.RECORDING_STOP"
        private const val ACTION_DOWNLOAD = "tv.mitalin.iptv.DOWNLOAD_START"
        private const val CHANNEL_ID = "recordings"
        /**
         * Every run posts under this one id, and only one run is active at a time.
         */
        private const val NOTIFICATION_ID = 4_207
        // Progress is published every 256 KiB written.
        private const val PROGRESS_STEP = 256 * 1024L

        /** True while a recording or download runs. */
        @Volatile
        @JvmStatic
        var active = false
            /**
             * Only begin sets it true and only finishAfter sets it false; the alarm receiver reads
             * it to drop stop alarms when nothing runs.
             */
            private set

        /**
         * Both are read-only aliases of active and read the same volatile field.
         */
        val isActive: Boolean get() = active
        val isRunning: Boolean get() = active

        /**
         * Mirrors the running job's isDownload; finishAfter resets it, so idle and a live
         * recording both read false.
         */
        @Volatile
        @JvmStatic
        var isDownload = false
            private set

        /** The content id of the running download, if any. */
        @Volatile
        @JvmStatic
        var contentId: String? = null
            private set
        /**
         * Alias of contentId; null for recordings started by alarm, since jobFor sets no content
         * id.
         */
        val activeContentId: String? get() = contentId

        /** The id of the running scheduled recording, -1 when none. */
        @Volatile
        @JvmStatic
        var recordingId = -1L
            /**
             * begin stores -1 here for downloads as well, so only a recording has a real id;
             * onStartCommand matches stop alarms against it.
             */
            private set
        val activeRecordingId: Long get() = recordingId

        /**
         * Playlist and stream of the running job; finishAfter resets them to -1 and 0.
         */
        @Volatile
        @JvmStatic
        var playlistId = -1L
            private set

        @Volatile
        @JvmStatic
        var streamId = 0
            private set
        /**
         * Read-only aliases of playlistId and streamId.
         */
        val currentPlaylistId: Long get() = playlistId
        val currentStreamId: Int get() = streamId

        /** Told true when a run starts and false when it ends. */
        @JvmStatic
        val listeners: MutableSet<(Boolean) -> Unit> = CopyOnWriteArraySet()

        /**
         * begin seeds it with zero bytes and no total, updateProgress replaces it as bytes are
         * written, and finishAfter sets it back to null.
         */
        private val progress = MutableStateFlow<TransferProgress?>(null)

        /** Progress of the running recording or download; null when none runs. */
        @JvmStatic
        val recordingSession: StateFlow<TransferProgress?> get() = progress

        /**
         * Hands a download job from startRecording to onStartCommand; the ACTION_DOWNLOAD branch
         * takes it and clears it.
         */
        @Volatile
        private var pendingJob: Transfer? = null

        /**
         * The service instance of the running job, set by begin and cleared by finishAfter, so the
         * static stop can reach finishRun; while null, stop does nothing.
         */
        @Volatile
        private var running: RecordingService? = null

        /**
         * Starts a download (or, when [isDownload] is false, a recording) of [url]; false when a run
         * is already going. [urlResolver], when given, supplies the URL at start.
         */
        @JvmStatic
        fun startRecording(
            context: Context,
            url: String,
            urlResolver: (suspend () -> String)?,
            title: String,
            contentName: String?,
            contentId: String,
            contentType: String,
            posterUrl: String? = null,
            description: String? = null,
            headers: Map<String, String>? = null,
            userAgent: String? = null,
            playlistId: Long = -1L,
            streamId: Int = 0,
            streamDurationSeconds: Long = 0L,
            isDownload: Boolean = true,
        ): Boolean {
            // A queued download not yet taken by onStartCommand also blocks a new one, so at most
            // one job is pending or running.
            if (active || pendingJob != null) return false
            val now = System.currentTimeMillis() / 1000L
            val id = RecordingScheduler.nextRecordingId()
            // With isDownload false, streamDurationSeconds 3600 and now 1000, endUnix is 4600 and
            // the run stops there; a download or a zero duration gets Long.MAX_VALUE and runs to
            // the end of the stream. userAgent falls back to the headers' own User-Agent, then to
            // empty. A URL ending in .mp4 with id 7 gives the name download_1000_7.mp4.
            pendingJob = Transfer(
                url = url,
                urlResolver = urlResolver,
                userAgent = userAgent ?: headers?.get("User-Agent").orEmpty(),
                headers = headers.orEmpty(),
                fileName = "download_${now}_$id.${extensionOf(url)}",
                channelName = contentName.orEmpty(),
                title = title,
                startUnix = now,
                endUnix = if (!isDownload && streamDurationSeconds > 0L) now + streamDurationSeconds else Long.MAX_VALUE,
                logoUrl = posterUrl,
                description = description,
                playlistId = playlistId,
                streamId = streamId,
                recordingId = id,
                isDownload = isDownload,
                contentId = contentId,
                contentType = contentType,
                durationSeconds = streamDurationSeconds,
                scheduled = null,
            )
            // True means only that the start was requested; the run begins when onStartCommand
            // handles ACTION_DOWNLOAD.
            ContextCompat.startForegroundService(context, Intent(context, RecordingService::class.java).setAction(ACTION_DOWNLOAD))
            return true
        }

        /** Stops the running recording or download; what was written so far is kept. */
        @JvmStatic
        fun stop(context: Context) {
            // Only requests the stop; the transfer loop exits, and finishAfter clears the state
            // and stops the service.
            running?.finishRun()
        }

        @JvmStatic
        fun stopDownload(context: Context) = stop(context)

        @JvmStatic
        fun requestStop(context: Context, reason: String) {
            // The reason goes only to the diagnostic log; the stop itself is the same as stop.
            DiagnosticLog.log("recording", "stop requested: $reason")
            stop(context)
        }

        /**
         * Lists the file a run wrote: a completed or partial recording at [fileName] (its path or
         * document Uri) spanning the scheduled times (epoch ms). Returns the stored entry, or null
         * when the file is missing or empty.
         */
        @JvmStatic
        fun completionStartResult(
            service: RecordingService,
            completeFile: Boolean,
            fileName: String,
            scheduledStartMs: Long,
            scheduledEndMs: Long,
        ): Recording? {
            // Its metadata comes from the service's current job, so it returns null once
            // finishAfter has cleared that job.
            val job = service.current ?: return null
            val size = service.sizeOf(fileName)
            // A missing file also gives 0, since File.length and sizeOf's document fallback both
            // yield 0 there.
            if (size == 0L) return null
            // A complete run is capped at the scheduled end: start 0, end 3,600,000 and now
            // 3,603,000 give 3600 s. An incomplete run counts up to now.
            val endMs = if (completeFile) minOf(scheduledEndMs, System.currentTimeMillis()) else System.currentTimeMillis()
            val recording = Recording(
                id = job.recordingId,
                title = job.title,
                channelName = job.channelName,
                filePath = fileName,
                startUnix = scheduledStartMs / 1000L,
                durationSeconds = ((endMs - scheduledStartMs) / 1000L).coerceAtLeast(0L),
                fileSizeBytes = size,
                logoUrl = job.logoUrl,
                description = job.description,
                playlistId = job.playlistId,
                streamId = job.streamId,
                programmeStartUnix = job.scheduled?.programmeStartUnix ?: 0L,
                seriesId = job.scheduled?.seriesId ?: 0L,
                sourceType = if (job.isDownload) job.contentType else "live",
                contentId = job.contentId,
            )
            // Saved with commit = true under the job's recordingId.
            RecordingStore(service).saveRecording(recording, commit = true)
            return recording
        }

        /**
         * Lists one MP4 part of an HLS recording as soon as it is opened, so a part survives an
         * interrupted run; its size and duration are filled in when the run ends.
         */
        @JvmStatic
        internal fun savePartialRecording(
            source: ScheduledRecording?,
            store: RecordingStore,
            channelName: String,
            programTitle: String,
            sizeRef: Ref.LongRef,
            maxSizeBytes: Long,
            outputDir: String?,
            outputPrefix: String?,
            sourceId: String?,
            service: RecordingService,
            output: OutputTarget,
            segmentId: Long,
        ) {
            // With no current job, playlist, stream and logo fall back to -1, 0 and null and the
            // source type to live. The part starts at the moment it is listed, keeps duration 0,
            // and has its size capped at maxSizeBytes until recordHls's finally rewrites the entry
            // found by part id.
            val job = service.current
            store.saveRecording(
                Recording(
                    id = segmentId,
                    title = programTitle,
                    channelName = channelName,
                    filePath = output.path,
                    startUnix = System.currentTimeMillis() / 1000L,
                    durationSeconds = 0L,
                    fileSizeBytes = sizeRef.element.coerceAtMost(maxSizeBytes),
                    logoUrl = job?.logoUrl,
                    description = job?.description,
                    playlistId = job?.playlistId ?: -1L,
                    streamId = job?.streamId ?: 0,
                    programmeStartUnix = source?.programmeStartUnix ?: 0L,
                    seriesId = source?.seriesId ?: 0L,
                    sourceType = if (job?.isDownload == true) job.contentType else "live",
                    contentId = sourceId,
                ),
                commit = true
            )
        }

        /**
         * Publishes the bytes written so far, every [PROGRESS_STEP] bytes, while [emitProgress].
         * [totalBytes] is the expected size of a download, null when unknown.
         */
        @JvmStatic
        fun updateProgress(
            lastReportedBytes: Ref.LongRef,
            bytesWritten: Ref.LongRef,
            service: RecordingService,
            emitProgress: Boolean,
            totalBytes: Long?,
        ) {
            // With PROGRESS_STEP 262,144 and a last report at 0, writing 300,000 bytes publishes
            // and moves the marker to 300,000; the next report needs at least 562,144 bytes.
            if (!emitProgress || bytesWritten.element - lastReportedBytes.element < PROGRESS_STEP) return
            lastReportedBytes.element = bytesWritten.element
            // Once finishAfter has cleared current, only the marker moves and nothing is
            // published.
            val job = service.current ?: return
            // An unknown total falls back to expectedBytes, which record takes from
            // Content-Length.
            progress.value = TransferProgress(
                job.title, job.contentId, job.playlistId, job.isDownload, bytesWritten.element,
                totalBytes ?: service.expectedBytes
            )
        }

        // The file extension of a download, from its URL path; "ts" when it has none.
        private fun extensionOf(url: String): String =
            url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "")
                .lowercase().takeIf { it.length in 2..4 && it.all(Char::isLetterOrDigit) } ?: "ts"
    }

    /**
     * The SupervisorJob keeps a failed run from cancelling the scope, which onDestroy cancels
     * instead. IO suits the blocking execute and stream reads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var runJob: kotlinx.coroutines.Job? = null
    /**
     * Volatile so finishRun on another thread can cancel the call, which makes the blocking read
     * throw and ends the loop.
     */
    @Volatile private var currentCall: Call? = null
    /**
     * begin resets it for each run; the start wait, the read loop and the HLS loop all check it.
     */
    @Volatile private var stopRequested = false
    /**
     * The running job; the companion's listing and progress helpers read it, and finishAfter
     * clears it.
     */
    @Volatile internal var current: Transfer? = null
    /**
     * Content-Length of a download body; null for recordings and for unknown lengths.
     */
    @Volatile internal var expectedBytes: Long? = null

    /**
     * Built on first use and shared by progressive reads and HlsRecorder; a stream silent for 60 s
     * throws an IOException and ends the run as incomplete.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Exposes the shared client built above.
     */
    fun httpClient(): OkHttpClient = client

    /**
     * Only started through intents, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Each branch returns START_NOT_STICKY, so a killed service is not restarted with a null
     * intent; an unknown or null action does nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                // An alarm without an id stops whatever runs. One with an id stops only the
                // matching recording, so an old alarm cannot cut a later recording short.
                val id = intent.getLongExtra("extra_recording_id", -1L)
                // A stop alarm only ends the recording it belongs to.
                if (id == -1L || id == recordingId) finishRun()
                // A stop that matched a run leaves active true until its loop exits, so shutdown
                // is left to finishAfter; with nothing running, the service stops here.
                if (!active) stopSelf()
            }
            ACTION_START -> {
                // A start alarm that arrives during another run is dropped, not queued.
                if (active) return START_NOT_STICKY
                val scheduled = scheduledFrom(intent)
                // A scheduled recording without a stream URL is skipped.
                val url = scheduled.streamUrl ?: return START_NOT_STICKY
                // begin runs before the coroutine is launched, so active is already true when
                // onStartCommand returns.
                begin(jobFor(scheduled, intent))
                runJob = scope.launch { finishAfter { recordingCoroutine(scheduled, Request.Builder().url(url).build()) } }
            }
            ACTION_DOWNLOAD -> {
                // pendingJob is cleared before the active check, so a queued download that meets a
                // running one is discarded and startRecording can queue again.
                val job = pendingJob ?: return START_NOT_STICKY
                pendingJob = null
                if (active) return START_NOT_STICKY
                begin(job)
                runJob = scope.launch { finishAfter { record(job) } }
            }
        }
        return START_NOT_STICKY
    }

    /**
     * finishRun stops the loop and the HTTP call; cancelling the scope then also ends the run
     * coroutine, whose finishAfter finally runs.
     */
    override fun onDestroy() {
        finishRun()
        scope.coroutineContext[kotlinx.coroutines.Job]?.cancel()
        super.onDestroy()
    }

    /** The folder recordings and downloads are written to. */
    fun recordingsDir(): File = File(getExternalFilesDir(null) ?: filesDir, "recordings").apply { mkdirs() }

    /** Opens a new file for a recording in the folder picked in Settings, else in the recordings folder. */
    internal fun openRecordingOutput(name: String, mimeType: String): OutputTarget {
        // A blank preference means no folder was picked. Only recordings use the picked folder;
        // downloads, and any failure to create or open the document, go to the app's recordings
        // folder.
        val tree = RecordingStore(this).prefs.getString("recording_folder_tree_uri", "").orEmpty()
        if (tree.isNotBlank() && current?.isDownload == false) {
            DocumentFile.fromTreeUri(this, Uri.parse(tree))?.createFile(mimeType, name)?.uri?.let { document ->
                contentResolver.openOutputStream(document)?.let { return OutputTarget(it, document.toString()) }
            }
        }
        // The fallback writes into the app's recordings folder under the same name.
        val file = File(recordingsDir(), name)
        return OutputTarget(FileOutputStream(file), file.absolutePath)
    }

    /** The size of a written file: its path or its document Uri. */
    internal fun sizeOf(path: String): Long =
        if (!path.startsWith("content://")) File(path).length()
        else runCatching { contentResolver.openFileDescriptor(Uri.parse(path), "r")?.use { it.statSize } }.getOrNull() ?: 0L

    /** Records the stream of a scheduled recording; true when it ran to its end. */
    internal suspend fun recordScheduled(recording: ScheduledRecording, url: String): Boolean {
        // Reuses the running job's metadata with the given URL and recording and isDownload false;
        // false when no job runs.
        val job = current ?: return false
        return record(Transfer(
            url, null, job.userAgent, job.headers, job.fileName, job.channelName, job.title,
            job.startUnix, job.endUnix, job.logoUrl, job.description, job.playlistId, job.streamId,
            job.recordingId, false, job.contentId, job.contentType, job.durationSeconds, recording
        ))
    }

    private fun scheduledFrom(intent: Intent): ScheduledRecording {
        // A missing start extra means now, and a missing end means the start itself, which jobFor
        // turns into an open-ended run.
        val start = intent.getLongExtra("extra_recording_start_unix", System.currentTimeMillis() / 1000L)
        val end = intent.getLongExtra("extra_recording_end_unix", start)
        // Without an id extra a fresh id is taken, which matches no stored schedule.
        val id = intent.getLongExtra("extra_recording_id", RecordingScheduler.nextRecordingId())
        val playlist = intent.getLongExtra("extra_recording_playlist_id", -1L)
        val stream = intent.getIntExtra("extra_recording_stream_id", 0)
        // A stored schedule with the same id wins over the extras, so its saved fields apply.
        return RecordingStore(this).loadScheduled().firstOrNull { it.id == id }
            ?: ScheduledRecording(
                id, intent.getStringExtra("extra_recording_channel").orEmpty(),
                intent.getStringExtra("extra_recording_title").orEmpty(), start, end, playlist, stream,
                0L, 0L, intent.getStringExtra("extra_recording_url"),
                intent.getStringExtra("extra_recording_user_agent"), end
            )
    }

    private fun jobFor(scheduled: ScheduledRecording, intent: Intent): Transfer {
        // The intent's user agent overrides the one stored in the schedule.
        val userAgent = intent.getStringExtra("extra_recording_user_agent") ?: scheduled.userAgent.orEmpty()
        return Transfer(
            url = scheduled.streamUrl.orEmpty(),
            urlResolver = null,
            userAgent = userAgent,
            headers = emptyMap(),
            fileName = intent.getStringExtra("extra_recording_file")
                ?: "recording_${scheduled.startUnix}_${scheduled.id}.ts",
            channelName = scheduled.channelName,
            title = scheduled.title,
            startUnix = scheduled.startUnix,
            // A live recording started from a menu ends where it starts: it runs until stopped.
            endUnix = if (scheduled.stopUnix > scheduled.startUnix) scheduled.stopUnix else Long.MAX_VALUE,
            logoUrl = intent.getStringExtra("extra_recording_logo"),
            description = intent.getStringExtra("extra_recording_description"),
            playlistId = scheduled.playlistId,
            streamId = scheduled.streamId,
            recordingId = scheduled.id,
            isDownload = false,
            contentId = null,
            contentType = "live",
            durationSeconds = scheduled.stopUnix - scheduled.startUnix,
            scheduled = scheduled,
        )
    }

    /**
     * All state is set before startForegroundCompat and the listeners, so a listener told true
     * already sees active, the ids and the seeded progress.
     */
    private fun begin(job: Transfer) {
        current = job
        stopRequested = false
        expectedBytes = null
        active = true
        isDownload = job.isDownload
        contentId = job.contentId
        recordingId = if (job.isDownload) -1L else job.recordingId
        playlistId = job.playlistId
        streamId = job.streamId
        running = this
        progress.value = TransferProgress(job.title, job.contentId, job.playlistId, job.isDownload, 0L, null)
        startForegroundCompat(job)
        listeners.forEach { it(true) }
    }

    // Runs the body, then lists nothing more, clears the state and stops the service.
    private suspend fun finishAfter(body: suspend () -> Any?) {
        // Failures thrown out of the body are logged here, and the finally runs whether the run
        // completed, failed or was stopped.
        try {
            body()
        } catch (e: Exception) {
            DiagnosticLog.logError("recording", "recording failed", e)
        } finally {
            // A scheduled run removes its schedule in every case, so it is not started again.
            val job = current
            if (job?.scheduled != null) RecordingStore(this).removeScheduled(job.scheduled.id)
            // Listeners hear false only after every field has been reset.
            current = null
            running = null
            active = false
            isDownload = false
            contentId = null
            recordingId = -1L
            playlistId = -1L
            streamId = 0
            progress.value = null
            listeners.forEach { it(false) }
            // Removes the notification and stops the service; the scope remains until onDestroy
            // cancels it.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /** Ends the running transfer: the current read stops and what was written is kept. */
    internal fun finishRun() {
        // The flag is set before the cancel, so when the cancelled read throws, record's catch
        // sees the stop and logs nothing.
        stopRequested = true
        currentCall?.cancel()
    }

    // Records or downloads one job; true when it ran to its scheduled end or the stream's end.
    private suspend fun record(job: Transfer): Boolean {
        // A given resolver wins over the stored URL; if it throws, finishAfter logs the error and
        // nothing is listed.
        var url = job.urlResolver?.invoke() ?: job.url
        // Only recordings with a playlist id above 0 take this path; if the lookup fails, the URL
        // stays as it was.
        if (!job.isDownload && job.playlistId > 0L) {
            // Portal channels get a fresh link when the recording starts.
            url = runCatching { RecordingUrlResolver(this, Ref.ObjectRef(), url, job.scheduled).uriFromBundle() }.getOrDefault(url)
        }
        val startMs = job.startUnix * 1000L
        // A start of 1000 s becomes 1,000,000 ms. Long.MAX_VALUE stays as it is, because
        // multiplying it by 1000 would overflow.
        val endMs = if (job.endUnix == Long.MAX_VALUE) Long.MAX_VALUE else job.endUnix * 1000L
        // Scheduled recordings wait for their start.
        while (System.currentTimeMillis() < startMs && !stopRequested) delay(500L)
        // A stop during the wait lists no file.
        if (stopRequested) return false
        // A URL ending in .m3u8 goes straight to the remuxer without this request.
        if (isHlsUrl(url)) return recordHls(job, url, endMs)
        val request = Request.Builder().url(url).apply {
            // OkHttp's header replaces earlier values, so a non-blank userAgent set after this
            // overrides a User-Agent from the map.
            job.headers.forEach { (name, value) -> header(name, value) }
            if (job.userAgent.isNotBlank()) header("User-Agent", job.userAgent)
        }.build()
        val call = client.newCall(request)
        currentCall = call
        var complete = false
        // Set before the request, so a failed request still has a path to list; it becomes the
        // real output path once one is opened.
        var path = File(recordingsDir(), job.fileName).absolutePath
        try {
            call.execute().use { response ->
                if (!response.isSuccessful) throw IOException("Stream returned HTTP ${response.code}")
                val body = response.body ?: throw IOException("Empty stream")
                val contentType = body.contentType()?.toString().orEmpty().lowercase()
                // An mpegurl content type also reroutes to HLS. The return skips the listing
                // below, since recordHls lists its own parts.
                if ("mpegurl" in contentType) return recordHls(job, url, endMs)
                // Set only for downloads; a length of -1 (unknown) becomes null.
                expectedBytes = body.contentLength().takeIf { job.isDownload && it > 0L }
                val written = Ref.LongRef()
                val reported = Ref.LongRef()
                // Opened with the MPEG-TS mime type whatever the file's extension.
                val output = openRecordingOutput(job.fileName, "video/mp2t")
                path = output.path
                body.byteStream().use { input ->
                    RecordingOutputStream(output.stream, written, reported, this, true).use { out ->
                        val buffer = ByteArray(64 * 1024)
                        while (!stopRequested) {
                            // The end time is checked before each read, so a run can overshoot its
                            // end by one blocking read.
                            if (System.currentTimeMillis() >= endMs) {
                                complete = true
                                break
                            }
                            // -1 means the server closed the stream, which counts as complete.
                            val n = input.read(buffer)
                            if (n < 0) {
                                complete = true
                                break
                            }
                            out.write(buffer, 0, n)
                        }
                    }
                }
            }
        } catch (e: IOException) {
            // A stop cancels the call; what was written is still listed below.
            if (!stopRequested) DiagnosticLog.logError("recording", "stream read failed", e)
        } finally {
            // Cleared on every path, so a later finishRun cannot cancel a call that has already
            // finished.
            currentCall = null
        }
        // Runs whether the transfer completed, was stopped or failed; an open-ended run passes the
        // current time as its end.
        RecordingInvoker(this, complete, path, startMs, if (endMs == Long.MAX_VALUE) System.currentTimeMillis() else endMs, 0)()
        return complete
    }

    // Remuxes an HLS stream into MP4 parts ("<name>.mp4", "<name>_part2.mp4"...) until the end.
    private suspend fun recordHls(job: Transfer, url: String, endMs: Long): Boolean {
        // recording_1000_7.ts gives the base name recording_1000_7.
        val baseName = job.fileName.substringBeforeLast('.')
        // Filled by the rotation as parts open, keyed by part number; the muxer's duration
        // callback writes into it, and the finally reads it.
        val segments = LinkedHashMap<Int, RemuxPart>()
        val store = RecordingStore(this)
        val written = Ref.LongRef()
        val reported = Ref.LongRef()
        val rotation = SegmentRotationLambda(
            this, baseName, job.scheduled, System.nanoTime(), segments, store, job.channelName, job.title,
            written, Long.MAX_VALUE, recordingsDir().absolutePath, baseName, job.contentId, written, reported, true
        )
        // The playlist is fetched before the try, so a failure here reaches finishAfter with no
        // parts opened.
        val recorder = HlsRecorder(client, AppHelpers.fetchPlaylist(client, url, job.userAgent), job.userAgent, false, null)
        // The muxer gets each part's stream from the first callback and reports the part's
        // duration in microseconds through the second; a part missing from segments is ignored.
        val muxer = Mp4Recorder(
            { part -> rotation(part) as OutputStream },
            { part, durationUs -> segments[part]?.durationUs = durationUs },
            cacheDir
        )
        var complete = false
        try {
            // Also stops once the scope is cancelled by onDestroy.
            while (!stopRequested && scope.isActive) {
                if (System.currentTimeMillis() >= endMs) {
                    complete = true
                    break
                }
                val batch = recorder.readNextSegment()
                // A null batch means no new segment yet: a finished playlist ends as complete, and
                // otherwise the loop polls again after 500 ms.
                if (batch == null) {
                    if (recorder.finished) {
                        complete = true
                        break
                    }
                    delay(500L)
                    continue
                }
                @Suppress("UNCHECKED_CAST")
                muxer.startSegment(batch.samples.formats as LinkedHashMap<Int, androidx.media3.common.Format>, batch.startUs)
                @Suppress("UNCHECKED_CAST")
                muxer.writeSamples(batch.startUs, batch.startUs + batch.durationUs, batch.samples.samples as ArrayList<tv.mitalin.iptv.util.RecordingSample>)
            }
        } finally {
            // Runs even after an exception, so the open part is closed before its entry is
            // rewritten.
            muxer.finishSegment()
            // Each part gets its final size and duration.
            for (part in segments.values) {
                // A part whose entry is no longer stored is skipped. Durations are truncated, e.g.
                // 95,400,000 µs gives 95 s.
                val stored = store.loadRecordings().firstOrNull { it.id == part.id } ?: continue
                store.saveRecording(
                    stored.copy(
                        fileSizeBytes = sizeOf(part.output.path),
                        durationSeconds = part.durationUs / 1_000_000L
                    ),
                    commit = true
                )
            }
        }
        return complete
    }

    /**
     * The query is dropped and case is ignored, so a URL ending live.M3U8?x=1 counts as HLS.
     */
    private fun isHlsUrl(url: String): Boolean =
        url.substringBefore('?').lowercase().endsWith(".m3u8")

    private fun startForegroundCompat(job: Transfer) {
        val manager = getSystemService(NotificationManager::class.java)
        // Notification channels exist only on Android O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Recordings and downloads", NotificationManager.IMPORTANCE_LOW)
            )
        }
        // The notification is ongoing; its text is the title alone, or title and channel when a
        // channel name is set.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(if (job.isDownload) android.R.drawable.stat_sys_download else android.R.drawable.presence_video_online)
            .setContentTitle(if (job.isDownload) "Downloading" else "Recording")
            .setContentText(if (job.channelName.isBlank()) job.title else "${job.title} · ${job.channelName}")
            .setOngoing(true)
            .build()
        // The data-sync service type is passed on Q and later; older versions take 0.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        )
    }
}
