/*
 * Supplies one of three values for the login screen, chosen by variant. Variant 0 gives a playlist
 * setup dialog wired to the activity's commit function. Variant 1 gives an account API client
 * keyed by a device id. Any other variant moves to the next screen and returns Unit.
 */
package app.login

import android.provider.Settings
import app.settings.PlaylistSetupDialog
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import tv.mitalin.iptv.data.AccountApiClient
import tv.mitalin.iptv.ui.login.LoginActivity

class LoginLambda(
    val activity: LoginActivity,
    val variant: Int
) : () -> Any {
    override fun invoke(): Any =
        when (variant) {
            // The commit reference is built with variant 0, so committing from this dialog saves
            // in the LoginActivity's lifecycle scope.
            0 -> PlaylistSetupDialog(
                activity,
                activity,
                activity.profileResultLauncher,
                PlaylistCommitReference(
                    5,
                    activity,
                    LoginActivity::class.java,
                    "commit",
                    "commit(Ltv/mitalin/iptv/data/db/PlaylistEntity;ZZLtv/mitalin/iptv/data/M3uParser\$ParseResult;Lkotlin/jvm/functions/Function0;)V",
                    0,
                    0
                )
            )

            1 -> {
                val sharedPreferences = activity.getSharedPreferences("mitalin_install", 0)

                // A stored id is always used first.
                val id = sharedPreferences.getString("id", null) ?: run {
                    // The id is lowercased before the checks. It must parse as a hexadecimal
                    // ULong, which allows at most 16 digits, must be nonzero, and must not be the
                    // one excluded value; for example, "0000000000000000" is rejected.
                    val androidId = Settings.Secure.getString(activity.contentResolver, "android_id")
                        ?.lowercase(Locale.ROOT)
                    // A usable ANDROID_ID gives a stable hashed id; otherwise a random id is stored
                    if (androidId != null && androidId != "9774d56d682e549c" &&
                        androidId.toULongOrNull(16).let { it != null && it != 0uL }
                    ) {
                        // The hash covers the package name as well as the ANDROID_ID, so the
                        // resulting id differs between packages. This id is not stored; it is
                        // recomputed on each call.
                        val digest = MessageDigest.getInstance("SHA-256")
                            .digest("${activity.packageName}:account-device:$androidId".toByteArray(Charsets.UTF_8))
                        "android-" + digest.joinToString("", transform = HexByteFormatter.HEX_FORMATTER)
                    } else {
                        // Only the random id is saved, so later calls reuse it instead of making a
                        // new one.
                        UUID.randomUUID().toString().also {
                            sharedPreferences.edit().putString("id", it).apply()
                        }
                    }
                }

                AccountApiClient(null, id)
            }

            else -> {
                // Unit is returned because invoke must produce an Any.
                activity.navigateNext()
                Unit
            }
        }
}
