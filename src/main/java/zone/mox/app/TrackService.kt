/*
 * Keeps location tracking alive in the foreground: each GPS or network fix goes to the running
 * MainActivity, while a partial wakelock, a main-thread tick and an alarm that can fire in doze
 * repeatedly check relay health. The companion holds the shared state. `wanted` decides whether a
 * start may proceed, `up` marks the one active instance, and `relayWatch` is the RelayWatchPolicy
 * state fed by relayReport, relayNet and relayCheck. Callers set `wanted` before starting the
 * service. onStartCommand goes foreground first, then starts location updates and keepAlive.
 * stop() or onTaskRemoved clear `wanted`, and onDestroy releases everything.
 */
package zone.mox.app

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/**
 * Foreground-сервис записи трека: держит обновления локации, wakelock,
 * периодический тик и аларм для проверки relay, пока [wanted].
 */
class TrackService : Service() {
  private var listener: LocationListener? = null
  private var lm: LocationManager? = null
  private var wake: PowerManager.WakeLock? = null
  private val tickHandler = Handler(Looper.getMainLooper())
  /**
   * The tick reposts itself after each run, so relay checks repeat every TICK_MS until
   * keepAlive(false) removes it.
   */
  private val tick = object : Runnable {
    override fun run() {
      Log.i("moxDbg", "TrackService tick up=${relayWatch.up} wake=${wake?.isHeld}")
      relayCheck("tick")
      tickHandler.postDelayed(this, RelayWatchPolicy.TICK_MS)
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    try {
      // Going foreground comes before anything else; if it throws, the activity is told and the
      // service stops without being restarted.
      ServiceCompat.startForeground(this, NOTIF_ID, buildNotif(),
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0)
    } catch (e: Exception) {
      Log.w("moxDbg", "TrackService: startForeground: ${e.javaClass.simpleName}")
      MainActivity.instance?.trackServiceFailed()
      quit()
      return START_NOT_STICKY
    }
    // без запроса на запись или без activity сервису делать нечего
    if (!wanted || MainActivity.instance == null) { quit(); return START_NOT_STICKY }
    // тик аларма: проверка relay и переарм, только у активного экземпляра
    if (intent?.action == ACTION_TICK) {
      Log.i("moxDbg", "TrackService alarm up=${relayWatch.up}")
      // Alarm intents reaching a stale instance do nothing; only the instance in `up` checks the
      // relay and re-arms, which keeps the one-shot alarm chain going.
      if (up === this) { relayCheck("alarm"); alarmArm() }
      return START_NOT_STICKY
    }
    // A normal start claims `up`. Repeated starts do not stack work: startLoc returns early if a
    // listener exists, keepAlive reuses an existing wakelock, and the tick is removed before it is
    // reposted.
    up = this
    startLoc()
    keepAlive(true)
    return START_NOT_STICKY
  }

  private fun buildNotif(): Notification {
    val nm = getSystemService(NotificationManager::class.java)
    // The channel is created only once and uses low importance.
    if (nm.getNotificationChannel(CH) == null) {
      nm.createNotificationChannel(NotificationChannel(CH, "Запись трека", NotificationManager.IMPORTANCE_LOW))
    }
    val pi = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    return NotificationCompat.Builder(this, CH)
      .setContentTitle("MOX · запись трека")
      .setContentText("Пишу трек — можно гасить экран")
      .setSmallIcon(android.R.drawable.ic_menu_mylocation)
      .setOngoing(true).setContentIntent(pi).build()
  }

  private fun startLoc() {
    // Without fine location permission no listener is registered, so attachLoc returns false.
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) return
    if (listener != null) return
    lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val l = object : LocationListener {
      override fun onLocationChanged(loc: Location) {
        // Once the activity is gone, the service stops itself instead of keeping fixes.
        val a = MainActivity.instance ?: run { quit(); return }
        a.pushFix(loc)
      }
    }
    listener = l
    // Both providers feed the same listener, GPS every 1000 ms and network every 3000 ms, with no
    // minimum distance; a failure on either is ignored so the other can still deliver.
    try { lm?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, l) } catch (_: Exception) {}
    try { lm?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0f, l) } catch (_: Exception) {}
  }

  /** подключить обновления локации, если их ещё нет */
  fun attachLoc(): Boolean { startLoc(); return listener != null }

  /**
   * `up` is cleared only while it still points at this instance, so a newer instance's claim
   * survives.
   */
  private fun quit() { if (up === this) up = null; stopSelf() }

  // задача снята из недавних: запись останавливается
  override fun onTaskRemoved(rootIntent: Intent?) {
    Log.i("moxDbg", "TrackService: задача снята из недавних — запись остановлена")
    // `wanted` is cleared first, so any later start command also quits.
    wanted = false
    try { MainActivity.instance?.taskRemoved() } catch (_: Exception) {}
    quit()
    super.onTaskRemoved(rootIntent)
  }

  private fun keepAlive(on: Boolean) {
    if (on) {
      if (wake == null) {
        try {
          val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
          wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mox:track").apply {
            // With no reference counting, one release frees the lock; the timeout caps holding at
            // 12*60*60*1000 = 43,200,000 ms.
            setReferenceCounted(false); acquire(12 * 60 * 60 * 1000L)
          }
        } catch (e: Exception) { Log.w("moxDbg", "TrackService: wakelock: ${e.javaClass.simpleName}") }
      }
      // The relay watch window restarts from the current elapsed time.
      relayWatch.startAt = SystemClock.elapsedRealtime()
      tickHandler.removeCallbacks(tick); tickHandler.postDelayed(tick, RelayWatchPolicy.TICK_MS)
      alarmArm()
    } else {
      tickHandler.removeCallbacks(tick)
      // Cancel works because alarmPi builds an equal PendingIntent (same request code 7, same
      // component and action) to the one that was armed.
      try { (getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(alarmPi()) } catch (_: Exception) {}
      try { wake?.let { if (it.isHeld) it.release() } } catch (_: Exception) {}
      wake = null
    }
  }

  /** PendingIntent аларма: ACTION_TICK в этот же сервис */
  private fun alarmPi(): PendingIntent = PendingIntent.getForegroundService(
      this, 7, Intent(this, TrackService::class.java).setAction(ACTION_TICK),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

  /** аларм через 5 минут, срабатывает и в doze */
  private fun alarmArm() {
    // The alarm uses elapsed realtime plus ALARM_MS and wakes the device; it fires once and is
    // re-armed only from the ACTION_TICK branch.
    try { (getSystemService(Context.ALARM_SERVICE) as AlarmManager)
      .setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
        SystemClock.elapsedRealtime() + RelayWatchPolicy.ALARM_MS, alarmPi()) } catch (_: Exception) {}
  }

  /** проверка relay: при причине перезапуска — отметить и передать в activity */
  private fun relayCheck(src: String) {
    val now = SystemClock.elapsedRealtime()
    // kickWhy yields a reason or null; on a reason the kick is recorded at `now` and sent tagged
    // with its source, e.g. "reason/tick".
    RelayWatchPolicy.kickWhy(relayWatch, now)?.let {
      RelayWatchPolicy.kicked(relayWatch, now)
      MainActivity.instance?.relayKick("$it/$src")
    }
  }

  override fun onDestroy() {
    if (up === this) up = null
    keepAlive(false)
    listener?.let { lm?.removeUpdates(it) }
    listener = null
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    const val CH = "mox_track"
    const val NOTIF_ID = 42
    const val ACTION_TICK = "zone.mox.app.RELAY_TICK"
    val relayWatch = RelayWatchPolicy.State()
    /**
     * Records the relay up/down report together with the current elapsed time.
     */
    fun relayReport(up: Boolean) {
      RelayWatchPolicy.report(relayWatch, up, SystemClock.elapsedRealtime())
    }
    /** сеть поднялась: проверка relay */
    fun relayNet(a: MainActivity?) {
      val now = SystemClock.elapsedRealtime()
      // The extra `true` argument is passed only on this path, and the reason is sent untagged;
      // with a null activity the kick is still recorded.
      RelayWatchPolicy.kickWhy(relayWatch, now, true)?.let {
        RelayWatchPolicy.kicked(relayWatch, now)
        a?.relayKick(it)
      }
    }
    /**
     * Only class code can assign `up`, including stop() here in the companion.
     */
    var up: TrackService? = null
      private set
    var wanted = false
    /**
     * `wanted` is always cleared, but stopService is called only while an instance is registered
     * as `up`.
     */
    fun stop(ctx: Context) {
      wanted = false
      if (up != null) {
        up = null
        try { ctx.stopService(Intent(ctx, TrackService::class.java)) } catch (_: Exception) {}
      }
    }
  }
}
