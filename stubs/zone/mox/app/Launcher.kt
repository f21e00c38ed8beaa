/*
 * Start launcher (not part of the app): starts MainActivity under Robolectric, its host here, the
 * way the phone does, installs the stand-ins, then plays the page from a script file: one bridge
 * call a line (method name, then its arguments; an argument in double quotes may hold spaces),
 * `wait MS` to let MS milliseconds of main-looper time pass, `get PATH [RANGE]` for a GET from
 * LocalServer; `@zip:DIR` and `@sig:DIR` as arguments stand for a folder zipped as a web-layer
 * bundle, base64, and the stand-in signer's signature of it. Prints each call's return value and
 * every event the page receives, in order. The tile server stand-in serves
 * https://tiles.example/demo.pmtiles (200 KB) meanwhile.
 * The launcher also plays the phone and its user: `camera W H` / `camera cancel` (the camera app
 * answers the open capture), `heard TEXT` (the speech engine hears TEXT), `back` (the back button),
 * `hang` (the page stops answering) and `net wifi|cell|none` (the default network changes). As the
 * system it starts the activities the app asks for, stops MainActivity when its task goes to the
 * back, and on the restart intent replaces MainActivity with a new one (the process lives on).
 *   mvn -q test-compile exec:exec -Dscript=stubs/sample.txt
 */
