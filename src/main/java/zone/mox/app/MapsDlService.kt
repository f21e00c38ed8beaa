/*
 * Keeps a foreground service alive while map downloads run, so they continue with the screen off.
 * Callers bracket each download with begin and end, and report bytes through progress in between.
 * All shared state lives in the companion: busy counts open downloads, up points at the running
 * instance, and the progress fields feed the notification. onStartCommand promotes the service,
 * registers it as up and takes the locks. When the count reaches zero, or on a system timeout,
 * quit undoes those steps and stops the service.
 */
package zone.mox.app

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

class MapsDlService : Service() {

    /**
     * Both locks are null when not held; they are created in onStartCommand and cleared by quit or
     * onDestroy.
     */
    private var wake: PowerManager.WakeLock? = null
    private var wifi: WifiManager.WifiLock? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // A service started through startForegroundService must call startForeground promptly,
            // so this runs before the busy check.
            ServiceCompat.startForeground(
                this, NOTIF_ID, buildNotif(),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
            )
        } catch (e: Exception) {
            Log.w("moxDbg", "MapsDlService: startForeground: ${e.javaClass.simpleName}")
            quit(); return START_NOT_STICKY
        }
        // If end already dropped busy to zero before the service came up, there is nothing left to
        // cover, so it stops at once without taking locks.
        if (busy <= 0) { quit(); return START_NOT_STICKY }
        // Once up is set, begin no longer starts the service and progress and end reach this
        // instance.
        up = this
        locks(true)
        return START_NOT_STICKY
    }

    @SuppressLint("WakelockTimeout")
    private fun locks(on: Boolean) {
        if (on) {
            // The null guard stops a repeated onStartCommand from creating a second lock. Because
            // the lock is not reference counted, one release frees it. The 6 * 3600_000 ms timeout
            // caps it at six hours even if quit never runs.
            if (wake == null) try {
                wake = (getSystemService(Context.POWER_SERVICE) as PowerManager)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mox:mapsdl")
                    .apply { setReferenceCounted(false); acquire(6 * 3600_000L) }
            } catch (_: Exception) {}
            // Unlike the wake lock, the Wi-Fi lock has no timeout and is freed only by
            // locks(false).
            if (wifi == null) try {
                wifi = (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                    .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "mox:mapsdl")
                    .apply { setReferenceCounted(false); acquire() }
            } catch (_: Exception) {}
        } else {
            // The isHeld check skips a wake lock that already timed out. Exceptions are swallowed
            // so quit and onDestroy always reach their later steps.
            try { wake?.takeIf { it.isHeld }?.release() } catch (_: Exception) {}
            try { wifi?.takeIf { it.isHeld }?.release() } catch (_: Exception) {}
            // Clearing the fields lets a later locks(true) create fresh locks.
            wake = null; wifi = null
        }
    }

    private fun buildNotif(): android.app.Notification {
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created only the first time; later calls reuse it.
        if (nm.getNotificationChannel(CH) == null)
            nm.createNotificationChannel(
                NotificationChannel(CH, "Загрузка карт", NotificationManager.IMPORTANCE_LOW)
            )
        val open = PendingIntent.getActivity(
            this, 1, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The title and text are built from the companion's pct, got and total. A negative pct
        // shows an indeterminate bar, and coerceAtLeast keeps the progress value at 0 or above.
        return NotificationCompat.Builder(this, CH)
            .setContentTitle(MapsDlPolicy.title(pct))
            .setContentText(MapsDlPolicy.text(got, total))
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true).setOnlyAlertOnce(true)
            .setProgress(100, pct.coerceAtLeast(0), pct < 0)
            .setContentIntent(open)
            .build()
    }

    private fun refresh() {
        // Posting again under the same NOTIF_ID replaces the shown notification instead of adding
        // another one.
        try { getSystemService(NotificationManager::class.java).notify(NOTIF_ID, buildNotif()) }
        catch (_: Exception) {}
    }

    /**
     * The system calls this when the dataSync foreground time allowance runs out, and the service
     * shuts itself down.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        Log.w("moxDbg", "MapsDlService: лимит времени dataSync — сервис снят")
        quit()
    }

    private fun quit() {
        // The identity check leaves up alone if it already points to another instance.
        if (up === this) up = null
        locks(false)
        try { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE) } catch (_: Exception) {}
        stopSelf()
    }

    /**
     * Covers a stop by the system without quit, so the locks are still released.
     */
    override fun onDestroy() { if (up === this) up = null; locks(false); super.onDestroy() }
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val CH = "mox_maps"
        const val NOTIF_ID = 43
        /**
         * Number of begin calls not yet matched by end.
         */
        var busy = 0
            private set
        @SuppressLint("StaticFieldLeak") var up: MapsDlService? = null
            private set
        /**
         * A value of -1 means no known percentage.
         */
        private var pct = -1
        private var got = 0L
        private var total = 0L
        /**
         * The elapsedRealtime of the last notification refresh, used for throttling.
         */
        private var shownAt = 0L

        fun begin(ctx: Context): Boolean {
            // Only the first download of a batch resets the counters: busy going from 0 to 1
            // clears them, while a second concurrent download (1 to 2) keeps them.
            busy++
            if (busy == 1) { pct = -1; got = 0; total = 0 }
            if (up != null) return true
            // Returns false if the system refuses the start, but busy has already been incremented
            // either way.
            return try { ctx.startForegroundService(Intent(ctx, MapsDlService::class.java)); true }
                   catch (e: Exception) {
                       Log.w("moxDbg", "MapsDlService: не поднялся: ${e.javaClass.simpleName}"); false
                   }
        }
        fun progress(g: Long, t: Long) {
            got = g; total = t; pct = MapsDlPolicy.pct(g, t)
            val n = SystemClock.elapsedRealtime()
            // Counters update on every call, but the notification refreshes at most every 2000 ms.
            // For example, after a refresh at 10000 ms, a call at 11000 only stores values and a
            // call at 12000 refreshes.
            if (n - shownAt >= 2000) { shownAt = n; up?.refresh() }
        }
        fun end() {
            // Clamping keeps an extra end from pushing busy below zero.
            busy = (busy - 1).coerceAtLeast(0)
            if (busy == 0) up?.quit()
        }
    }
}
