/*
 * Runnable that runs one of two startup jobs for IptvApplication, picked by mode. Mode 0 does
 * nothing unless diagnostic logging is enabled. When it is, mode 0 starts a daemon thread that
 * runs this task in mode 1, registers a NetworkStateMonitor as the default network callback on API
 * 24 and later, and initializes ChannelHelper's caches. Any other mode lowers the thread priority,
 * logs a process-start line and schedules background work.
 */
package tv.mitalin.iptv.data;

import android.net.ConnectivityManager;
import android.os.Build;

import tv.mitalin.iptv.IptvApplication;

public final class StartupTask implements Runnable {
    public final IptvApplication application;
    public final int mode;

    public StartupTask(IptvApplication application, int i) {
        this.mode = i;
        this.application = application;
    }

    @Override
    public final void run() {
        ConnectivityManager connectivityManager;
        switch (this.mode) {
            case 0:
                IptvApplication app = this.application;
                if (DiagnosticLog.INSTANCE.isLoggingEnabled()) {
                    // The mode 1 work runs on its own daemon thread, so it runs alongside the rest
                    // of mode 0 and does not keep the process alive.
                    Thread thread = new Thread(new StartupTask(app, 1), "AppDiagStart");
                    thread.setDaemon(true);
                    thread.start();
                    try {
                        // registerDefaultNetworkCallback needs API 24, so older devices skip
                        // network monitoring.
                        if (Build.VERSION.SDK_INT >= 24) {
                            Object systemService = app.getSystemService("connectivity");
                            // instanceof also rejects null, so an unavailable service simply
                            // leaves monitoring off.
                            if (systemService instanceof ConnectivityManager) {
                                connectivityManager = (ConnectivityManager) systemService;
                            } else {
                                connectivityManager = null;
                            }
                            if (connectivityManager != null) {
                                NetworkStateMonitor networkStateMonitor = new NetworkStateMonitor();
                                connectivityManager.registerDefaultNetworkCallback(networkStateMonitor);
                            }
                        }
                    } catch (Throwable th) {
                        // Failures are wrapped and discarded, so a failed network registration
                        // does not stop cache initialization.
                        kotlin.ResultKt.createFailure(th);
                    }
                    try {
                        ChannelHelper.initializeCaches(app);
                        return;
                    } catch (Throwable th2) {
                        kotlin.ResultKt.createFailure(th2);
                        return;
                    }
                }
                return;
            default:
                IptvApplication app2 = this.application;
                try {
                    // Priority 10 is THREAD_PRIORITY_BACKGROUND, which is below the default
                    // priority.
                    android.os.Process.setThreadPriority(10);
                } catch (Throwable th3) {
                    kotlin.ResultKt.createFailure(th3);
                }
                // Each step has its own try, so a failed log line does not skip scheduling the
                // background work.
                try {
                    DiagnosticLog.INSTANCE.log("process", 30, "start " + ChannelHelper.describeProcess(app2), "process");
                } catch (Throwable th4) {
                    kotlin.ResultKt.createFailure(th4);
                }
                try {
                    ChannelHelper.scheduleBackgroundWork(app2);
                    return;
                } catch (Throwable th5) {
                    kotlin.ResultKt.createFailure(th5);
                    return;
                }
        }
    }
}
