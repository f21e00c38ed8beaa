/*
 * Stand-in for the maker's tile server, which can't be had here: an HTTPS server on loopback,
 * port 443, serving the files of one folder with Content-Length. The name tiles.example points at
 * 127.0.0.1 through the JVM's hosts-file setting (stubs/tiles/hosts), and its certificate
 * (stubs/tiles/server.p12, a stand-in made for this) is trusted through the trust-store settings
 * (stubs/tiles/trust.p12); both are set in pom.xml for the tests and the launcher.
 */
package zone.mox.app

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class TileServer(private val root: File) {
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 8)

    fun start(): TileServer {
        val pass = "standin".toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply { File("stubs/tiles/server.p12").inputStream().use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        server.createContext("/") { x ->
            val f = File(root, x.requestURI.path.removePrefix("/"))
            if (!f.isFile || !f.canonicalPath.startsWith(root.canonicalPath + File.separator)) {
                x.sendResponseHeaders(404, -1)
            } else {
                x.sendResponseHeaders(200, f.length())
                x.responseBody.use { o -> f.inputStream().use { it.copyTo(o) } }
            }
            x.close()
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)
}
