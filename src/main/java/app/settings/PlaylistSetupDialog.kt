/*
 * Runs a full-screen, multi-step flow for adding a playlist, plus a separate notice dialog. open()
 * creates one Dialog, and each step (source chooser, details form, review) rebuilds its view tree
 * and passes it to showDialog. showDialog lays the tree out for phone or TV, wires D-pad focus and
 * stores the Back handler that the dialog's key listener calls. Typed values are kept per source
 * type in savedFormsByType, so moving between steps or types restores them; the dismiss listener
 * cancels loadJob and clears that state. loadPlaylist runs loadPreview on the IO dispatcher, then
 * shows the review on success or the form with the error message on failure, and in both cases
 * only while the dialog is still showing.
 */
package app.settings

import android.app.Activity
import android.app.Dialog
import android.app.UiModeManager
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.doOnAttach
import androidx.core.view.doOnDetach
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.addon.ui.MultiActionLambda
import app.ui.PxConverter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.M3uParser
import tv.mitalin.iptv.data.ApiClient
import tv.mitalin.iptv.data.ParseResult
import tv.mitalin.iptv.data.XtreamClient
import tv.mitalin.iptv.data.db.PlaylistEntity
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream

/**
 * Holds the state of one add-playlist session, and every step is built from this instance's
 * fields. open() must run before any show step, because showDialog does nothing while dialog is
 * null.
 */
