/*
 * Sends its own task to the background, then polls every 100 ms. It waits until MainActivity has
 * stopped after this activity started, or no instance exists, and WebWatchPolicy.bounceGo agrees.
 * It then starts MainActivity in a fresh task and kills the process. Back presses are swallowed
 * throughout.
 */
package zone.mox.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.window.OnBackInvokedDispatcher

class BounceActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    private var startAt = 0L
    private var done = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // An empty callback swallows back on Android 13 and later. onBackPressed covers older
            // versions.
            onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT) {}
        }
        startAt = SystemClock.elapsedRealtime()
        // A throw counts as false. The result is only logged.
        val ok = try { moveTaskToBack(true) } catch (_: Exception) { false }
        Log.w("moxDbg", "сторож страницы: задача уведена в фон ($ok), жду onStop")
        handler.postDelayed(tick, 100)
    }

    // Polls until MainActivity has stopped (or is gone) long enough, then restarts the app.
    private val tick = object : Runnable {
        override fun run() {
            val now = SystemClock.elapsedRealtime()
            // A stop stamped before startAt is ignored. For example, startAt 5000 with stoppedAt
            // 4000 keeps polling, unless the instance is gone, which counts as stopped at startAt.
            val stopped = MainActivity.stoppedAt?.takeIf { it >= startAt }
                ?: if (MainActivity.instance == null) startAt else null
            if (WebWatchPolicy.bounceGo(now - startAt, stopped?.let { now - it })) {
                relaunch()
                return
            }
            handler.postDelayed(this, 100)
        }
    }

    private fun relaunch() {
        // The done flag keeps the relaunch and kill from running twice.
        if (done) return
        done = true
        Log.w("moxDbg", "сторож страницы: в фоне ${SystemClock.elapsedRealtime() - startAt} мс — запускаю MainActivity и завершаю процесс")
        try {
            // Launch errors are only logged, and the process is killed anyway.
            applicationContext.startActivity(Intent.makeRestartActivityTask(ComponentName(applicationContext, MainActivity::class.java)))
        } catch (e: Exception) {
            Log.w("moxDbg", "перезапуск: ${e.javaClass.simpleName}")
        }
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    @Deprecated("Android < 13")
    @Suppress("DEPRECATION") override fun onBackPressed() {}
}