package zone.mox.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.view.KeyEvent
import android.widget.Button
import android.widget.TextView
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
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
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var main: ActivityController<MainActivity>
    private val a get() = main.get()
    private val bridge get() = shadowOf(a.web).getJavascriptInterface(MainActivity.BRIDGE)
    private var mainStopped = false
    private var bounce: ActivityController<BounceActivity>? = null
    private val toBackSeen = HashSet<Activity>()
    private var deadShown = false

    private var shown = 0

    private var spoken = 0

    private fun showEvents() {
        val s = RecordingWebView.scripts
        while (shown < s.size) {
            val js = s[shown++]
            if (!js.startsWith("window.moxEvent")) continue
            val ev = JSONObject(js.substringAfter('(').dropLast(1))
            // a photo: its length, not the base64 itself
            if (ev.has("jpeg")) ev.put("jpeg", "${Base64.getDecoder().decode(ev.getString("jpeg")).size} bytes")
            println("event $ev")
        }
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
            // New network callbacks hear the default network, as on registration.
            for (cb in connectivity().networkCallbacks) if (told.add(cb)) netNow?.let { tell(cb, it) }
            looper.idleFor(Duration.ofMillis(step))
            clock += step
            // GPS stand-in: a fix a second while recording, walking north.
            if (clock % 1000 == 0L && TrackService.up != null) {
                shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
                    Location(LocationManager.GPS_PROVIDER).apply { latitude = 59.9 + clock / 1e8; longitude = 30.3; accuracy = 5f
                        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
            }
            showEvents()
            system()
            left -= step
        } while (left > 0)
    }

    /** The system's part: started activities start, a task sent to the back stops MainActivity;
     *  and the dead screen is read out. */
    private fun system() {
        while (true) {
            val i = shadowOf(app).nextStartedActivity ?: break
            when (i.component?.className) {
                BounceActivity::class.java.name -> {
                    println("system: BounceActivity started")
                    bounce = Robolectric.buildActivity(BounceActivity::class.java, i).setup()
                }
                MainActivity::class.java.name -> {
                    bounce?.pause()?.stop()?.destroy(); bounce = null
                    if (!mainStopped) main.pause().stop()
                    main.destroy()
                    RecordingWebView.alive = true
                    startMain(i)
                    println("system: restart intent, old MainActivity destroyed, new one shows ${shadowOf(a.web).lastLoadedUrl}")
                }
            }
        }
        for (x in listOfNotNull(a, bounce?.get())) if (shadowOf(x).isTaskMovedToBack && toBackSeen.add(x)) {
            if (!mainStopped) { main.pause().stop(); mainStopped = true }
            println("system: task to the back, MainActivity stopped")
        }
        if (deadShown) return
        val texts = views(a.window.decorView, TextView::class.java)
        if (texts.any { it is Button }) {
            deadShown = true
            println("dead screen: ${texts.filter { it !is Button }.joinToString(" / ") { it.text }}; button: ${texts.single { it is Button }.text}")
        }
    }

    private fun startMain(i: Intent?) {
        main = Robolectric.buildActivity(MainActivity::class.java, i).setup()
        mainStopped = false; deadShown = false
    }

    // ---- the default network, as the system reports it ----
    private fun connectivity() = shadowOf(app.getSystemService(ConnectivityManager::class.java))
    private val told = HashSet<ConnectivityManager.NetworkCallback>()
    /** Robolectric's phone starts on a mobile network. */
    private var netNow: String? = "cell"

    private fun type(kind: String) = if (kind == "wifi") ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE
    private fun network(kind: String) = ShadowNetwork.newInstance(type(kind))
    private fun caps(kind: String) = ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addTransportType(if (kind == "wifi") NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (kind == "wifi") shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    private fun tell(cb: ConnectivityManager.NetworkCallback, kind: String) {
        val n = network(kind)
        cb.onAvailable(n)
        cb.onCapabilitiesChanged(n, caps(kind))
    }

    private fun net(kind: String): String {
        val now = kind.takeIf { it != "none" }
        if (now == netNow) return "unchanged"
        val cm = connectivity()
        if (now == null) cm.setActiveNetworkInfo(null) else {
            cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type(now), 0, true, NetworkInfo.State.CONNECTED))
            cm.setNetworkCapabilities(network(now), caps(now))
        }
        val was = netNow
        netNow = now
        // A new default network is announced; the last one is lost only when none follows.
        for (cb in cm.networkCallbacks) if (now != null) tell(cb, now) else was?.let { cb.onLost(network(it)) }
        return "default network: $kind"
    }

    // ---- the camera app answers the open capture ----
    private fun camera(args: List<String>): String {
        val req = shadowOf(a).nextStartedActivityForResult ?: return "no capture open"
        if (args[0] == "cancel") { shadowOf(a).receiveResult(req.intent, Activity.RESULT_CANCELED, null); return "cancelled" }
        val (w, h) = args.map { it.toInt() }
        @Suppress("DEPRECATION") val out = req.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val photo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        photo.setPixels(IntArray(w * h) { Color.rgb(it % w * 255 / w, it / w * 255 / h, 128) }, 0, w, 0, 0, w, h)
        app.contentResolver.openOutputStream(out)!!.use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent())
        return "a ${w}x$h photo written to $out"
    }

    // ---- the back button, as the phone delivers it: a key press, then the page's answer or the timeout ----
    private fun back(): String {
        val asks = { RecordingWebView.scripts.count { it.contains("window.moxBack") } }
        val before = asks()
        val to = shadowOf(a).isTaskMovedToBack
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        val asked = asks() > before
        pass(BackPolicy.ANSWER_TIMEOUT_ALIVE_MS + BackPolicy.ANSWER_SLACK_MS)
        return "page asked: $asked, task to the back: ${!to && shadowOf(a).isTaskMovedToBack}"
    }

    @Test fun play() {
        KeystoreStandIn.install()
        Air.install()
        Mic.install()
        // Battery stand-in: the sticky broadcast the system keeps, at 80 %.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 80).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100))
        // Every phone has an ANDROID_ID.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "%016x".format(kotlin.random.Random.nextLong()))
        // The launcher plays the network callbacks itself.
        connectivity().setNetworkCallbacksEnabled(false)
        val tiles = java.nio.file.Files.createTempDirectory("tiles").toFile()
        File(tiles, "demo.pmtiles").writeBytes(kotlin.random.Random(7).nextBytes(200_000))
        val server = try { TileServer(tiles).start() } catch (e: Exception) { println("tile server stand-in: $e"); null }
        shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, 4096).requestedPermissions!!)
        startMain(null)
        println("page ${shadowOf(a.web).lastLoadedUrl}")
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
            val played = when (tok[0]) {
                "wait" -> { println("wait ${args[0]}"); pass(args[0].toLong()); continue }
                "get" -> get(args[0], args.getOrNull(1))
                "camera" -> camera(args)
                "heard" -> SpeechEngine.hear(args[0])
                "back" -> back()
                "hang" -> { RecordingWebView.alive = false; "the page stops answering" }
                "net" -> net(args[0])
                else -> null
            }
            if (played != null) { println("$line -> $played"); pass(0); continue }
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
