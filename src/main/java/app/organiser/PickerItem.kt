package app.organiser

/**
 * groupId is only meaningful for group rows and streamId only for channel rows; the other keeps
 * its default.
 */
data class PickerItem(val isGroupRow: Boolean, val groupId: String = "", val streamId: Int = 0, val title: String, val subtitle: String, val checked: Boolean, val alreadyInGroup: Boolean)
