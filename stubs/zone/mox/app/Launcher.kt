/*
 * Start launcher (not part of the app): starts MainActivity under Robolectric, its host here, the
 * way the phone does, installs the stand-ins, then plays the page from a script file: one bridge
 * call a line (method name, then its arguments; an argument in double quotes may hold spaces),
 * `wait MS` to let MS milliseconds of main-looper time pass, `get PATH [RANGE]` for a GET from
 * LocalServer; `@zip:DIR` and `@sig:DIR` as arguments stand for a folder zipped as a web-layer
 * bundle, base64, and the stand-in signer's signature of it. Prints each call's return value and every event the page receives, in order. The
 * tile server stand-in serves https://tiles.example/demo.pmtiles (200 KB) meanwhile.
 *   mvn -q test-compile exec:exec -Dscript=stubs/sample.txt
 */
package zone.mox.app

import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration
import java.util.Base64
import kotlin.system.exitProcess

object Launcher {
    @JvmStatic fun main(args: Array<String>) {
        System.setProperty("mox.script", args.firstOrNull() ?: "stubs/sample.txt")
        val r = JUnitCore().run(Play::class.java)
        r.failures.forEach { println("FAILED: ${it.trace}") }
        exitProcess(if (r.wasSuccessful()) 0 else 1)
    }
}

@RunWith(org.robolectric.RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, NodeRadioGatt::class, NodePairDevice::class])
class Play {
    private var shown = 0

    private var spoken = 0

    private fun showEvents() {
        val s = RecordingWebView.scripts
        while (shown < s.size) { val js = s[shown++]; if (js.startsWith("window.moxEvent")) println("event ${js.substringAfter('(').dropLast(1)}") }
        val said = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList } ?: return
        while (spoken < said.size) println("spoken ${said[spoken++]}")
    }

    private var clock = 0L

    private fun pass(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = ms
        do {
            val step = minOf(left, 100L)
            Thread.sleep(5)
            ServiceHost.run()
            SpeechEngine.initNew()
            looper.idleFor(Duration.ofMillis(step))
            clock += step
            // GPS stand-in: a fix a second while recording, walking north.
            if (clock % 1000 == 0L && TrackService.up != null) {
                shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)).simulateLocation(
                    Location(LocationManager.GPS_PROVIDER).apply { latitude = 59.9 + clock / 1e8; longitude = 30.3; accuracy = 5f
                        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
            }
            showEvents()
            left -= step
        } while (left > 0)
    }

    @Test fun play() {
        val app = RuntimeEnvironment.getApplication()
        KeystoreStandIn.install()
        Air.install()
        Mic.install()
        // Battery stand-in: the sticky broadcast the system keeps, at 80 %.
        app.sendStickyBroadcast(android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
            .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 80).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100))
        val tiles = java.nio.file.Files.createTempDirectory("tiles").toFile()
        File(tiles, "demo.pmtiles").writeBytes(kotlin.random.Random(7).nextBytes(200_000))
        val server = try { TileServer(tiles).start() } catch (e: Exception) { println("tile server stand-in: $e"); null }
        shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, 4096).requestedPermissions!!)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("page ${shadowOf(a.web).lastLoadedUrl}")
        val bridge = shadowOf(a.web).getJavascriptInterface(MainActivity.BRIDGE)
        pass(0)
        for (line in File(System.getProperty("mox.script")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            val tok = Regex("\"(?:[^\"\\\\]|\\\\.)*\"|\\S+").findAll(line).map { it.value }.toList()
            val args = tok.drop(1).map { when {
                it.startsWith("\"") -> JSONTokener(it).nextValue() as String
                // a folder zipped as a web-layer bundle, and the stand-in signer's signature of it
                it.startsWith("@zip:") -> Base64.getEncoder().encodeToString(OtaSigner.zip(File(it.substring(5))))
                it.startsWith("@sig:") -> Base64.getEncoder().encodeToString(OtaSigner.sign(OtaSigner.zip(File(it.substring(5)))))
                else -> it
            } }
            if (tok[0] == "wait") { println("wait ${args[0]}"); pass(args[0].toLong()); continue }
            if (tok[0] == "get") { println("$line -> ${get(args[0], args.getOrNull(1))}"); continue }
            val m = bridge.javaClass.methods.firstOrNull { it.name == tok[0] && it.parameterCount == args.size }
            if (m == null) { println("$line -> no such call"); continue }
            val typed = m.parameterTypes.zip(args).map { (t, v) ->
                when (t) { Boolean::class.java -> v.toBoolean(); Int::class.java -> v.toInt(); Long::class.java -> v.toLong(); else -> v }
            }
            val res = try { m.invoke(bridge, *typed.toTypedArray()) } catch (e: java.lang.reflect.InvocationTargetException) { "threw ${e.cause}" }
            println("$line -> ${if (m.returnType == Void.TYPE) "ok" else res}")
            pass(0)
        }
        server?.stop()
    }

    /** A GET from LocalServer: its status line, Content-Range if any, and the body's length. */
    private fun get(path: String, range: String?): String {
        val (status, hdr, body) = LocalGet.get(path, range = range)
        return "$status${hdr["content-range"]?.let { ", Content-Range: $it" } ?: ""}, ${body.size} bytes"
    }
}
