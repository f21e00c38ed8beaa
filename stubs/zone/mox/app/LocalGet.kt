/*
 * A raw GET to the app's LocalServer, as the page's WebView sends it (launcher and tests only).
 */
package zone.mox.app

import java.net.Socket

object LocalGet {
    /** Status line, headers (names in lower case) and body. */
    fun get(path: String, host: String = "127.0.0.1:${MainActivity.PORT}", range: String? = null): Triple<String, Map<String, String>, ByteArray> {
        Socket("127.0.0.1", MainActivity.PORT).use { s ->
            s.getOutputStream().write(("GET $path HTTP/1.1\r\nHost: $host\r\n" +
                (range?.let { "Range: $it\r\n" } ?: "") + "\r\n").toByteArray())
            val all = s.getInputStream().readBytes()
            val cut = (0 until all.size - 3).first { all[it] == '\r'.code.toByte() && all[it + 2] == '\r'.code.toByte() && all[it + 1] == '\n'.code.toByte() }
            val head = String(all, 0, cut).split("\r\n")
            val hdr = head.drop(1).associate { it.substringBefore(':').lowercase() to it.substringAfter(':').trim() }
            return Triple(head[0], hdr, all.copyOfRange(cut + 4, all.size))
        }
    }
}
