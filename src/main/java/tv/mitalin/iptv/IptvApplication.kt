package tv.mitalin.iptv

import app.dispatch2.ApplicationFlagLambda
import app.dispatch2.ApplicationStartup
import app.dispatch2.CachedLogoInterceptor
import app.dispatch2.ContentSection
import app.dispatch2.HttpClientFactory
import app.dispatch2.MemoryCacheFactory
import app.dispatch2.PlaybackLifecycleTracker
import app.remote.PairingController
import app.remote.TvModeLifecycleCallbacks
import app.remoteconfig.RemoteConfig
import app.remoteconfig.refreshLoop

import epg.sync.EpgTaskLambda

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import android.os.Handler
import android.os.Looper

import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache

import androidx.core.content.ContextCompat

import java.lang.ref.WeakReference

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

import tv.mitalin.iptv.addon.AddonAppearance
import tv.mitalin.iptv.data.ApiClient
import tv.mitalin.iptv.data.BootReceiver
import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.DiagnosticLog
import tv.mitalin.iptv.data.FrameMetricsTracker
import tv.mitalin.iptv.data.MemoryPressureLogger
import tv.mitalin.iptv.data.StartupTask
import tv.mitalin.iptv.data.TaskRunnable
import tv.mitalin.iptv.util.AppUpdateManager
import tv.mitalin.iptv.util.CrashReportingHandler

// Application class: process-wide setup and the shared Coil image loaders.
class IptvApplication : Application(), ImageLoaderFactory {
    // One OkHttp client shared by both image loaders.
    val httpClient: OkHttpClient by lazy(HttpClientFactory)

    val imageLoader: Lazy<ImageLoader> = lazy(ApplicationFlagLambda(this, 1))

    // Separate loader for guide logos so EPG browsing does not evict other images.
    val logoImageLoader: Lazy<ImageLoader> = lazy(ApplicationFlagLambda(this, 0))

    /**
     * Coil's singleton and the lazy property are the same instance, built on the first request.
     */
    override fun newImageLoader(): ImageLoader = imageLoader.value

    override fun onCreate() {
        super.onCreate()
        // Set first so everything started later in onCreate can read it.
        appContext = applicationContext

        ApiClient.context = applicationContext

        // Start the background remote config refresh at most once.
        if (RemoteConfig.started.compareAndSet(false, true)) {
            val context = applicationContext
            RemoteConfig.scope.launch { refreshLoop(context) }
        }

        AppUpdateManager.cleanUpCompletedUpdate(this, cancelled = false)

        // Touch the pairing controller so it is initialised before any activity starts.
        PairingController.scope

        registerActivityLifecycleCallbacks(TvModeLifecycleCallbacks())

        registerActivityLifecycleCallbacks(PlaybackLifecycleTracker(this))

        // Wrap the existing crash handler with CrashReportingHandler.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The previous handler, possibly null, is handed to the new one rather than discarded.
        Thread.setDefaultUncaughtExceptionHandler(
            CrashReportingHandler(previousHandler, applicationContext)
        )

        // One-time setup per process.
        if (!ChannelHelper.initialized) {
            // The flag is set before the work, so a failing step is not retried on a later
            // onCreate.
            ChannelHelper.initialized = true

            // Each step is wrapped separately so one failure does not skip the steps after it.
            runCatching {
                val context = applicationContext
                DiagnosticLog.appContext = context
                // Re-reads the logging switch and drops stale log files off the main thread.
                val action = EpgTaskLambda(context, 3)
                runCatching { DiagnosticLog.executor.execute(TaskRunnable(1, action)) }
            }

            runCatching {
                registerActivityLifecycleCallbacks(
                    FrameMetricsTracker(Ref.ObjectRef())
                )
            }

            runCatching { registerComponentCallbacks(MemoryPressureLogger()) }

            // Runs on the main thread 5000 ms after startup, off the launch path.
            Handler(Looper.getMainLooper()).postDelayed(StartupTask(this, 0), 5000)
        }

        // Runtime receiver for unlock, screen-on and end-of-daydream events.
        runCatching {
            // Outside the one-time guard, so this registration runs on every onCreate.
            val filter = android.content.IntentFilter().apply {
                addAction(android.content.Intent.ACTION_USER_PRESENT)
                addAction(android.content.Intent.ACTION_SCREEN_ON)
                addAction("android.intent.action.DREAMING_STOPPED")
            }
            // API 33 and later must say whether the receiver is exported. Older releases use the
            // plain call.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                ContextCompat.registerReceiver(this, BootReceiver(), filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("DEPRECATION")
                registerReceiver(BootReceiver(), filter)
            }
        }

