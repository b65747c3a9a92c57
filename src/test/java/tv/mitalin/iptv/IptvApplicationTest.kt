package tv.mitalin.iptv

import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import androidx.work.WorkManager
import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.junit.Assert.assertNotNull
import tv.mitalin.iptv.data.BootReceiver
import tv.mitalin.iptv.util.CrashReportingHandler

@RunWith(RobolectricTestRunner::class)
class IptvApplicationTest {
    @Test
    fun onCreateRunsWhole() {
        val app = RuntimeEnvironment.getApplication() as IptvApplication
        // The context is published first, for everything onCreate starts after it.
        assertSame(app.applicationContext, IptvApplication.appContext)
        // The crash handler wraps the one the process had.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashReportingHandler)
        // The unlock and screen-on receiver is registered near the end of onCreate.
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is BootReceiver })
        // Coil's shared loader is the application's main loader.
        assertSame(app.imageLoader.value, app.newImageLoader())
    }

    @Test
    fun workManagerStartsWithTheApp() {
        val app = RuntimeEnvironment.getApplication() as IptvApplication
        // The manifest's startup provider initialises WorkManager, as the library's own manifest would.
        // Robolectric creates no providers, so the test does (an earlier test may have initialised it).
        val info = app.packageManager.getProviderInfo(ComponentName(app, InitializationProvider::class.java), PackageManager.GET_META_DATA)
        runCatching { Robolectric.buildContentProvider(InitializationProvider::class.java).create(info) }
        assertNotNull(WorkManager.getInstance(app))
    }
}
