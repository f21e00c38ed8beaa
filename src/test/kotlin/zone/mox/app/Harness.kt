package zone.mox.app

import android.app.Application
import android.content.pm.PackageInfo
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Starts the app as the phone does and reads what reaches the page. */
object Harness {
    val app: Application get() = RuntimeEnvironment.getApplication()

    lateinit var controller: org.robolectric.android.controller.ActivityController<MainActivity>

    fun start(intent: android.content.Intent? = null): MainActivity {
        RecordingWebView.reset()
        KeystoreStandIn.install()
        // The process-wide singletons outlive one test's application: point them at this one.
        freshVault()
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        ServiceHost.reset()
        BleScanBudget.clear()
        TrackService.stop(app)
        TrackService.relayWatch.apply { up = null; reportAt = 0; downAt = 0; kickAt = 0; startAt = 0 }
        val pm = app.packageManager
        shadowOf(app).grantPermissions(*pm.getPackageInfo(app.packageName, 4096).requestedPermissions!!)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val a = controller.get()
        val server = LocalServer::class.java.getDeclaredField("running").apply { isAccessible = true }.get(null)
        LocalServer::class.java.getDeclaredField("ctx").apply { isAccessible = true }.set(server, app)
        return a
    }

    /** Vault as a new process finds it: nothing loaded yet. */
    fun freshVault() {
        for (f in listOf("store", "dev")) Vault::class.java.getDeclaredField(f).apply { isAccessible = true }.set(Vault, null)
    }

    val MainActivity.bridge get() = shadowOf(web).getJavascriptInterface(MainActivity.BRIDGE) as MainActivity.Bridge

    /** Lets main-looper time pass, with the system starting and stopping services meanwhile. */
    fun idle(ms: Long = 0) {
        ServiceHost.run()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        ServiceHost.run()
    }

    fun events(ev: String): List<JSONObject> = RecordingWebView.events().filter { it.optString("ev") == ev }

    fun asset(name: String) = File("src/main/assets/$name").readBytes()
}
