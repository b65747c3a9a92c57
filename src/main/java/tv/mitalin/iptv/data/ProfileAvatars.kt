/*
 * Defines the selectable avatars and binds the active profile's avatar to a rail entry. binding
 * sets visibility and interactivity from entitlement, profile count and an appearance setting. It
 * then hands the icon and text to bindLabel and rewires D-pad focus among the given views.
 * bindLabel reads the active profile name from shared preferences and resolves its avatar through
 * avatarFor.
 */
package tv.mitalin.iptv.data

import android.content.Context
import android.view.View
import android.widget.TextView
import tv.mitalin.iptv.R

/** Helpers that bind the active profile's avatar to profile views. */
object ProfileAvatars {
    /**
     * Each option holds an id, drawable, display name and colour string. The first entry is the
     * fallback in avatarFor.
     */
    val avatars = listOf(
        AvatarOption("cyber_ninja", R.drawable.avatar_cyber_ninja, "Shadow Ninja", "#22D3EE"),
        AvatarOption("astro_cat", R.drawable.avatar_astro_cat, "Cosmic Cat", "#FB923C"),
        AvatarOption("neon_kitsune", R.drawable.avatar_neon_kitsune, "Neon Kitsune", "#EC4899"),
        AvatarOption("mecha_bot", R.drawable.avatar_mecha_bot, "Mecha Unit", "#10B981"),
        AvatarOption("pirate_skull", R.drawable.avatar_pirate_skull, "Captain Rogue", "#EF4444"),
        AvatarOption("arcane_wizard", R.drawable.avatar_arcane_wizard, "Arcane Mage", "#A855F7"),
        AvatarOption("samurai_wolf", R.drawable.avatar_samurai_wolf, "Ronin Wolf", "#F59E0B"),
        AvatarOption("retro_arcade", R.drawable.avatar_retro_arcade, "Pixel Hero", "#38BDF8"),
        AvatarOption("dragon_knight", R.drawable.avatar_dragon_knight, "Ember Dragon", "#F97316"),
        AvatarOption("arctic_panda", R.drawable.avatar_arctic_panda, "Frost Panda", "#06B6D4"),
        AvatarOption("phantom_ghost", R.drawable.avatar_phantom_ghost, "Specter", "#34D399"),
        AvatarOption("valkyrie", R.drawable.avatar_valkyrie, "Solar Valkyrie", "#FBBF24")
    )

    private val avatarsByKey = avatars.associateBy { it.id }

    fun binding(context: Context, avatarFrame: TextView?, views: ArrayList<View?>, showProfileName: Boolean): String {
        val p = EntitlementManager(context).isEntitlementValid()
        val ProfileRepository = ProfileRepository(context)
        val store = ProfileRepository.getActiveProfile()
        // exists is true only with a valid entitlement and more than one profile. Otherwise the
        // frame is drawn at 0.75 alpha.
        val exists = p && ProfileRepository.getProfiles().size > 1
        val sort = AppearanceSettings(context).isProfileShownInRail(context)
        // The frame is visible whenever the rail setting is on. It can take focus, clicks and
        // input only when exists is also true.
        val found = sort && exists

        if (avatarFrame != null) {
            avatarFrame.visibility = if (sort) View.VISIBLE else View.GONE
            avatarFrame.isFocusable = found
            avatarFrame.isFocusableInTouchMode = found
            avatarFrame.isClickable = found
            avatarFrame.isEnabled = found
            avatarFrame.alpha = if (exists) 1.0f else 0.75f
        }
        // Binding the label on the frame itself puts the avatar icon and name on the same view.
        bindLabel(context, avatarFrame, showProfileName)

        // Chain vertical focus through the visible, focusable views; the ends point to themselves.
        val focusable = views.filterNotNull()
            .filter { it.visibility == View.VISIBLE && it.isFocusable }
        // The focus chain is built after visibility is set, so a frame hidden above is left out.
        focusable.forEachIndexed { i, view ->
            view.nextFocusLeftId = view.id
            view.nextFocusUpId = if (i == 0) view.id else focusable[i - 1].id
            view.nextFocusDownId = if (i == focusable.lastIndex) view.id else focusable[i + 1].id
        }
        // The returned profile comes from ProfileRepository, whereas the label uses the name
        // stored in preferences.
        return store
    }

    /** Shows the active profile's avatar and, optionally, its name on the label. */
    fun bindLabel(context: Context, avatarLabel: TextView?, showProfileName: Boolean) {
        val sharedPreferences = context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
        // With no stored active profile, "Default" is used both to look up the avatar and as the
        // label text.
        val fallbackAvatarId = sharedPreferences.getString("active_profile", "Default")
            ?: "Default"
        if (avatarLabel != null) {
            val t = avatarFor(context, fallbackAvatarId)
            val drawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(context, t.drawableRes)?.mutate()
            if (drawable != null) {
                val d = context.resources.displayMetrics.density
                // setCompoundDrawablesRelative uses the drawable's own bounds, so they are set
                // here: 24 dp, or 48 px at density 2.0. If the drawable is null, no icon is shown.
                val sizePx = (24f * d).toInt()
                drawable.setBounds(0, 0, sizePx, sizePx)
            }
            avatarLabel.setCompoundDrawablesRelative(drawable, null, null, null)
            // When the name is hidden, the text is cleared rather than left as before.
            avatarLabel.text = if (showProfileName) fallbackAvatarId else ""
        }
    }

    /**
     * A null id returns false.
     */
    fun isKnownAvatar(avatarId: String?) = avatarId?.let(avatarsByKey::containsKey) == true

    fun avatarFor(context: Context, profileName: String): AvatarOption {
        val avatarId = ProfileAvatarStore(context).getAvatar(profileName)
        // A profile with no stored avatar, or an id not in the list, gets the first option.
        return avatarsByKey[avatarId] ?: avatars.first()
    }
}
