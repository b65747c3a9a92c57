/*
 * Gson type token keeping the List<Reminder> element type for generic parsing.
 */
package tv.mitalin.iptv.data

import com.google.gson.reflect.TypeToken

class AllRemindersTypeToken : TypeToken<List<Reminder>>()
