/*
 * Runs the TV's remote-control server, advertises it over NSD and shows the dialog a phone pairs
 * through. startServer works only after a caller has set started to true, and then only when the
 * "enabled" preference and the entitlement allow it. It starts a RemoteServer, records its port in
 * activeServer, saves that port and registers an NSD service. stopServer reverses each step and
 * dismisses the pairing dialog. showPairingDialog reads activeServer and findLocalIp to show the
 * address, PIN and QR payload. These members share state through volatile fields; startServer runs
 * under lock.
 */
package app.remote

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.dispatch.RemoteControlController
import app.kotlin.AppHelpers
import app.ui.AppearanceHelper

import java.lang.ref.WeakReference
import java.net.Inet4Address
import java.net.NetworkInterface

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import org.json.JSONObject

import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.EntitlementManager

/**
 * TV-side pairing: runs the remote-control server, advertises it over NSD
 * and shows the pairing code for a phone on the same network.
 */
object PairingController {

    /**
     * SupervisorJob keeps a failed child from cancelling the other jobs in this scope; the work
     * runs on the IO dispatcher.
     */
    @JvmField val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Lets stopServer dismiss the dialog on the UI thread from whatever thread calls it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    @JvmField val lock = Any()

    /**
     * Held weakly so this singleton does not keep a finished activity reachable.
     */
    @Volatile var activityRef: WeakReference<Activity>? = null
    @Volatile private var nsdManager: NsdManager? = null
    @Volatile private var registrationListener: NsdManager.RegistrationListener? = null
    /**
     * Gate for startServer: while false, startServer returns without doing anything, so callers
     * must set it first.
     */
    @Volatile var started = false

    /** The running remote server, read by the remote settings page for its port. */
    @Volatile internal var activeServer: RemoteServer? = null
        /**
         * Only startServer (on a successful start) and stopServer assign it.
         */
        private set
    /**
     * Weak reference to the dialog currently shown; showPairingDialog dismisses it before showing
     * a new one.
     */
    @Volatile var dialogRef: WeakReference<Dialog>? = null
    /**
     * Cleared when a TV-initiated request is denied and when the server stops.
     */
    @Volatile var pairingRequest: PairingSession? = null
    /**
     * Stamped with the current time when a TV-initiated request is denied.
     */
    @Volatile var lastSeenMillis: Long = 0L

    // Site-local IPv4 address; wired and Wi-Fi interfaces win over any other
    fun findLocalIp(): String? {
        // Any exception while enumerating interfaces makes the result null, as it is when no
        // address qualifies.
        return runCatching {
            var fallback: String? = null
            for (iface in NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()) {
                // Interfaces that are down, loopback or virtual are never used.
                if (!iface.isUp || iface.isLoopback || iface.isVirtual) {
                    continue
                }
                for (addr in iface.inetAddresses?.toList().orEmpty()) {
                    // Only site-local IPv4 addresses qualify; IPv6 and public addresses are
                    // skipped.
                    if (addr is Inet4Address && !addr.isLoopbackAddress && addr.isSiteLocalAddress) {
                        val hostAddress = addr.hostAddress ?: continue
                        // The first qualifying address on an "eth…" or "wlan…" interface ends the
                        // search at once.
                        if (iface.name.startsWith("eth") || iface.name.startsWith("wlan")) {
                            return@runCatching hostAddress
                        }
                        // An address on any other interface is used only if no eth/wlan address is
                        // found, and only the first one is kept.
                        if (fallback == null) {
                            fallback = hostAddress
                        }
                    }
                }
            }
            fallback
        }.getOrNull()
    }

