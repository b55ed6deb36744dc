/*
 * Holds one notification's text, target URL and publish time.
 */
package cloud.zendenor.family

import java.time.Instant

data class NotificationMessage(
    val id: String,
    val title: String,
    val body: String,
    val url: String,
    val publishAt: Instant,
)
