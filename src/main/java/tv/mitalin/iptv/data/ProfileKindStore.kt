/*
 * Opens the private SharedPreferences file "profile_kind" for this store.
 */
package tv.mitalin.iptv.data

import android.content.Context
import android.content.SharedPreferences

class ProfileKindStore(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("profile_kind", Context.MODE_PRIVATE)

}
