/*
 * Handles clicks for three dialogs in one class: each constructor stores its arguments in the
 * shared generic fields and sets mode, and onClick casts those fields back to the types that
 * constructor stored. Mode 0 restores a catalog list to its saved order, mode 1 gathers a
 * four-digit PIN from keypad presses and checks it in a coroutine, and mode 2 passes everything to
 * ServerManagerActivity.startQuickConnect. The same field holds different things per mode, so a
 * change to a constructor's assignments must be matched in its branch of onClick.
 */
package app.ui

import android.app.Dialog
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.addon.ui.RecyclerFocusTask
import app.dialog.verifyPinCoroutine
import app.host.HostActivity
import app.kotlin.SupportUtils
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import tv.mitalin.iptv.addon.CatalogOrderMerger
import tv.mitalin.iptv.data.ParentalPinStore
import tv.mitalin.iptv.server.MediaServerConfig
import tv.mitalin.iptv.ui.server.ServerManagerActivity

class MultiActionClickListener : View.OnClickListener {

    val mode: Int
    val key: Any?
    val host: Any?
    val state: Any?
    val source: Any?
    val textView: TextView
    val ref: Ref.ObjectRef<*>
    val target: KeyEvent.Callback
    val extra: Any?
    val payload: Any?
    val flag: Boolean

    /**
     * Mode 0 constructor; items is mutated in place when the click happens.
     */
    constructor(
        movingKey: Ref.ObjectRef<String?>,
        items: ArrayList<CatalogItem>,
        savedOrder: List<String>,
        changed: Ref.BooleanRef,
        adapterRef: Ref.ObjectRef<RecyclerView.Adapter<*>>,
        flag: Boolean,
        recycler: RecyclerView,
        hintView: TextView,
        statusView: TextView,
        editor: PaletteColors,
    ) {
        mode = 0
        this.ref = movingKey
        this.host = items
        this.source = savedOrder
        this.state = changed
        this.key = adapterRef
        this.flag = flag
        this.target = recycler
        this.textView = hintView
        this.extra = statusView
        this.payload = editor
    }

    constructor(
        pollJob: Ref.ObjectRef<Any?>,
        codeView: TextView,
        btnRetry: TextView,
        statusView: TextView,
        activity: ServerManagerActivity,
        targetUrl: String,
        dialog: Dialog,
        btnUsePassword: TextView,
        config: MediaServerConfig?,
        flag: Boolean,
    ) {
        mode = 2
        this.ref = pollJob
        this.textView = codeView
        this.extra = btnRetry
        this.key = statusView
        this.host = activity
        this.source = targetUrl
        this.state = dialog
        this.target = btnUsePassword
        this.payload = config
        this.flag = flag
    }

    /**
     * Mode 1 constructor: pressed is the label of one keypad button, and buffer is expected to
     * hold a String, the PIN typed so far.
     */
    constructor(
        pressed: String,
        dialog: Dialog,
        busy: Ref.BooleanRef,
        control: ParentalPinStore,
        display: TextView,
        buffer: Ref.ObjectRef<Any?>,
        activity: AppCompatActivity,
        unlocked: Ref.BooleanRef,
        onSuccess: () -> Unit,
        flag: Boolean,
    ) {
        mode = 1
        this.key = pressed
        this.host = dialog
        this.state = busy
        this.source = control
        this.textView = display
        this.ref = buffer
        this.target = activity
        this.extra = unlocked
        this.payload = onSuccess
        this.flag = flag
    }

