/*
 * Opens a single-choice dialog for one field of a ParentalPolicy: add-on mode, server mode,
 * maximum age or playlist mode. Each branch finds the field's current value in options and uses
 * its position as the preselected row. It then hands labels, that row, an action object and a
 * ParentalPolicyCallback to showChoiceDialog. The index comes from options but is shown against
 * labels, so both lists must hold the same choices in the same order.
 */
package app.settings

import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ParentalPolicy
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

// Opens the picker for one parental policy setting; caseIndex picks the setting.
class PolicyOptionsLambda(
    val activity: SettingsHubActivity,
    val labels: List<String>,
    val options: List<Any?>,
    val policy: ParentalPolicy,
    val subject: String,
    val repository: ParentalControl,
    val caseIndex: Int
) : Lambda<Any>(0), () -> Any {

    override fun invoke(): Any {
        when (caseIndex) {
            0 -> {
                val policy = this.policy
                val addonMode = policy.addonMode
                val options = this.options
                // indexOf compares with equals, so a null addonMode matches a null entry of
                // options if one exists.
                val indexOf = options.indexOf(addonMode)
                // A value missing from options gives -1, and the first row is preselected instead.
                // For example, options [A, B] with addonMode C gives 0.
                val index = if (indexOf < 0) 0 else indexOf
                val activity = this.activity
                val subject = this.subject
                val action = SettingsHubArgumentAction(activity, subject, 26)
                // The callback gets the same policy, options, repository and subject, plus its own
                // case number, 0 here.
                val callback = ParentalPolicyCallback(policy, options, repository, subject, activity, 0)
                activity.showChoiceDialog("Add-on access", labels, index, action, null, null, callback)
                return Unit
            }
            1 -> {
                val policy = this.policy
                val serverMode = policy.serverMode
                val options = this.options
                val indexOf = options.indexOf(serverMode)
                val index = if (indexOf < 0) 0 else indexOf
                val activity = this.activity
                val subject = this.subject
                val action = SettingsHubArgumentAction(activity, subject, 29)
                val callback = ParentalPolicyCallback(policy, options, repository, subject, activity, 1)
                activity.showChoiceDialog("Server access", labels, index, action, null, null, callback)
                return Unit
            }
            2 -> {
                val policy = this.policy
                val maxAge = policy.maxAge
                val options = this.options
                val indexOf = options.indexOf(maxAge)
                val index = if (indexOf < 0) 0 else indexOf
                val activity = this.activity
                val subject = this.subject
                val action = ProfileActionLambda(activity, subject, 2)
                val callback = ParentalPolicyCallback(policy, options, repository, subject, activity, 2)
                activity.showChoiceDialog("Maximum age", labels, index, action, null, null, callback)
                return Unit
            }
            else -> {
                val policy = this.policy
                val playlistMode = policy.playlistMode
                val options = this.options
                val indexOf = options.indexOf(playlistMode)
                val index = if (indexOf < 0) 0 else indexOf
                val activity = this.activity
                val subject = this.subject
                val action = ProfileActionLambda(activity, subject, 6)
                // This branch passes case number 4 to the callback, not 3, so the callback's
                // numbering differs from caseIndex here.
                val callback = ParentalPolicyCallback(policy, options, repository, subject, activity, 4)
                activity.showChoiceDialog("Playlist access", labels, index, action, null, null, callback)
                return Unit
            }
        }
    }

}
