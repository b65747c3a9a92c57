/*
 * Stores multiview snapshots as Gson JSON in private preferences, under one key for each active
 * profile and slot. save caps the slot list at nine before writing. load reads the entry and hands
 * it to decode, which checks the enum names, rebuilds nine deduplicated slots and clamps the
 * indexes, yielding null on any failure.
 */
package tv.mitalin.iptv.ui.multiview

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

class MultiviewStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("multiview_layouts", Context.MODE_PRIVATE)

    /**
     * Read once at construction, so keys look like Default:0 and a later profile change is not
     * seen by this instance.
     */
    private val profile: String = context
        .getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
        .getString("active_profile", "Default") ?: "Default"

    private val gson = Gson()

    fun load(slot: Int = 0): MultiviewSnapshot? {
        val raw = prefs.getString("$profile:$slot", null) ?: return null
        return decode(raw)
    }

    fun save(value: MultiviewSnapshot, slot: Int = 0) {
        // Only slots 0 to 3 are accepted; any other value throws before anything is written.
        require(slot in 0 until 4)
        prefs.edit()
            .putString("$profile:$slot", gson.toJson(value.copy(slots = value.slots.take(9))))
            .apply()
    }

    fun decode(raw: String): MultiviewSnapshot? = runCatching {
        // A corrupt or unknown stored value yields null instead of an exception.
        if (raw.length > MAX_RAW_LENGTH) return null

        val parsed = gson.fromJson(raw, MultiviewSnapshot::class.java) ?: return null
        // Values stored without a version fall back to the automatic layout.
        val layout = MultiviewLayout.valueOf(parsed.layout).let { if (!raw.contains("\"version\"")) MultiviewLayout.AUTOMATIC else it }
        // Unknown names throw and reject the whole value.
        OverlayCorner.valueOf(parsed.corner)
        OverlaySize.valueOf(parsed.size)

        // Invalid or repeated ids leave their slot empty.
        val seen = LinkedHashSet<MultiviewSourceId>()
        // Always exactly nine entries: a stored list of two fills at most the first two and leaves
        // seven nulls, and a repeated id keeps only its first position.
        val slots = List(9) { index ->
            parsed.slots.getOrNull(index)
                ?.takeIf { it.playlistId > 0 && it.streamId >= 0 && seen.add(it) }
        }

        parsed.copy(
            layout = layout.name,
            version = 2,
            focused = parsed.focused.coerceIn(0, layout.capacity - 1),
            slots = slots,
            enlarged = parsed.enlarged?.takeIf { it in slots.indices && slots[it] != null && layout == MultiviewLayout.AUTOMATIC },
            order = (parsed.order ?: emptyList())
                .filter { it in 0 until 9 }
                .toList()
                .take(9),
        )
    }.getOrNull()

    private companion object {
        const val MAX_RAW_LENGTH = 32 * 1024
    }
}
