// Stand-in for the family website, which can't be had here: a folder's files over HTTPS with Basic auth.
package stubs

import com.sun.net.httpserver.BasicAuthenticator
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import javax.net.ssl.SSLContext

object FamilySite {
    fun start(dir: File, user: String, password: String): HttpsServer =
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
            createContext("/") { exchange ->
                val body = File(dir, exchange.requestURI.path).takeIf { it.isFile }?.readBytes()
                exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                body?.let(exchange.responseBody::write)
                exchange.close()
            }.authenticator = object : BasicAuthenticator("family") {
                override fun checkCredentials(name: String, secret: String) = name == user && secret == password
            }
            start()
        }
}
