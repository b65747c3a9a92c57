package tv.mitalin.iptv.data

class ReminderStore
{
    // The empty companion allows extension functions to be called as ReminderStore.name.
    companion object
}