    @Suppress("UNCHECKED_CAST")
    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                val movingKey = ref as Ref.ObjectRef<String?>
                val items = host as ArrayList<CatalogItem>
                val savedOrder = source as List<String>
                val changed = state as Ref.BooleanRef
                val adapterRef = key as Ref.ObjectRef<RecyclerView.Adapter<*>?>
                val recycler = target as RecyclerView
                val hintView = textView
                val statusView = extra as TextView
                val editor = payload as PaletteColors
                // Move mode ends before the reset, so no row stays marked as being moved.
                movingKey.element = null
                // Keys are normalized on both sides so saved keys match items; if two items
                // normalize to the same key, the map keeps the last one.
                val byKey = items.associateBy { CatalogOrderMerger.normalizeCatalogKey(it.key) }
                val orderKeys = savedOrder.map { CatalogOrderMerger.normalizeCatalogKey(it) }
                // Saved order first, then any entries missing from it; all re-enabled
                val reordered = ArrayList<CatalogItem>(items.size)
                val seen = HashSet<String>(items.size)
                for (orderKey in orderKeys) {
                    val entry = byKey[orderKey]
                    // Saved keys with no matching item are skipped, and a repeated saved key is
                    // placed only once.
                    if (entry == null || !seen.add(orderKey)) continue
                    reordered.add(entry.copy(visible = true))
                }
                // Items missing from the saved order follow in their current order; e.g. items [C,
                // A, B] with saved [B, X, A] become [B, A, C].
                for (entry in items) {
                    if (seen.add(CatalogOrderMerger.normalizeCatalogKey(entry.key))) {
                        reordered.add(entry.copy(visible = true))
                    }
                }
                // Filled in place, so every holder of this list sees the new order, and
                // notifyDataSetChanged redraws all rows since any position may have moved.
                items.clear()
                items.addAll(reordered)
                changed.element = true
                val adapter = adapterRef.element
                    ?: throw UninitializedPropertyAccessException("lateinit property adapter has not been initialized")
                adapter.notifyDataSetChanged()
                SupportUtils.updateReorderHint(items, hintView, true, movingKey, statusView, editor, changed, flag)
                // Scroll and focus happen only when flag is set and there is a row to land on;
                // focus is posted so it runs after this click returns.
                if (flag && items.isNotEmpty()) {
                    recycler.scrollToPosition(0)
                    recycler.post(RecyclerFocusTask(recycler, 2))
                }
            }
            1 -> {
                val pressed = key as String
                val dialog = host as Dialog
                val busy = state as Ref.BooleanRef
                val control = source as ParentalPinStore
                val display = textView
                val buffer = ref as Ref.ObjectRef<Any?>
                val activity = target as AppCompatActivity
                val unlocked = extra as Ref.BooleanRef
                val onSuccess = payload as () -> Unit
                // Cancel closes the dialog even while a check runs; any other press is ignored
                // while busy.
                if (pressed == "Cancel") {
                    dialog.cancel()
                } else if (!busy.element) {
                    // During a lockout no key is taken and the remaining seconds are shown
                    // instead.
                    if (control.remainingLockoutSeconds() > 0L) {
                        display.text = "Try again in " + control.remainingLockoutSeconds() + "s"
                    } else {
                        // Delete drops the last character (nothing happens when empty); any other
                        // label is appended and take(4) caps the length, e.g. "12" then "3" gives
                        // "123", shown as three dots.
                        buffer.element = if (pressed == "Delete") (buffer.element as String).dropLast(1) else "${buffer.element}$pressed".take(4)
                        display.text = "\u2022".repeat((buffer.element as String).length)
                        // On the fourth digit the PIN is copied out and the buffer emptied before
                        // the check, and busy stays set so later presses are ignored until it is
                        // cleared.
                        if ((buffer.element as String).length == 4) {
                            val pin = buffer.element as String
                            buffer.element = ""
                            busy.element = true
                            display.text = "Checking\u2026"
                            // The check runs in the activity's lifecycleScope and is cancelled
                            // with it; the activity must also be a HostActivity or the cast fails.
                            activity.lifecycleScope.launch {
                                verifyPinCoroutine(dialog, activity as HostActivity, busy, unlocked, onSuccess, display, control, pin, flag)
                            }
                        }
                    }
                }
            }
            else -> {
                val pollJob = ref as Ref.ObjectRef<Any?>
                val codeView = textView
                val btnRetry = extra as TextView
                val statusView = key as TextView
                val activity = host as ServerManagerActivity
                val targetUrl = source as String
                val dialog = state as Dialog
                val btnUsePassword = target as TextView
                // config may be null; the other fields are cast back to what the mode 2
                // constructor stored.
                ServerManagerActivity.startQuickConnect(pollJob, codeView, btnRetry, statusView, activity, targetUrl, dialog, btnUsePassword, payload as MediaServerConfig?, flag)
            }
        }
    }
}
