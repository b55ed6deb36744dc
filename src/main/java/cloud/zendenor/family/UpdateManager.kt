/*
 * Sends HTTP GETs with a Basic Authorization header. fetchText decodes the body as UTF-8, and
 * downloadApk copies it into update.apk in the given folder. Any reply other than 200, and any
 * exception, ends in null.
 */
package cloud.zendenor.family

import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

/** Fetches the site's files with Basic auth. */
object UpdateManager {
    fun fetchText(url: String, auth: Pair<String, String>): String? =
        runCatching { open(url, auth)?.use { it.readBytes().decodeToString() } }.getOrNull()

    fun downloadApk(dir: File, url: String, auth: Pair<String, String>): File? {
        val apk = File(dir, "update.apk")
        // After a failure the partial update.apk is deleted.
        return runCatching { open(url, auth)?.use { input -> apk.outputStream().use(input::copyTo); apk } }
            .getOrNull() ?: run { apk.delete(); null }
    }

    private fun open(url: String, auth: Pair<String, String>): InputStream? {
        val connection = URL(url).openConnection() as HttpURLConnection
        // The header holds "user:password" in Base64, so "a:b" becomes "YTpi".
        val credentials = Base64.getEncoder().encodeToString("${auth.first}:${auth.second}".toByteArray())
        connection.setRequestProperty("Authorization", "Basic $credentials")
        if (connection.responseCode == HttpURLConnection.HTTP_OK) return connection.inputStream
        // On a refusal such as 401 the connection is released here. On success, the caller's use
        // closes the stream.
        connection.disconnect()
        return null
    }
}
