/*
 * Each parser wraps its JSON reading in runCatching, so bad text, a missing key or an unparsable
 * timestamp gives the empty default instead of throwing. One bad entry drops the whole array.
 */
package cloud.zendenor.family

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant

/** Reads the family site's JSON files; other text gives nothing. */
object RemoteConfig {
    fun parseAllowedDomains(text: String): Set<String> = runCatching {
        val array = JSONArray(text)
        (0 until array.length()).map(array::getString).toSet()
    }.getOrDefault(emptySet())

    fun parseRelease(text: String): AppRelease? = runCatching {
        JSONObject(text).run { AppRelease(getInt("versionCode"), getString("versionName"), getString("apkUrl")) }
    }.getOrNull()

    fun parseNotifications(text: String): List<NotificationMessage> = runCatching {
        val array = JSONArray(text)
        (0 until array.length()).map(array::getJSONObject).map {
            // Instant.parse needs an ISO-8601 instant, so a value like "soon" empties the whole
            // list.
            NotificationMessage(it.getString("id"), it.getString("title"), it.getString("body"), it.getString("url"),
                Instant.parse(it.getString("publishAt")))
        }
    }.getOrDefault(emptyList())
}