class PlaylistSetupDialog(
    val activity: Activity,
    val lifecycleOwner: LifecycleOwner,
    val filePickerLauncher: ActivityResultLauncher<Intent>,
    /** Saves a checked playlist: (entity, includeLive, includeVod, parsed M3U or null, onDone). */
    val onRequestFilePicker: (PlaylistEntity, Boolean, Boolean, ParseResult?, () -> Unit) -> Unit,
) {
    // Phone layout unless the device is a TV (UI mode or leanback / television features)
    val isPhoneLayout = !(
        (activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType ==
            Configuration.UI_MODE_TYPE_TELEVISION ||
            activity.packageManager.let { pm ->
                pm.hasSystemFeature("android.software.leanback") ||
                    pm.hasSystemFeature("android.hardware.type.television")
            }
        )

    /**
     * Non-null only from open() until the dialog's dismiss listener runs. open() returns early
     * while it is set, and the step methods treat null as closed.
     */
    var dialog: Dialog? = null
    /**
     * Back handler of the current step. showDialog replaces it with the secondary (Back or Cancel)
     * action, or with a no-op when a step has none, and the key listener from open() invokes it.
     */
    var dismissAction: () -> Unit = {}
    /**
     * Cancelled and cleared by the dismiss listener, so closing the dialog cancels any job stored
     * here.
     */
    var loadJob: Job? = null

    val accentColor = activity.getColor(R.color.mitalin_accent)
    val backgroundColor = Color.rgb(17, 23, 34)
    val mutedTextColor = Color.rgb(165, 181, 200)
    /**
     * Last form entered for each source type. readForm writes it, showPlaylistForm reads it back,
     * onUriSelected adds the picked file, and dismissal empties it.
     */
    val savedFormsByType = linkedMapOf<PlaylistSource, PlaylistFormState>()

    /**
     * Source whose form is shown. It also picks which savedFormsByType entry readForm and
     * onUriSelected use, and which chooser row gets focus.
     */
    var selectedType = PlaylistSource.XTREAM
    /**
     * Label key of the field that last gained focus. On TV, showPlaylistForm uses it to put focus
     * back on the same field when the form is rebuilt; showSourceChooser clears it.
     */
    var lastFocusedLabel: String? = null
    /**
     * Set only while the local-file form is shown, so that a pick can update the file button text.
     * onUriSelected ignores picks while it is null.
     */
    var onUriPicked: ((Uri) -> Unit)? = null

    /**
     * Converts dp to whole pixels with rounding: 10 dp at density 2.75 is 27.5 + 0.5 = 28.0,
     * truncated to 28.
     */
    fun dp(value: Int): Int =
        (value * activity.resources.displayMetrics.density + 0.5f).toInt()

    fun createColumn(): LinearLayout =
        LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    fun createTextView(text: String, sizeSp: Int, color: Int = Color.WHITE, bold: Boolean = false): TextView =
        TextView(activity).apply {
            this.text = text
            textSize = sizeSp.toFloat()
            setTextColor(color)
            if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }

    fun createRoundedBackground(color: Int, strokeColor: Int, radiusDp: Int): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(radiusDp).toFloat()
            setStroke(dp(1), strokeColor)
        }

    /**
     * Focused and pressed share the highlighted look. StateListDrawable uses the first matching
     * state, so the empty state array must come last as the fallback.
     */
    fun createSelectorBackground(baseColor: Int, primary: Boolean): StateListDrawable =
        StateListDrawable().apply {
            val focused = createRoundedBackground(if (primary) 0xFFACF6FF.toInt() else 0xFF172C3B.toInt(), accentColor, 10)
            val pressed = createRoundedBackground(if (primary) 0xFFACF6FF.toInt() else 0xFF172C3B.toInt(), accentColor, 10)
            val normal = createRoundedBackground(baseColor, if (primary) accentColor else 0xFF344355.toInt(), 10)
            addState(intArrayOf(android.R.attr.state_focused), focused)
            addState(intArrayOf(android.R.attr.state_pressed), pressed)
            addState(intArrayOf(), normal)
        }

    /**
     * Height is taken in dp for values of 0 or more. Negative values are the ViewGroup constants
     * (WRAP_CONTENT is -2, MATCH_PARENT is -1) and pass through unconverted, which is why the
     * WRAP_CONTENT default works.
     */
    fun createLayoutParams(heightDp: Int = ViewGroup.LayoutParams.WRAP_CONTENT, topDp: Int = 0, bottomDp: Int = 0): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, if (heightDp >= 0) dp(heightDp) else heightDp).apply {
            topMargin = dp(topDp)
            bottomMargin = dp(bottomDp)
        }

    /**
     * Builds a 44 dp checkbox with the custom button drawable and adds it to parent before
     * returning it. The tint is cleared so the drawable keeps its own colors.
     */
    fun createCheckBox(parent: LinearLayout, text: String, checked: Boolean): CheckBox {
        val box = CheckBox(activity)
        box.text = text
        box.textSize = 15f
        box.setTextColor(Color.WHITE)
        box.isChecked = checked
        box.setButtonDrawable(R.drawable.checkbox_button)
        box.buttonTintList = null
        box.compoundDrawablePadding = dp(12)
        box.setPadding(dp(14), 0, dp(14), 0)
        box.background = createSelectorBackground(backgroundColor, false)
        parent.addView(box, createLayoutParams(44, bottomDp = 7))
        return box
    }

    /**
     * Adds a label and a single-line field to parent and registers the field in inputs under its
     * label, so a repeated label would replace the earlier entry. The generated id lets the label
     * point at the field for accessibility and lets focus links address it.
     */
    fun createInput(
        inputs: LinkedHashMap<String, EditText>,
        parent: LinearLayout,
        label: String,
        value: String,
        inputType: Int,
        hint: String,
    ): EditText {
        val input = EditText(activity)
        input.id = View.generateViewId()
        input.inputType = inputType
        input.setSingleLine()
        // No extract UI keeps the form itself visible while typing in landscape. The Next action
        // moves along the nextFocusForwardId chain that showPlaylistForm sets.
        input.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_NEXT
        input.textSize = 15f
        input.setTextColor(Color.WHITE)
        input.setHintTextColor(mutedTextColor)
        input.hint = hint
        input.setText(value)
        input.setPadding(dp(14), 0, dp(14), 0)
        input.background = createSelectorBackground(backgroundColor, false)
        val labelView = createTextView(label, 13, mutedTextColor)
        labelView.labelFor = input.id
        parent.addView(labelView, createLayoutParams(bottomDp = 5))
        parent.addView(input, createLayoutParams(46, bottomDp = 10))
        inputs[label] = input
        // Remember the last focused field so the form can restore focus to it
        input.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) lastFocusedLabel = label }
        return input
    }

    /**
     * Puts a step's content into the open dialog. The layout is a logo-and-title hero plus a card
     * holding the scrollable content, an optional inline view below it and up to two buttons.
     * Phones stack the hero above the card; TVs place them side by side at 0.32 and 0.68 weight.
     * Does nothing when the dialog is closed.
     */
    fun showDialog(
        title: String,
        subtitle: String,
        content: LinearLayout,
        scrollFocusTarget: View?,
        secondaryActions: Pair<String, () -> Unit>? = null,
        primaryActionButton: Pair<String, () -> Unit>? = null,
        primaryAction: TextView? = null,
        focusGroups: List<List<View>> = emptyList(),
    ) {
        val currentDialog = dialog ?: return
        // Set before building anything so Back acts on the new step. A step without a secondary
        // button gets a Back that does nothing.
        dismissAction = secondaryActions?.second ?: {}
        val isPhone = isPhoneLayout
        val horizontalPadding = dp(if (isPhone) 24 else 52)
        val verticalPadding = dp(if (isPhone) 20 else 36)
        val sectionGap = dp(if (isPhone) 16 else 32)
        val root = LinearLayout(activity).apply {
            orientation = if (isPhone) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            // The root can hold focus in touch mode, which lets phones start with focus on no
            // field.
            isFocusableInTouchMode = true
            clipToPadding = false
            background = android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                intArrayOf(
                    android.graphics.Color.rgb(22, 27, 49),
                    context.getColor(R.color.mitalin_background),
                    android.graphics.Color.rgb(10, 14, 23)
                )
            )
            setPadding(horizontalPadding, verticalPadding, horizontalPadding, sectionGap)
        }
        // The insets are reapplied onto the fixed base padding each time rather than added to the
        // current padding, so repeated inset dispatches do not accumulate.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            // The system bars are added to the form's own padding.
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(horizontalPadding + bars.left, verticalPadding + bars.top, horizontalPadding + bars.right, sectionGap + bars.bottom)
            insets
        }
        val hero = createColumn().apply {
            gravity = if (isPhone) Gravity.START else Gravity.CENTER_VERTICAL
            setPadding(dp(if (isPhone) 2 else 6), 0, dp(if (isPhone) 2 else 6), dp(if (isPhone) 4 else 8))
        }
        val logo = android.widget.ImageView(activity).apply {
            setImageResource(R.drawable.mitalin_logo_wordmark)
            scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
            importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        val logoH = dp(if (isPhone) 40 else 84)
        hero.addView(logo, LinearLayout.LayoutParams(logoH, logoH).apply {
            bottomMargin = dp(if (isPhone) 10 else 24)
        })
        hero.addView(createTextView(title, if (isPhone) 28 else 36, bold = true))
        hero.addView(createTextView(subtitle, if (isPhone) 14 else 16, mutedTextColor), createLayoutParams(topDp = 6))
        val card = createColumn().apply {
            setPadding(dp(if (isPhone) 4 else 28), dp(if (isPhone) 4 else 24), dp(if (isPhone) 4 else 28), dp(if (isPhone) 4 else 20))
            if (!isPhone) background = createRoundedBackground(0xAE111722.toInt(), 0xFF2A3749.toInt(), 20)
        }
        if (isPhone) {
            root.addView(hero, createLayoutParams(bottomDp = 18))
            // Weight 1 with zero height makes the card take the height left below the hero, so its
            // ScrollView scrolls rather than the root.
            root.addView(card, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        } else {
            root.addView(hero, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.32f).apply {
                marginEnd = dp(28)
            })
            root.addView(card, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.68f))
        }
        val scrollContainer = ScrollView(activity).apply {
            // Fill viewport stretches short content to the card's height.
            isFillViewport = true
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
            addView(content, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        card.addView(scrollContainer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // This view sits below the ScrollView, so it stays in place and does not scroll with the
        // content; the form uses it for its error text.
        if (primaryAction != null) {
            card.addView(primaryAction, createLayoutParams(topDp = 8))
        }
        val actions = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = if (isPhone) Gravity.END else Gravity.CENTER_VERTICAL or Gravity.END
        }
        val secondaryBtn = secondaryActions?.let { (label, action) ->
            createButton(label, primary = false, onClick = action)
        }
        val primaryBtn = primaryActionButton?.let { (label, action) ->
            createButton(label, primary = true, onClick = action)
        }
        secondaryBtn?.let { actions.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48))) }
        primaryBtn?.let { actions.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)).apply { marginStart = dp(12) }) }
        // The actions row is added only when at least one button exists.
        if (actions.childCount > 0) card.addView(actions, createLayoutParams(topDp = 12))
        // D-pad navigation between the two columns of fields and the action buttons
        if (!isPhone && focusGroups.isNotEmpty() && secondaryBtn != null && primaryBtn != null) {
            secondaryBtn.nextFocusRightId = primaryBtn.id
            primaryBtn.nextFocusLeftId = secondaryBtn.id
            // Views without an id get one, because the nextFocus links below refer to ids.
            focusGroups.flatten().forEach { if (it.id == View.NO_ID) it.id = View.generateViewId() }
            focusGroups.forEachIndexed { groupIndex, fields ->
                val otherFields = focusGroups[1 - groupIndex]
                fields.forEachIndexed { fieldIndex, field ->
                    val above = fields.getOrNull(fieldIndex - 1)
                    // Up from the first field stays on it, and Down from the last field goes to
                    // the primary button.
                    field.nextFocusUpId = above?.id ?: field.id
                    val below = fields.getOrNull(fieldIndex + 1)
                    field.nextFocusDownId = below?.id ?: primaryBtn.id
                    // The side target is the field at the same index in the other column, clamped
                    // to its last field. With four fields on the left and two on the right, the
                    // third and fourth left fields both point to the second right field.
                    val sideTarget = otherFields[fieldIndex.coerceAtMost(otherFields.lastIndex)]
                    val sideNavKey = if (groupIndex == 0) KeyEvent.KEYCODE_DPAD_RIGHT else KeyEvent.KEYCODE_DPAD_LEFT
                    if (groupIndex == 0) field.nextFocusRightId = sideTarget.id
                    else field.nextFocusLeftId = sideTarget.id
                    // The listener set by createInput is kept and called first, so
                    // lastFocusedLabel still updates. The wrapper then points both buttons' Up at
                    // this field, so Up from the buttons returns to the field last used.
                    val originalListener = field.onFocusChangeListener
                    field.onFocusChangeListener = android.view.View.OnFocusChangeListener { view, hasFocus ->
                        originalListener?.onFocusChange(view, hasFocus)
                        if (hasFocus) {
                            secondaryBtn.nextFocusUpId = field.id
                            primaryBtn.nextFocusUpId = field.id
                        }
                    }
                    // EditText uses the left and right keys to move its cursor, so this key
                    // listener forces the side move. It consumes the key only on a down press that
                    // actually moved focus; otherwise the key goes on to the field.
                    if (field is android.widget.EditText) field.setOnKeyListener { _, keyCode, event ->
                        keyCode == sideNavKey && event.action == KeyEvent.ACTION_DOWN && sideTarget.requestFocus()
                    }
                }
            }
        }
        currentDialog.setContentView(root)
        // On phones focus stays on the root, so no field is focused at first. On TV the request is
        // posted so it runs after the new content is attached, falling back from the step's target
        // to the primary button, the secondary button, then the root.
        if (isPhone) root.requestFocus()
        else (scrollFocusTarget ?: primaryBtn ?: secondaryBtn ?: root).post { (scrollFocusTarget ?: primaryBtn ?: secondaryBtn ?: root).requestFocus() }
    }

    /**
     * Buttons get generated ids so focus links can target them. Primary buttons are wider and use
     * dark text on the accent fill.
     */
    fun createButton(text: String, primary: Boolean, onClick: () -> Unit): TextView =
        createTextView(text, 15, bold = true).apply {
            id = View.generateViewId()
            gravity = Gravity.CENTER
            minWidth = dp(if (primary) 138 else 92)
            isFocusable = true
            isClickable = true
            setPadding(dp(18), 0, dp(18), 0)
            if (primary) setTextColor(Color.rgb(4, 23, 32))
            background = createSelectorBackground(if (primary) accentColor else backgroundColor, primary)
            setOnClickListener { onClick() }
        }

    fun createLoadingView(message: String): LinearLayout =
        createColumn().apply {
            gravity = Gravity.CENTER
            addView(
                ProgressBar(activity).apply {
                    indeterminateTintList = ColorStateList.valueOf(accentColor)
                },
                LinearLayout.LayoutParams(dp(42), dp(42))
            )
            addView(
                createTextView(message, 16, mutedTextColor),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(16) }
            )
        }

    /**
     * Applies a picked document only while the dialog is showing, the LOCAL type is selected and
     * its form has set onUriPicked. The uri is stored in that type's saved form (a new empty form
     * if none) before the button label is refreshed, so a later readForm picks it up.
     */
    fun onUriSelected(uri: Uri) {
        if (dialog?.isShowing != true) return
        val type = selectedType
        if (type == PlaylistSource.LOCAL && onUriPicked != null) {
            val form = savedFormsByType[type] ?: PlaylistFormState()
            savedFormsByType[type] = form.copy(fileUri = uri)
            onUriPicked?.invoke(uri)
        }
    }

    /**
     * Contacts or reads the source and returns counts for the review. It does blocking I/O, so
     * loadPlaylist calls it on the IO dispatcher. Failures are thrown, not returned.
     */
    suspend fun loadPreview(source: PlaylistSource, form: PlaylistFormState): PreviewSummary {
        // XTREAM authenticates with the server, username and password, and copies the counts,
        // expiry and status from the result.
        if (source == PlaylistSource.XTREAM) {
            val summary = XtreamClient(form.server, form.username, form.password)
                .authenticate(form.includeLive, form.includeVod)
            return PreviewSummary(
                channels = summary.channelCount,
                vodCategories = summary.vodCategoriesCount,
                seriesCategories = summary.seriesCategoriesCount,
                expiry = summary.expDate,
                status = summary.status,
            )
        }
        // STALKER passes the server and the username field, which its form labels as the MAC
        // address, and reports only a channel count.
        if (source == PlaylistSource.STALKER) {
            val channels = ApiClient(form.server, form.username).fetchChannels()
            return PreviewSummary(channels = channels.size)
        }
        // Every other source is parsed as M3U, downloaded from the server field, or read from the
        // chosen file for LOCAL.
        val parsed = if (source != PlaylistSource.LOCAL) {
            val connection = URL(form.server).openConnection() as HttpURLConnection
            // Timeouts are in milliseconds: 25 s to connect, 180 s between reads.
            connection.connectTimeout = 25000
            connection.readTimeout = 180000
            connection.setRequestProperty("Accept-Charset", "UTF-8")
            connection.setRequestProperty("Accept-Encoding", "gzip")
            connection.setRequestProperty("Connection", "close")
            connection.setRequestProperty("User-Agent", "IPTVSmartersPro")
            try {
                // The buffered stream supports mark and reset, so the two sniffed bytes are read
                // and then replayed to the parser.
                connection.inputStream.buffered().use { stream ->
                    // Gzip is detected by its magic bytes or by the Content-Encoding header
                    stream.mark(2)
                    val gzipped = stream.read() == 31 && stream.read() == 139
                    stream.reset()
                    if (gzipped || connection.contentEncoding?.contains("gzip", ignoreCase = true) == true) {
                        // Closing the GZIPInputStream through use also closes the wrapped stream;
                        // 32768 is its buffer size in bytes.
                        GZIPInputStream(stream, 32768).use { M3uParser.parse(it) }
                    } else {
                        M3uParser.parse(stream)
                    }
                }
            } finally {
                // Runs even when parsing throws, so the connection is always released.
                connection.disconnect()
            }
        } else {
            // A missing file uri, or a provider that returns no stream, throws here, and
            // loadPlaylist turns that into a form error.
            val uri = requireNotNull(form.fileUri)
            val stream = requireNotNull(activity.contentResolver.openInputStream(uri))
            stream.use { M3uParser.parse(it) }
        }
        val channels = parsed.channels
        // An empty parse counts as failure. check throws IllegalStateException with this message,
        // which loadPlaylist shows on the form.
        check(channels.isNotEmpty()) { "No playable channels found in M3U playlist" }
        // The parsed result travels to the review step inside the summary.
        return PreviewSummary(channels = channels.size, parsed = parsed)
    }

    /** A typed address without invisible characters or surrounding spaces; "" when none. */
    fun normalizePlaylistUrl(raw: String?): String = raw.orEmpty().replace(INVISIBLE_CHARS, "").trim()

    /** Opens the full-screen dialog on the source chooser; Back runs the current step's back action. */
    fun open() {
        // A second call while the dialog is open is ignored; the field is cleared only by the
        // dismiss listener.
        if (dialog != null) return
        val d = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // Back is consumed on both press and release, and only the release runs the step's
        // handler. One press therefore triggers the handler once, and the dialog's default cancel
        // never runs. Other keys return false and are handled normally.
        d.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                dismissAction()
                true
            } else {
                keyCode == KeyEvent.KEYCODE_BACK
            }
        }
        d.setOnDismissListener {
            // A closed dialog stops its check and forgets the typed forms.
            loadJob?.cancel()
            loadJob = null
            onUriPicked = null
            savedFormsByType.clear()
            dialog = null
        }
        // Assigned before showSourceChooser runs, because showDialog returns early while dialog is
        // null.
        dialog = d
        d.show()
        showSourceChooser()
    }

    /** Closes the dialog, if open. */
    fun close() {
        dialog?.dismiss()
    }

    /** Checks the source, then shows its review, or the form again with what went wrong. */
    suspend fun loadPlaylist(source: PlaylistSource, form: PlaylistFormState) {
        // The preview runs off the main thread. The rest of this method runs back in the caller's
        // context, which must be able to touch views.
        val summary = try {
            withContext(Dispatchers.IO) { loadPreview(source, form) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Views are rebuilt only while the dialog is still showing, since it may have been
            // closed during the check. An exception without a message shows the generic text.
            if (dialog?.isShowing == true) showPlaylistForm(e.message ?: "Could not read the playlist.")
            return
        }
        if (dialog?.isShowing == true) showReview(source, form, summary)
    }

    fun hideKeyboard() {
        // Needs a focused view in the dialog for its window token; with no focus it does nothing.
        val windowToken = dialog?.currentFocus?.windowToken ?: return
        activity.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(windowToken, 0)
    }

    /**
     * Builds the form from the fields that exist for the current type. Absent text fields give
     * empty strings and absent checkboxes count as checked, so non-XTREAM sources include both
     * live and VOD. Label and username are trimmed, the password is kept as typed, and URLs go
     * through normalizePlaylistUrl. The file uri has no field, so it is carried over from the
     * saved form; the result is saved for the selected type before returning.
     */
    fun readForm(
        labelInput: EditText,
        serverInput: EditText?,
        usernameInput: EditText?,
        passwordInput: EditText?,
        epgInput: EditText,
        liveBox: CheckBox?,
        vodBox: CheckBox?,
    ): PlaylistFormState {
        val form = PlaylistFormState(
            labelInput.text.toString().trim(),
            normalizePlaylistUrl(serverInput?.text?.toString()),
            usernameInput?.text?.toString()?.trim() ?: "",
            passwordInput?.text?.toString() ?: "",
            normalizePlaylistUrl(epgInput.text.toString()),
            savedFormsByType[selectedType]?.fileUri,
            liveBox?.isChecked ?: true,
            vodBox?.isChecked ?: true,
        )
        savedFormsByType[selectedType] = form
        return form
    }

    /**
     * Shows the counts from the check and offers Add. The location is the file uri when one is
     * set, else the server URL.
     */
    fun showReview(source: PlaylistSource, form: PlaylistFormState, summary: PreviewSummary) {
        val fileUri = form.fileUri
        val location = fileUri?.toString() ?: form.server
        var label = form.label
        // A blank name falls back to the file name, or else to PlaylistEntity.hostLabel of the
        // location. For a last path segment such as "primary:Download/list.m3u", the text after
        // the last slash, "list.m3u", is used; with no slash the whole segment is kept.
        if (label.isBlank()) {
            label = if (fileUri != null) {
                val lastPathSegment = fileUri.lastPathSegment
                if (lastPathSegment != null) lastPathSegment.substringAfterLast('/', lastPathSegment)
                else PlaylistEntity.hostLabel(location)
            } else {
                PlaylistEntity.hostLabel(location)
            }
        }
        val content = createColumn()
        content.addView(createTextView(label, 25, bold = true), createLayoutParams(bottomDp = 12))
        // The live count appears for every non-XTREAM source, and for XTREAM only when live TV was
        // included.
        if (form.includeLive || source != PlaylistSource.XTREAM) {
            content.addView(createTextView("${summary.channels} live channels", 16, mutedTextColor), createLayoutParams(bottomDp = 8))
        }
        if (form.includeVod && source == PlaylistSource.XTREAM) {
            val movies = summary.movies
            val series = summary.series
            // When the movie and series counts are both zero, each line falls back to its category
            // count, or to a plain "included" note when that count is also zero.
            if (movies == 0 && series == 0) {
                val moviesText = if (summary.vodCategories > 0) "Movies (${summary.vodCategories} categories \u00b7 syncs in background)"
                else "Movies included (syncs in background)"
                val seriesText = if (summary.seriesCategories > 0) "Series (${summary.seriesCategories} categories \u00b7 syncs in background)"
                else "Series included (syncs in background)"
                content.addView(createTextView(moviesText, 16, mutedTextColor), createLayoutParams(bottomDp = 8))
                content.addView(createTextView(seriesText, 16, mutedTextColor), createLayoutParams(bottomDp = 8))
            } else {
                content.addView(createTextView("$movies movies", 16, mutedTextColor), createLayoutParams(bottomDp = 8))
                content.addView(createTextView("$series series", 16, mutedTextColor), createLayoutParams(bottomDp = 8))
            }
        }
        // The expiry and status lines appear only when their strings are non-empty.
        if (summary.expiry.isNotEmpty()) {
            content.addView(createTextView("Expires ${summary.expiry}", 15, mutedTextColor), createLayoutParams(bottomDp = 8))
        }
        val status = summary.status
        if (status.isNotEmpty()) {
            content.addView(createTextView("Status: $status", 15, mutedTextColor))
        }
        val backAction: () -> Unit = PlaylistAddDialogAction(this, 3)
        // The draft keeps the label as typed, which may be blank, while the derived label and the
        // location are passed to the add action separately.
        val draft = Draft(form.label, form.server, form.username, form.password, form.epg, form.fileUri, form.includeLive, form.includeVod)
        val addAction: () -> Unit = { MultiActionLambda(source, draft, location, label, this, summary)() }
        showDialog("Review playlist", source.title, content, null, "Back" to backAction, "Add playlist" to addAction)
    }

    /**
     * Lists every PlaylistSource in declaration order. Because rows follow PlaylistSource.entries,
     * rows[selectedType.ordinal] is the row of the current type, and that row gets initial focus
     * on TV.
     */
    fun showSourceChooser() {
        // Leaving the form drops its file callback and remembered focus, so picks are ignored here
        // and the next form starts from its default focus.
        onUriPicked = null
        lastFocusedLabel = null
        val content = createColumn()
        val rows = PlaylistSource.entries.map { source ->
            val texts = createColumn()
            texts.addView(createTextView(source.title, 17, bold = true))
            texts.addView(createTextView(source.description, 14, mutedTextColor), createLayoutParams(topDp = 4))
            val row = LinearLayout(activity)
            row.orientation = LinearLayout.HORIZONTAL
            row.gravity = Gravity.CENTER_VERTICAL
            row.isFocusable = true
            row.isClickable = true
            row.minimumHeight = dp(72)
            row.setPadding(dp(18), dp(12), dp(16), dp(12))
            row.background = createSelectorBackground(backgroundColor, false)
            row.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val chevron = createTextView("\u203a", 26, accentColor)
            chevron.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            row.addView(chevron)
            // Choosing a source switches selectedType and opens its form with no error; values
            // saved earlier for that type are restored there.
            row.setOnClickListener {
                selectedType = source
                showPlaylistForm(null)
            }
            content.addView(row, createLayoutParams(bottomDp = 10))
            row
        }
        val cancelAction: () -> Unit = PlaylistAddDialogAction(this, 5)
        // There is only a Cancel button, so showDialog skips the focus-group wiring.
        showDialog("Add playlist", "Choose a source", content, rows[selectedType.ordinal], "Cancel" to cancelAction)
    }

    /**
     * Rebuilds the details form for selectedType from its saved values, and shows error below the
     * scroll area when it is non-null. XTREAM gets server, username, password and two checkboxes;
     * STALKER gets portal, MAC and an optional serial; LOCAL gets a file button; any other type
     * gets only a playlist URL. Name and EPG fields appear for all types.
     */
    fun showPlaylistForm(error: String?) {
        val form = savedFormsByType[selectedType] ?: PlaylistFormState()
        val content = createColumn()
        val isPhone = isPhoneLayout
        val columns = LinearLayout(activity)
        columns.orientation = if (isPhone) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        columns.isBaselineAligned = false
        content.addView(columns)
        // Scrolls each newly focused view into place. The listener is added when the columns
        // attach and removed on detach, after checking isAlive, since a dead ViewTreeObserver
        // throws on removal.
        val focusScroller = ViewTreeObserver.OnGlobalFocusChangeListener { _, newFocus ->
            if (newFocus != null) scrollFocusedIntoView(newFocus)
        }
        columns.doOnAttach { attached ->
            val observer = attached.viewTreeObserver
            observer.addOnGlobalFocusChangeListener(focusScroller)
            attached.doOnDetach {
                if (observer.isAlive) observer.removeOnGlobalFocusChangeListener(focusScroller)
            }
        }
        val connectionColumn = createColumn()
        val optionsColumn = createColumn()
        if (isPhone) {
            columns.addView(connectionColumn, createLayoutParams())
            columns.addView(optionsColumn, createLayoutParams(topDp = 20))
        } else {
            columns.addView(connectionColumn, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(26) })
            columns.addView(optionsColumn, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        connectionColumn.addView(createTextView("Connection", 16, bold = true), createLayoutParams(bottomDp = 12))
        optionsColumn.addView(createTextView("Playlist options", 16, bold = true), createLayoutParams(bottomDp = 12))
        val inputs = LinkedHashMap<String, EditText>()
        val urlInputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        val serverInput = if (selectedType == PlaylistSource.LOCAL) {
            null
        } else {
            val serverLabel = when (selectedType) {
                PlaylistSource.XTREAM -> "Server URL"
                PlaylistSource.STALKER -> "Portal URL"
                else -> "Playlist URL"
            }
            createInput(inputs, connectionColumn, serverLabel, form.server, urlInputType, "https://")
        }
        val usernameInput = when (selectedType) {
            PlaylistSource.XTREAM -> createInput(inputs, connectionColumn, "Username", form.username, InputType.TYPE_CLASS_TEXT, "")
            PlaylistSource.STALKER -> createInput(inputs, connectionColumn, "Registered MAC address", form.username, InputType.TYPE_CLASS_TEXT, "00:1A:79:...")
            else -> null
        }
        val passwordInput = when (selectedType) {
            PlaylistSource.XTREAM -> createInput(
                inputs, connectionColumn, "Password", form.password,
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, ""
            )
            PlaylistSource.STALKER -> createInput(
                inputs, connectionColumn, "Serial number (optional)", form.password,
                InputType.TYPE_CLASS_TEXT, "Device SN (optional)"
            )
            else -> null
        }
        val fileButton: TextView?
        if (selectedType == PlaylistSource.LOCAL) {
            val lastPathSegment = form.fileUri?.lastPathSegment
            val fileLabel = if (lastPathSegment != null) lastPathSegment.substringAfterLast('/', lastPathSegment) else "Choose file"
            // The label is the picked file name or "Choose file"; onUriPicked updates it in place
            // when onUriSelected delivers a new pick.
            val button = createButton(fileLabel, false, PlaylistAddDialogAction(this, 2))
            fileButton = button
            onUriPicked = { uri ->
                val segment = uri.lastPathSegment
                button.text = segment?.substringAfterLast('/', segment) ?: "Choose file"
            }
            connectionColumn.addView(button, createLayoutParams(50))
        } else {
            fileButton = null
            onUriPicked = null
        }
        val labelInput = createInput(inputs, optionsColumn, "Playlist name (optional)", form.label, InputType.TYPE_CLASS_TEXT, "")
        val epgInput = createInput(inputs, optionsColumn, "EPG URL (optional)", form.epg, urlInputType, "")
        val liveBox = if (selectedType == PlaylistSource.XTREAM) createCheckBox(optionsColumn, "Include Live TV", form.includeLive) else null
        val vodBox = if (selectedType == PlaylistSource.XTREAM) createCheckBox(optionsColumn, "Include VOD", form.includeVod) else null
        // Only XTREAM has both a password and the checkboxes. There, the password's Done key and
        // its Down link both move focus to the live checkbox, and focusable in touch mode lets the
        // checkbox take that focus on phones.
        if (passwordInput != null && liveBox != null) {
            if (liveBox.id == View.NO_ID) liveBox.id = View.generateViewId()
            liveBox.isFocusableInTouchMode = true
            passwordInput.nextFocusDownId = liveBox.id
            passwordInput.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_DONE
            passwordInput.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    liveBox.requestFocus()
                    true
                } else {
                    false
                }
            }
        }
        // Keyboard Next goes from server to username to password when all three exist; a URL-only
        // source goes straight from its URL to the name field.
        if (serverInput != null && usernameInput != null && passwordInput != null) {
            serverInput.nextFocusForwardId = usernameInput.id
            usernameInput.nextFocusForwardId = passwordInput.id
        } else if (serverInput != null) {
            serverInput.nextFocusForwardId = labelInput.id
        }
        labelInput.nextFocusForwardId = epgInput.id
        // EPG is the last text field, so its key shows Done.
        epgInput.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_DONE
        val errorView = createTextView(error ?: "", 14, Color.rgb(255, 152, 155))
        errorView.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        // Uses GONE when there is no error, so the view takes no space.
        errorView.visibility = if (error != null) View.VISIBLE else View.GONE
        val backAction: () -> Unit = PendingAction(
            this, labelInput, serverInput, usernameInput, passwordInput, epgInput, liveBox, vodBox, 1
        )
        // Phones get no initial field focus. On TV focus returns to the last used field, else the
        // server field, else the file button.
        val initialFocus: View? = if (isPhone) {
            null
        } else {
            lastFocusedLabel?.let { inputs[it] } ?: serverInput ?: fileButton
        }
        val continueAction: () -> Unit = GroupPlaylistAction(
            this, errorView, fileButton, serverInput, usernameInput, passwordInput, labelInput, epgInput, liveBox, vodBox
        )
        // The two focus groups mirror the two columns, connection on the left and options on the
        // right, and drive the D-pad wiring in showDialog.
        showDialog(
            selectedType.title,
            "Playlist details",
            content,
            initialFocus,
            "Back" to backAction,
            "Continue" to continueAction,
            errorView,
            listOf(
                listOfNotNull(serverInput, usernameInput, passwordInput, fileButton),
                listOfNotNull(labelInput, epgInput, liveBox, vodBox)
            )
        )
    }

    /**
     * Shows a notice dialog, or calls the finish action at once when the user opted out earlier.
     * Nothing happens while a notice is pending, while the add dialog is open, or when the
     * activity is finishing or destroyed.
     */
    fun showDisclaimer() {
        if (disclaimerPending) return
        if (dialog != null) return
        if (activity.isFinishing || activity.isDestroyed) return
        // Set before the preference check, so later calls stop at the first guard whichever path
        // this call takes.
        disclaimerPending = true
        val cancelDisclaimer: () -> Unit = PlaylistAddDialogAction(this, 6)
        val finish: () -> Unit = PlaylistAddDialogAction(this, 7)
        val prefs = activity.applicationContext.getSharedPreferences("mitalin_legal_prefs", Activity.MODE_PRIVATE)
        if (prefs.getBoolean("playlist_disclaimer_dont_show_again", false)) {
            finish()
            return
        }
        // The activity is checked again before building views; in this case the finish action
        // still runs.
        if (activity.isFinishing || activity.isDestroyed) { finish(); return }

        val dp2px: (Int) -> Int = PxConverter(activity, 2)
        val uiModeManager = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        val isTv = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            activity.packageManager.let { pm ->
                pm.hasSystemFeature("android.software.leanback") ||
                    pm.hasSystemFeature("android.hardware.type.television")
            }
        // Any dismissal, whether Cancel, a touch outside or Back, counts as cancelling unless the
        // OK handler cleared this flag first.
        var closedByBackdrop = true
        val d = android.app.Dialog(activity).apply {
            setOnDismissListener { if (closedByBackdrop) cancelDisclaimer() }
            requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
            setCanceledOnTouchOutside(true)
        }
        val root = android.widget.LinearLayout(activity).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(dp2px(24), dp2px(22), dp2px(24), dp2px(20))
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                cornerRadius = dp2px(16).toFloat()
                setColor(0xFF141821.toInt())
                setStroke(dp2px(1), 0x33FFFFFF)
            }
        }
        root.addView(android.widget.TextView(activity).apply {
            text = "Important Notice"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 19f
            typeface = android.graphics.Typeface.DEFAULT_BOLD
        })
        root.addView(android.widget.TextView(activity).apply {
            text = "Mitalin is strictly a media player and does not provide, host, sell, or distribute any TV channels, streams, movies, series, or playlists.\n\nYou must supply your own content from sources that you have the lawful right to access. Mitalin has no affiliation with any third-party IPTV or stream provider."
            setTextColor(0xD9FFFFFF.toInt())
            textSize = 13.5f
            setLineSpacing(0f, 1.2f)
            setPadding(0, dp2px(10), 0, dp2px(14))
        })

        val dontShowAgain = android.widget.CheckBox(activity).apply {
            text = "Don't show this again"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 13.5f
            isFocusable = true
            isClickable = true
            setPadding(dp2px(8), dp2px(6), dp2px(8), dp2px(6))
        }
        root.addView(dontShowAgain)

        val okButton = android.widget.TextView(activity).apply {
            text = "OK"
            gravity = android.view.Gravity.CENTER
            isFocusable = true
            isClickable = true
            setPadding(dp2px(16), dp2px(11), dp2px(16), dp2px(11))
            textSize = 14f
            typeface = android.graphics.Typeface.DEFAULT_BOLD
            setTextColor(0xFFFFFFFF.toInt())
            background = activity.getDrawable(R.drawable.btn_rounded_bg)
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp2px(14) }
            // Order matters: the preference is written only when the box is checked, and the flag
            // is cleared before dismiss so the dismiss listener does not also run the cancel
            // action. finish runs after the dialog is gone.
            setOnClickListener {
                if (dontShowAgain.isChecked) prefs.edit().putBoolean("playlist_disclaimer_dont_show_again", true).apply()
                closedByBackdrop = false
                d.dismiss()
                finish()
            }
        }
        root.addView(okButton)

        root.addView(android.widget.TextView(activity).apply {
            text = "Cancel"
            gravity = android.view.Gravity.CENTER
            isFocusable = true
            isClickable = true
            setPadding(dp2px(16), dp2px(10), dp2px(16), dp2px(10))
            textSize = 13.5f
            setTextColor(0xB3FFFFFF.toInt())
            background = activity.getDrawable(R.drawable.btn_rounded_bg)
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp2px(6) }
            setOnClickListener {
                d.dismiss()
            }
        })
        d.setContentView(root)
        // TV gets a fixed 440 dp width; other devices get 90% of the screen width, for example 972
        // px on a 1080 px wide display.
        val width = if (isTv) dp2px(440) else (activity.resources.displayMetrics.widthPixels * 0.9f).toInt()
        d.window?.setLayout(width, android.view.WindowManager.LayoutParams.WRAP_CONTENT)
        // A transparent window background lets the root's rounded corners show.
        d.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
        // OK takes focus once the dialog shows, so a D-pad can confirm directly.
        d.setOnShowListener {
            okButton.requestFocus()
        }
        d.show()
    }

    companion object {
        /**
         * Matches no-break space, zero-width space, zero-width non-joiner, zero-width joiner and
         * the zero-width no-break space (byte order mark).
         */
        val INVISIBLE_CHARS = "[\\u00A0\\u200B\\u200C\\u200D\\uFEFF]".toRegex()

        // Scrolls the focused field near the top of its enclosing ScrollView.
        private fun scrollFocusedIntoView(container: View) {
            // The 150 ms delay lets focus and layout settle before positions are read. The focused
            // view is looked up again at that time rather than taken from the argument.
            container.postDelayed({
                val focused = (container.rootView as? ViewGroup)?.findFocus() ?: return@postDelayed
                val scrollView = generateSequence(focused.parent) { it.parent }
                    .filterIsInstance<ScrollView>()
                    .firstOrNull() ?: return@postDelayed

                // Focused view's position relative to the ScrollView
                var desiredScrollY = 0
                var child: View? = focused
                // Adds each view's top going up the parent chain to get its offset inside the
                // ScrollView's content. A field at top 40 in a column at top 300 gives 340, so the
                // scroll goes to 332.
                while (child != null && child != scrollView) {
                    desiredScrollY += child.top
                    child = child.parent as? View
                }
                // Small margin above the field
                scrollView.smoothScrollTo(0, (desiredScrollY - 8).coerceAtLeast(0))
            }, 150)
        }
    }
    /**
     * Guards showDisclaimer against opening a second notice.
     */
    var disclaimerPending = false
}