    /**
     * Drops any earlier registration before making a new one, so the TV is advertised at most
     * once. The fields are cleared before unregistering, and errors from either call are
     * swallowed.
     */
    private fun registerNsdService(context: Context, prefs: RemoteControlController, port: Int) {
        val oldManager = nsdManager
        val oldListener = registrationListener
        nsdManager = null
        registrationListener = null
        if (oldManager != null && oldListener != null) {
            runCatching { oldManager.unregisterService(oldListener) }
        }

        runCatching {
            // With no NSD system service the TV is not advertised and both fields stay null.
            val manager = context.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return@runCatching
            val serviceInfo = NsdServiceInfo().apply {
                // Name is at most 7 + 24 + 1 + 4 = 36 chars, e.g. "Mitalin-Living Room-a1b2", with
                // the ID suffix keeping same-named TVs apart.
                serviceName = "Mitalin-${prefs.getDeviceName().take(24)}-${prefs.getOrCreateDeviceId().take(4)}"
                // DNS-SD service type the TV advertises under, over TCP.
                serviceType = "_mitalin-remote._tcp."
                this.port = port
            }
            // Registration results need no handling: a failed registration only leaves the TV
            // undiscoverable, and the phone can still connect by address.
            val listener = object : NsdManager.RegistrationListener {
                override fun onServiceRegistered(info: NsdServiceInfo) = Unit
                override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) = Unit
                override fun onServiceUnregistered(info: NsdServiceInfo) = Unit
                override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) = Unit
            }
            // The fields are set before registerService so that stopServer or a later registration
            // can unregister this listener.
            nsdManager = manager
            registrationListener = listener
            manager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, listener)
        }
    }

    /**
     * Shows the pairing code, manual address and QR payload a phone uses to connect.
     */
    fun showPairingDialog(
        activity: Activity,
        request: PairingSession,
        isTvInitiated: Boolean,
        remoteDeviceName: String,
        onFinish: () -> Unit
    ) {
        // A dialog cannot be attached to an activity that is finishing or destroyed, so nothing is
        // shown.
        if (activity.isFinishing || activity.isDestroyed) return

        // Only one pairing dialog is kept on screen.
        runCatching { dialogRef?.get()?.dismiss() }

        val context = activity.applicationContext
        val prefs = RemoteControlController(context)
        
        val localIp = findLocalIp()
        // The port is the running server's bound port if positive, else the saved preferred port.
        // For example, with no server running the dialog shows the preferred port.
        val port = activeServer?.boundPort?.takeIf { it > 0 } ?: prefs.getPreferredPort()

        val dialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(true)

        // Converts dp to pixels, truncating. At density 2.0, dp(32) gives 64 and dp(7) gives 14.
        val dp = { value: Int -> (value * activity.resources.displayMetrics.density).toInt() }
        val accentColor = AppearanceHelper.resolveColorWithFallback(activity, R.attr.themeAccent, Color.parseColor("#38BDF8"))
        val bgPanel = AppearanceHelper.resolveColorWithFallback(activity, R.attr.themeSurfaceDialog, Color.parseColor("#F50F172A"))

        val mainLayout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(32), dp(26), dp(32), dp(24))

            val bg = GradientDrawable().apply {
                cornerRadius = dp(18).toFloat()
                setColor(bgPanel)
                setStroke(dp(2), accentColor)
            }
            background = bg
        }

        // Header text
        mainLayout.addView(TextView(activity).apply {
            // The title names the requesting device only for TV-initiated requests.
            text = if (isTvInitiated) "Pairing Request from $remoteDeviceName" else "Pair Phone / Tablet"
            setTextColor(Color.WHITE)
            textSize = 20f
            typeface = android.graphics.Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
        })

        mainLayout.addView(TextView(activity).apply {
            text = "Open Mitalin on your phone -> TV Remote -> Connect TV, then enter this 4-digit code:"
            setTextColor(Color.parseColor("#CBD5E1"))
            textSize = 13.5f
            gravity = Gravity.CENTER
            setPadding(0, dp(8), 0, dp(18))
        }, LinearLayout.LayoutParams(dp(400), LinearLayout.LayoutParams.WRAP_CONTENT))

        // PIN code display
        val pinCodeFormatted = request.pinCode.map { "$it" }.joinToString("   ")
        // Each PIN element is shown separated by three spaces, so "1234" shows as "1   2   3   4".
        mainLayout.addView(TextView(activity).apply {
            text = pinCodeFormatted
            setTextColor(accentColor)
            textSize = 38f
            typeface = android.graphics.Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(dp(26), dp(14), dp(26), dp(14))
            
            val pinBg = GradientDrawable().apply {
                cornerRadius = dp(14).toFloat()
                setColor(Color.parseColor("#1438BDF8"))
                setStroke(dp(1), Color.parseColor("#4438BDF8"))
            }
            background = pinBg
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))


        // Device name + manual IP
        val deviceStatus = buildString {
            append("TV: ${prefs.getDeviceName()}")
            // The manual address is added only when findLocalIp found one.
            if (!localIp.isNullOrBlank()) {
                append("  •  Manual IP: $localIp:$port")
            }
        }
        mainLayout.addView(TextView(activity).apply {
            text = deviceStatus
            setTextColor(Color.parseColor("#94A3B8"))
            textSize = 12.5f
            gravity = Gravity.CENTER
            setPadding(0, dp(14), 0, dp(12))
        })

        // QR Pairing Code
        if (!localIp.isNullOrBlank()) {
            // Puts host, port, challenge ID, PIN and TV name in one JSON string under short keys,
            // so the phone can connect and pair from a single scan.
            val qrPayload = JSONObject().apply {
                put("h", localIp)
                put("p", port)
                put("c", request.challengeId)
                put("pin", request.pinCode)
                put("n", prefs.getDeviceName())
            }.toString()
            val qrBitmap = AppHelpers.createQrBitmap(dp(140), qrPayload)
            // If createQrBitmap returns null, the dialog is shown without the image.
            if (qrBitmap != null) {
                mainLayout.addView(ImageView(activity).apply {
                    setImageBitmap(qrBitmap)
                    setBackgroundColor(Color.WHITE)
                    setPadding(dp(6), dp(6), dp(6), dp(6))
                }, LinearLayout.LayoutParams(dp(140), dp(140)).apply {
                    bottomMargin = dp(14)
                })
            }
        }

        // Close / Deny button
        val btnText = if (isTvInitiated) "Deny / Cancel" else "Close"
        val btnClose = TextView(activity).apply {
            text = btnText
            setTextColor(Color.WHITE)
            textSize = 14f
            typeface = android.graphics.Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            isFocusable = true
            isFocusableInTouchMode = true
            setPadding(dp(24), dp(10), dp(24), dp(10))

            val btnBg = GradientDrawable().apply {
                cornerRadius = dp(10).toFloat()
                setColor(Color.parseColor("#1E293B"))
                setStroke(dp(2), Color.parseColor("#475569"))
            }
            background = btnBg

            // Focus changes only the button colour, so a D-pad user can see the selection.
            setOnFocusChangeListener { _, hasFocus ->
                btnBg.setColor(if (hasFocus) Color.parseColor("#334155") else Color.parseColor("#1E293B"))
            }

            // In TV-initiated mode a press denies the request: it stamps lastSeenMillis and clears
            // pairingRequest before dismissing. Otherwise it only closes the dialog. Either way
            // the dismiss listener then calls onFinish.
            setOnClickListener {
                if (isTvInitiated) {
                    lastSeenMillis = System.currentTimeMillis()
                    pairingRequest = null
                }
                runCatching { dialog.dismiss() }
            }
        }
        mainLayout.addView(btnClose)

        // Dimmed full-screen wrapper around the centered panel
        val rootFrame = FrameLayout(activity).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundColor(Color.parseColor("#99000000"))
            addView(mainLayout, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }

        dialog.setContentView(rootFrame)
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)

        // The identity check keeps a newer dialog's reference from being cleared when an older
        // dialog's dismissal arrives later. onFinish runs on every dismissal, including outside
        // taps and stopServer.
        dialog.setOnDismissListener {
            if (dialogRef?.get() === dialog) dialogRef = null
            onFinish()
        }

        // Focus is given to the button so the remote's select key can act on it at once.
        dialog.setOnShowListener {
            btnClose.requestFocus()
        }

        // The reference is stored before show() so a later call or stopServer can dismiss this
        // dialog.
        dialogRef = WeakReference(dialog)
        dialog.show()
    }

    fun startServer(context: Context) {
        // The lock makes concurrent calls check and create the server one at a time.
        synchronized(lock) {
            if (!started) {
                return
            }
            val prefs = RemoteControlController(context)
            // A missing "enabled" preference counts as enabled; when it is false, any running
            // server is torn down.
            if (!prefs.preferences.getBoolean("enabled", true)) {
                stopServer()
                return
            }

            val entitlement = EntitlementManager(context)
            // Without a valid entitlement the server is stopped rather than started.
            if (!entitlement.isEntitlementValid()) {
                stopServer()
                return
            }

            // A server already bound to a positive port is left running, so repeated calls are
            // harmless.
            if (activeServer?.boundPort?.let { it > 0 } == true) return
            // The handler is built before the server, so its PIN-nonce verifier reads the server
            // through this reference.
            val serverRef = kotlin.jvm.internal.Ref.ObjectRef<RemoteServer>()
            // The handler and catalog are built before the server exists, so they hold serverRef,
            // which is filled in right after.
            val handler = RemoteControlHandler(context, prefs, ChannelCatalog(0, serverRef))
            val controller = RemoteControlController(prefs, context, handler)
            val server = RemoteServer(controller, prefs.getPreferredPort())
            serverRef.element = server
            // start() returns the bound port; if it throws, the result is -1 and is treated as a
            // failure.
            val port = runCatching { server.start() }.getOrElse { -1 }
            // On failure activeServer stays as it was and no NSD service is registered.
            if (port > 0) {
                activeServer = server
                // Only ports in 1024..65535 are saved. A server bound to 8080 makes 8080 the next
                // preferred port.
                if (port in 1024..65535) {
                    prefs.preferences.edit().putInt("preferred_port", port).apply()
                }
                registerNsdService(context, prefs, port)
            }
        }
    }

    /**
     * Also called from startServer while it holds the lock. It does not take the lock itself.
     */
    @JvmStatic
    fun stopServer() {
        val oldManager = nsdManager
        val oldListener = registrationListener
        nsdManager = null
        registrationListener = null
        if (oldManager != null && oldListener != null) {
            runCatching { oldManager.unregisterService(oldListener) }
        }
        // Exceptions from stop() are ignored; activeServer is cleared either way.
        runCatching { activeServer?.stop() }
        activeServer = null
        pairingRequest = null
        // Posted to the main looper because dialogs must be dismissed on the UI thread.
        mainHandler.post { dialogRef?.get()?.dismiss() }
    }
}
