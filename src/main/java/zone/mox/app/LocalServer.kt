package zone.mox.app

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Минимальный HTTP-сервер на 127.0.0.1 (по умолчанию порт 8123). Отдаёт офлайн-карты из
 * `filesDir/maps`, OTA-слой из `filesDir/web`, иначе файлы из APK-ассетов через кеш на диске.
 * Поддерживает Range-запросы.
 */
class LocalServer(private val ctx: Context, val port: Int = 8123) {
    /**
     * Кеш распакованных ассетов — под lastUpdateTime пакета; кеши прежних версий удаляются
     * целиком в purgeOldAssetsCache.
     */
    private val assetsCache: File by lazy {
        // If package info fails, all versions share "assets_cache_0".
        val ver = try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).lastUpdateTime } catch (e: Exception) { 0L }
        File(ctx.cacheDir, "assets_cache_$ver")
    }
    private fun purgeOldAssetsCache() {
        try {
            ctx.cacheDir.listFiles()?.forEach {
                // Reading assetsCache.name forces the lazy value, so the current version's
                // directory is the one kept.
                if (it.isDirectory && it.name.startsWith("assets_cache") && it.name != assetsCache.name)
                    it.deleteRecursively()
            }
        } catch (e: Exception) {
        }
    }

    fun start() {
        // Гигиена: снять устаревший или битый OTA-слой /web.
        purgeStaleOverride()
        purgeOldAssetsCache()
        // Стартуем и ждём bind сокета, чтобы первые запросы не получили отказ соединения;
        // ожидание ограничено 3 секундами.
        val ready = CountDownLatch(1)
        thread(isDaemon = true, name = "mox-http") {
            var ss: ServerSocket? = null
            try {
                ss = ServerSocket(port, 16, InetAddress.getByName("127.0.0.1"))
                Log.i("mox", "LocalServer на $port")
                ready.countDown()
                while (true) {
                    val s = ss!!.accept()
                    // Errors are swallowed per connection so they never reach the thread's
                    // uncaught-exception handler.
                    thread(isDaemon = true) { try { handle(s) } catch (e: Exception) { } }
                }
            } catch (e: Exception) {
                Log.e("mox", "LocalServer упал: $e")
                // Инстанс больше не слушает: закрываем сокет и чистим static `running`, чтобы
                // следующий shared() создал свежий инстанс, а не вернул мёртвый.
                try { ss?.close() } catch (e2: Exception) { }
                // Clear the static only while it still points at this instance, so a newer
                // instance registered later is not dropped.
                if (running === this) running = null
                // Release the latch on failure as well, so start() returns right away instead of
                // waiting out the full 3 seconds.
                ready.countDown()
            }
        }
        // The await result is ignored: start() returns after the bind, after a failure, or after 3
        // seconds, whichever comes first.
        ready.await(3, TimeUnit.SECONDS)
    }

    /**
     * Снимает OTA-слой из `filesDir/web` (флаг `webVer` + каталог), если он не установлен на диске
     * или старее текущей сборки.
     */
    private fun purgeStaleOverride() {
        try {
            val webDir = File(ctx.filesDir, "web")
            val prefs = ctx.getSharedPreferences("mox", Context.MODE_PRIVATE)
            // Флаг `webVer` указывает на слой, которого на диске нет, — сбрасываем флаг.
            if (prefs.contains("webVer") || webDir.exists() || File(ctx.filesDir, "web.old").exists()) {
                val installedVer = prefs.getString("webVer", "") ?: ""
                val installed = OtaPolicy.installed(ctx.filesDir, installedVer)
                if (installed.isEmpty() && installedVer.isNotEmpty()) {
                    prefs.edit().remove("webVer").apply()
                    Log.w("mox", "OTA-слой $installedVer на диске не найден (сбой подмены) — работает слой сборки")
                }
            }
            if (webDir.isDirectory) {
                // A missing or non-numeric webVer becomes 0, which never triggers removal.
                val deployed = prefs.getString("webVer", "")?.toLongOrNull() ?: 0L
                val built = BuildConfig.WEB_TS
                if (deployed > 0 && deployed < built) {
                    webDir.deleteRecursively()
                    prefs.edit().remove("webVer").apply()
                    Log.i("mox", "OTA-копия $deployed старее сборки $built — снята")
                }
            }
        } catch (e: Exception) {
        }
    }

    private fun handle(s: Socket) {
        s.use {
            val r = BufferedReader(InputStreamReader(it.getInputStream()))
            val req = r.readLine() ?: return
            var range: String? = null
            // Защита от DNS-rebinding: сервер слушает только loopback, но любая страница может
            // обратиться к 127.0.0.1. Принимаем лишь Host == "127.0.0.1:PORT", иначе 404.
            var host: String? = null
            var hdr: String?
            while (r.readLine().also { hdr = it }?.isNotEmpty() == true) {
                if (hdr!!.startsWith("Range:", ignoreCase = true)) range = hdr!!.substringAfter(':').trim()
                if (hdr!!.startsWith("Host:", ignoreCase = true)) host = hdr!!.substringAfter(':').trim()
            }
            val o = it.getOutputStream()
            // The Host must match exactly with the port, so "localhost:8123" is rejected.
            if (host != "127.0.0.1:$port") {
                o.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nX-Content-Type-Options: nosniff\r\n\r\n".toByteArray()); return
            }
            // A request that is not GET closes the connection without a response.
            val m = Regex("GET\\s+(\\S+)").find(req) ?: return
            var path = m.groupValues[1].substringBefore('?').removePrefix("/")
            if (path.isEmpty()) path = OtaPolicy.ENTRY
            // Защита от выхода за пределы каталогов.
            if (path.contains("..")) { o.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nX-Content-Type-Options: nosniff\r\n\r\n".toByteArray()); return }
            // Офлайн-карты из filesDir/maps: только допустимые типы и только внутри каталога maps.
            MapsPolicy.serveMime(path)?.let { mime ->
                val mapsDir = File(ctx.filesDir, "maps")
                val local = File(mapsDir, path)
                // Adding the separator keeps sibling directories such as "maps2", and the maps
                // directory itself, from passing the prefix test.
                val inFilesMaps = try { local.canonicalPath.startsWith(mapsDir.canonicalPath + File.separator) } catch (e: Exception) { false }
                if (inFilesMaps && local.isFile) { serveFile(o, local, range, mime); return }
            }
            val updated = File(ctx.filesDir, "web/$path")
            // An empty override file is skipped and the asset is served instead.
            if (updated.isFile && updated.length() > 0) { serveFile(o, updated, range, mime(updated.name)); return }
            // The path is tried as given, then under "assets/".
            val rel = resolve(path) ?: resolve("assets/$path") ?: run {
                o.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nX-Content-Type-Options: nosniff\r\n\r\n".toByteArray()); return
            }
            // stream asset → persistent cache → serveFile (Range корректен, кеш на версию установки)
            val cf = File(assetsCache, rel)
            // A zero-length cache entry counts as missing, so an empty asset is copied again on
            // every request.
            if (!cf.isFile || cf.length() == 0L) {
                cf.parentFile?.mkdirs()
                // Each request copies to a temp file of its own thread, so two first requests for
                // the same asset never write into one file.
                val tmp = File(cf.parentFile, cf.name + "." + Thread.currentThread().id + ".tmp")
                ctx.assets.open(rel).use { input -> tmp.outputStream().use { o -> val b = ByteArray(262144); var n: Int; while (input.read(b).also { n = it } > 0) o.write(b, 0, n) } }
                // The copy goes to a .tmp name first, so a partly written file never carries the
                // name that the check above treats as a ready cache entry.
                tmp.renameTo(cf)
            }
            serveFile(o, cf, range, mime(cf.name))
        }
    }

    private fun serveFile(o: OutputStream, f: File, range: String?, mime: String) {
        val total = f.length()
        var start = 0L; var end = total - 1L; var status = "200 OK"; var extra = "Accept-Ranges: bytes\r\n"
        // Only the first "start-end" pair is matched, so a multi-range header is served as a
        // single range.
        val m = range?.let { Regex("bytes=(\\d+)-(\\d*)").find(it) }
        if (m != null) {
            start = m.groupValues[1].toLong()
            // An open-ended range is clamped to the last byte: with 1000 bytes, "bytes=100-" gives
            // 206, Content-Range 100-999/1000 and Content-Length 900.
            end = minOf(m.groupValues[2].toLongOrNull() ?: end, end)
            // A range that starts past the last byte, or ends before it starts, cannot be served.
            if (start > end) { o.write("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */$total\r\nContent-Length: 0\r\n$NOSNIFF\r\n".toByteArray()); return }
            status = "206 Partial Content"
            extra = "Content-Range: bytes $start-$end/$total\r\nAccept-Ranges: bytes\r\n"
        }
        val len = end - start + 1
        // X-Content-Type-Options: nosniff — браузер не должен угадывать MIME отдаваемых байтов.
        val hdr = "HTTP/1.1 $status\r\nContent-Type: $mime\r\nContent-Length: $len\r\n${NOSNIFF}Connection: close\r\n$extra\r\n"
        o.write(hdr.toByteArray())
        RandomAccessFile(f, "r").use { raf ->
            raf.seek(start)
            val b = ByteArray(262144); var rem = len
            // Stops early if the file ends before len bytes have been sent.
            while (rem > 0) { val n = raf.read(b, 0, minOf(b.size.toLong(), rem).toInt()); if (n <= 0) break; o.write(b, 0, n); rem -= n }
        }
        o.flush()
    }

    private fun resolve(rel: String): String? = try { ctx.assets.open(rel).close(); rel } catch (e: Exception) { null }
    private fun mime(p: String) = when {
        p.endsWith(".html") -> "text/html; charset=utf-8"; p.endsWith(".js") -> "application/javascript"
        p.endsWith(".css") -> "text/css"; p.endsWith(".json") -> "application/json"
        p.endsWith(".woff2") -> "font/woff2"; p.endsWith(".wasm") -> "application/wasm"
        p.endsWith(".png") -> "image/png"; p.endsWith(".pbf") -> "application/x-protobuf"
        else -> "application/octet-stream"
    }

    companion object {
        // Заголовок запрета MIME-sniffing.
        const val NOSNIFF = "X-Content-Type-Options: nosniff\r\n"
        // один инстанс на процесс
        @Volatile private var running: LocalServer? = null
        @Synchronized
        fun shared(ctx: Context, port: Int): LocalServer {
            val r = running
            // An existing instance is returned even when a different port is requested.
            if (r != null) return r
            // The application context keeps the process-wide instance from holding a shorter-lived
            // context.
            return LocalServer(ctx.applicationContext, port).also {
                running = it
                it.start()
            }
        }
    }
}
