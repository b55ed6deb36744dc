/*
 * Decides which URLs the WebView may open: only https URLs whose host equals, or is a subdomain
 * of, the built-in domain or a remotely supplied one, after each domain is normalized.
 */
package cloud.zendenor.family

import java.net.URI

/** Allows https URLs on the built-in domain plus only current remote-configured allowed domains. */
class NavigationPolicy(remoteDomains: Set<String>) {
    private val domains = (setOf(BUILT_IN_DOMAIN) + remoteDomains).mapNotNull(::normalizeDomain).toSet()

    fun allows(url: String): Boolean {
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        if (uri.scheme?.lowercase() != "https") return false
        val host = uri.host?.lowercase() ?: return false
        // The dot in the suffix test means x.a.b matches a.b, but xa.b does not.
        return domains.any { host == it || host.endsWith(".$it") }
    }

    companion object {
        const val BUILT_IN_DOMAIN = "larkin.example"
        fun normalizeDomain(value: String): String? {
            val domain = value.trim().lowercase()
            // For example " Foo.Org " becomes foo.org, while localhost, a.b/c and a.b:443 become
            // null.
            return domain.takeIf { it.isNotEmpty() && '/' !in it && ':' !in it && !it.any { c -> c.isWhitespace() } && '.' in it }
        }
    }
}