        // Apply the saved locale.
        runCatching { AddonAppearance.applyLocale(this) }

        CoroutineScope(Dispatchers.IO).launch(block = ApplicationStartup(this))
    }

    /**
     * Clears the large in-memory caches in response to OS memory pressure.
     * Called by onLowMemory / onTrimMemory when Memory Saver is on.
     */
    private fun releaseCaches() {
        ChannelCache.getInstance(this).clear()
        CatalogueCache(this)
        CatalogueCache.clearCaches()
    }

    companion object {
        /** Application-wide coroutine scope for background work. */
        val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        @Volatile
        var appContext: android.content.Context? = null

        var lastActivity: WeakReference<Activity>? = null
        var trackedActivity: WeakReference<Activity>? = null

        var appDataStore: ContentSection? = null

        @Volatile
        var isInForeground: Boolean = false

        var playbackActive: Boolean = false
        var networkReady: Boolean = false
        var guideRefreshed: Boolean = false
        var warmedUp: Boolean = false
        var startupComplete: Boolean = false

        /**
         * Main loader uses a 128 MiB disk cache in "image_cache". Guide loader uses 48 MiB in
         * "guide_logo_cache". Both share the same OkHttp client.
         */
        fun createImageLoader(app: IptvApplication, isGuide: Boolean): ImageLoader {
            val isLowRam = (app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isLowRamDevice
            // Guide logos get their own, smaller disk cache.
            val diskCache = DiskCache.Builder()
                .directory(
                    app.cacheDir.resolve(
                        if (isGuide) "guide_logo_cache" else "image_cache"
                    )
                )
                .maxSizeBytes(
                    if (isGuide) 48L * 1024L * 1024L else 128L * 1024L * 1024L
                )
                .build()
            // Fewer decode/fetch workers on low RAM devices.
            return ImageLoader.Builder(app)
                .okHttpClient(app.httpClient)
                .decoderDispatcher(Dispatchers.Default.limitedParallelism(
                    when {
                        isGuide && isLowRam -> 1
                        // Decoder workers: guide on low RAM gets 1, main on normal RAM gets 3, and
                        // the two mixed cases get 2.
                        !isGuide && !isLowRam -> 3
                        else -> 2
                    }
                ))
                .fetcherDispatcher(Dispatchers.IO.limitedParallelism(
                    if (isLowRam) 4 else 6
                ))
                .components {
                    // The interceptor receives the same disk cache this loader writes to, and only
                    // the guide loader gets it.
                    if (isGuide) {
                        add(CachedLogoInterceptor(app, diskCache))
                    }
                }
                .memoryCache(MemoryCacheFactory(app, isGuide, isLowRam))
                .diskCache(diskCache)
                .respectCacheHeaders(false)
                .crossfade(false)
                .build()
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Read on every callback, so a toggle takes effect without a restart. Nothing is cleared
        // unless the user turned the saver on.
        val enabled = getSharedPreferences("memory_saver", MODE_PRIVATE)
            .getBoolean("memory_saver_enabled", false)
        if (enabled) {
            releaseCaches()
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        val enabled = getSharedPreferences("memory_saver", MODE_PRIVATE)
            .getBoolean("memory_saver_enabled", false)
        // TRIM_MEMORY_RUNNING_LOW is 10, so every higher level also clears the caches:
        // RUNNING_CRITICAL (15), UI_HIDDEN (20), BACKGROUND (40), MODERATE (60) and COMPLETE (80).
        if (enabled && level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            releaseCaches()
        }
    }
}
