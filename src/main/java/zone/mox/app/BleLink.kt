/*
 * BleLink drives one Bluetooth LE link to a radio node, from scanning for it to exchanging bytes
 * with it. A scan picks a device through the policy objects (BleScanPolicy, NodeTrustPolicy,
 * BleConnectPolicy), connects GATT, asks for a larger MTU, discovers the service and, when
 * BlePairPolicy says so, pairs before any I/O. Outgoing bytes are written to the toradio
 * characteristic. Incoming bytes come from reading fromradio repeatedly, triggered by fromnum
 * notifications, a 1.5s poller and every toradio write. Every GATT read or write passes through a
 * one-at-a-time queue (enq, pump, opDone) with a 3s watchdog, and generation counters let delayed
 * runnables see that they are stale. Persistent choices live in the "mox" SharedPreferences, and
 * results leave as maps keyed by "ev" through onEvent.
 */
package zone.mox.app

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Log

import androidx.core.content.ContextCompat

import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * BLE-мост к ноде: сканирование, подключение, сопряжение и обмен
 * (пишем toradio, читаем fromradio, уведомление fromnum → читаем fromradio).
 * Наружу — события через onEvent.
 */
class BleLink(private val ctx: Context, private val onEvent: (Map<String, Any?>) -> Unit) {
    /**
     * Main-thread handler that carries the scan ticker, the list timers, the bond and relink
     * timers and the op watchdogs. Methods that touch scan or bond state re-post themselves here
     * when a GATT binder thread calls them.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * May be null on hardware without Bluetooth, which is why start() and scan() check it before
     * use.
     */
    private val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /**
     * The live connection. Every GATT callback compares its own gatt with this field, so callbacks
     * from a closed connection are dropped.
     */
    private var gatt: BluetoothGatt? = null
    private var chTo: BluetoothGattCharacteristic? = null   // toradio: пишем
    private var chFrom: BluetoothGattCharacteristic? = null // fromradio: читаем
    /**
     * Keyed by advertised name, so two nodes with the same name share one entry and keep the
     * latest RSSI.
     */
    private val scanList = HashMap<String, Int>()            // имя → rssi
    private var listing = false
    private var manualMode = false   // ручной режим: список вместо автоподключения
    /**
     * Bumped by each startListScan, so only the 5s timer of the latest call emits the list.
     */
    private var listGen = 0
    private var manualGen = 0        // поколение тикера ручного списка: гасит прежний
    private var sessionSecure = false  // сеанс подтверждён (успешная запись toradio или чтение fromradio)
    private var sessionByHuman = false // сеанс открыт прямым выбором (а не авто-рестартом)
    private var linkUp = false         // GATT-линк поднят, до подтверждения сеанса
    private var linkSince = 0L         // когда поднят линк (SystemClock.elapsedRealtime)
    /**
     * Set by a manual connectTo and again on BOND_BONDED, and read through humanGrant(). It is
     * cleared once a human-opened session becomes secure, or when the pin is released.
     */
    private var grantAt: Long? = null  // время ручного выбора ноды
    /**
     * Elapsed-realtime of the first scan result judged FOREIGN. It is null while no such sighting
     * is pending, and scan(), connect() and a CONNECT verdict reset it.
     */
    private var foreignSince: Long? = null
    private var relinkGen = 0          // поколение relink: гасит устаревшие попытки
    private var relinkQuiet = false    // текущий connect — молчаливый relink, не переобъявлять
    private var polling: Runnable? = null
    private var brokenAddr: String? = null  // адрес ноды с порванным сопряжением
    /**
     * Counts disconnects of secure or unpaired sessions, and announce() resets it. At 2 or more,
     * an authentication-type status wipes the bond.
     */
    private var flapCount = 0
    private var announced = false
    private var rxCount = 0
    private var bondAsked = false      // сопряжение для этого соединения уже запрошено
    private var bondDev: BluetoothDevice? = null
    private var bondGen = 0            // поколение ожидания сопряжения: гасит устаревшие watchdog'и
    /**
     * Start of the current bond wait, which BlePairPolicy.waitExpired compares with now() when the
     * timer fires.
     */
    private var bondArmedAt = 0L
    private var connecting = false     // идёт connectGatt — не спускать второй поверх
    private var closed = false         // после stop() ничего не делаем
    /**
     * Filled by send() while there is no usable link, and flushed by announce() once the session
     * is confirmed.
     */
    private val pendingWrites = ConcurrentLinkedQueue<ByteArray>()  // вывод до установки BLE

    private var scanning = false
    private var scanFast = true
    private var scanStartedAt = 0L
    /**
     * Counts refused fromradio reads. It is reset on connect() and told about relinks, and its
     * verdict triggers relink().
     */
    private val readStall = BleRelinkPolicy.ReadStall()    // счёт отказанных FromRadio-чтений
    private var listUntil = 0L                 // до какого момента держим скан списка
    private var rescanUntil = 0L
    private var rescanGen = 0
    private val ops = ConcurrentLinkedQueue<() -> Unit>()  // очередь GATT-операций (read/write)
    /**
     * True means the current op is already finished. Resets set it to true so that a late callback
     * or watchdog for a discarded op does nothing.
     */
    private var opGuard = AtomicBoolean(false)             // одно завершение на операцию
    private var opBusy = false
    private var opSeq = 0                                  // поколение op: watchdog ждёт своего
    /**
     * Reposted by scanSync every TICK_MS while a scan runs or is wanted, so scan decisions are
     * rechecked without outside calls.
     */
    private val scanTicker = Runnable { scanSync() }

    /**
     * По таймауту GATT-операция засчитывается как выполненная, колбэк подоспел позже —
     * второй opDone съел бы чужую, уже следующую в очереди. Гард «одно завершение на opDone».
     */
    @Synchronized private fun opDone() {
        // Only the first of the GATT callback or the watchdog flips the guard and frees the slot.
        // pump() clears the guard again when it starts the next op.
        if (!opGuard.compareAndSet(false, true)) return
        opBusy = false
        pump()
    }

    /**
     * If an op is in flight, pump returns at once and this op waits in the queue until opDone
     * frees the slot.
     */
    private fun enq(op: () -> Unit) { ops.add(op); pump() }

    @Synchronized private fun pump() {
        // Only one GATT operation may be in flight, because Android's BluetoothGatt refuses a new
        // read or write while one is pending. Everything goes through this queue, locked with
        // opDone(), since GATT callbacks reach both from a binder thread.
        if (opBusy) return
        // An empty queue leaves opBusy false, so the next enq starts its op at once.
        val op = ops.poll() ?: return
        opBusy = true
        // Each op gets a fresh sequence number. A watchdog left over from an earlier op then sees
        // opSeq changed and does nothing.
        val gen = ++opSeq
        opGuard.set(false)
        // Watchdog по поколению: если колбэк GATT не пришёл (связь лопнула посреди операции) —
        // считаем операцию упавшей, очередь не встаёт колом. Поздний колбэк — no-op (гард).
        main.postDelayed({ if (opBusy && opSeq == gen && !opGuard.get()) { Log.w("moxBle", "GATT op timeout, forcing opDone (op #$gen)"); opDone() } }, 3000)
        // The op runs inside the lock. Every op must call opDone itself when the Android call
        // refuses, or the queue stalls until the 3s watchdog.
        op()
    }

    /**
     * Holds "nodePref" (the pinned name prefix) together with NodeTrustPolicy's address and
     * bond-flag keys.
     */
    private fun prefs() = ctx.getSharedPreferences("mox", Context.MODE_PRIVATE)

    fun start() {
        // With Bluetooth missing or off, it reports "off" once and schedules nothing, so start()
        // has to be called again later.
        if (adapter == null || !adapter.isEnabled) {
            onEvent(mapOf("ev" to "bleState", "state" to "off")); return
        }
        scanSync()
    }

    fun stop() {
        // Set first, so that scanSync, relinkConnect, pairFailed, reconnectDirect, onBondChanged
        // and the manual ticker all bail out when their posted runnables arrive.
        closed = true
        main.removeCallbacks(scanTicker)
        // Unregistering throws if the init registration failed; the exception is swallowed.
        try { ctx.unregisterReceiver(bondRx) } catch (e: Exception) {}
        // Bumping bondGen and relinkGen voids any pending bond watchdog and delayed relink
        // connect.
        bondGen++; bondDev = null; bondAsked = false
        announced = false; relinkQuiet = false; relinkGen++
        connecting = false; linkUp = false
        stopPolling()
        // Nulling gatt after close makes any late callback of this connection fail its g != gatt
        // check.
        try { gatt?.close() } catch (e: Exception) {}
        gatt = null
        stopScan()
    }

    /** Следим за сменой состояния сопряжения. */
    private val bondRx = object : BroadcastReceiver() {
        // Only the fields are read here. The decision runs through main.post in onBondChanged,
        // next to the other main-thread state changes.
        override fun onReceive(c: Context, i: Intent) {
            if (i.action != BluetoothDevice.ACTION_BOND_STATE_CHANGED) return
            val dev = i.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
            // BluetoothDevice.ERROR is the fallback for a missing state, and onBondChanged's when
            // ignores it.
            val st = i.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)
            val prev = i.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR)
            // The reason is -1 when absent, and it is passed through unchanged to pairFailed on a
            // BONDING to NONE drop.
            val reason = i.getIntExtra(BluetoothDevice.EXTRA_REASON, -1)
            main.post { onBondChanged(dev, st, prev, reason) }
        }
    }

    /**
     * Property initializers and init blocks run in textual order, so bondRx is already built when
     * it is registered here.
     */
    init {
        try {
            ContextCompat.registerReceiver(ctx, bondRx,
                IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED),
                ContextCompat.RECEIVER_EXPORTED)  // сопряжение шлёт система
        } catch (e: Exception) { Log.w("moxBle", "bond receiver: ${e.javaClass.simpleName}") }
    }

    /** Отправить байты → запись в toradio. Пока BLE не готов или идёт сопряжение — в очередь (не больше 64). */
    fun send(data: ByteArray) {
        // Locals are taken first, so the enqueued lambda keeps using this connection even if a
        // reset nulls the fields before it runs.
        val g = gatt; val ch = chTo
        // holdIo keeps writes back while pairing is unfinished. Such data is queued rather than
        // sent onto a link that would reject it.
        if (g == null || ch == null || BleRelinkPolicy.holdIo(bondAsked, sessionSecure, bondOf(g.device))) {
            pendingWrites.add(data)
            // The oldest payloads are dropped. With 64 queued, the 65th add removes the first one.
            while (pendingWrites.size > 64) pendingWrites.poll()
            return
        }
        // bleTx is emitted when the write is queued, before the node has accepted it.
        onEvent(mapOf("ev" to "bleTx", "n" to data.size))
        Log.i("moxBle", "TX→нода ${data.size}b (первые: ${data.take(8).joinToString(",")})")
        // WRITE_TYPE_DEFAULT asks for a write with response, so onCharacteristicWrite arrives and
        // calls opDone for this op.
        enq { ch.value = data; ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            if (!g.writeCharacteristic(ch)) { Log.w("moxBle", "writeCharacteristic отказал"); opDone() } }
    }

    fun startListScan() {
        // While listing is true, onScanResult collects names instead of connecting.
        listing = true
        scanList.clear()
        // LIST_KEEP_MS is passed to BleScanPolicy.needed through listUntil, keeping the scan
        // wanted after the 5s collection ends.
        listUntil = now() + BleScanPolicy.LIST_KEEP_MS   // список открыт вручную — скан держим 60с
        scanSync(userAsked = true)
        // Captures this call's generation. If startListScan runs again within 5s, only the newer
        // timer emits.
        val gen = ++listGen
        // через 5с сбор закончен — отдаём список
        main.postDelayed({ if (gen != listGen) return@postDelayed; listing = false; emitList() }, 5000)
    }

    private fun emitList() {
        // Strongest signal first. The RSSI is turned into a string for the event map.
        val list = scanList.entries.sortedByDescending { it.value }
            .map { mapOf("name" to it.key, "rssi" to it.value.toString()) }
        onEvent(mapOf("ev" to "bleList", "list" to list))
    }

    /** Снять закрепление ноды и полностью сбросить сеанс. */
    fun releasePin() {
        // The name is read before removal, so the log and the "released" event can still name the
        // node.
        val p = prefs()
        val name = p.getString("nodePref", "") ?: ""
        // Removes the pin, the stored address and the bond flag, so trust() starts from nothing.
        p.edit().remove("nodePref").remove(NodeTrustPolicy.ADDR_KEY).remove(NodeTrustPolicy.BOND_KEY).apply()
        grantAt = null; foreignSince = null
        sessionByHuman = false; sessionSecure = false
        connecting = false; linkUp = false; stopPolling()
        try { gatt?.close() } catch (e: Exception) {}
        gatt = null; chTo = null; chFrom = null
        ops.clear(); opBusy = false
        announced = false; bondAsked = false; bondDev = null; bondGen++
        relinkGen++; relinkQuiet = false; rescanUntil = 0
        // userAsked=false lets BleScanPolicy decide whether a scan is still wanted now that
        // nothing is pinned.
        scanSync(userAsked = false)
        Log.i("moxBle", "released: $name — закрепление снято")
        onEvent(mapOf("ev" to "bleState", "state" to "released", "name" to name))
    }

    /** Чужое устройство держится в эфире слишком долго — снимаем закрепление. При ручном выборе — никогда. */
    private fun releaseCheck() {
        // Returns when no foreign sighting is pending; this runs both from each FOREIGN result and
        // from the 25.5s timer.
        val since = foreignSince ?: return
        if (humanGrant()) return
        // shouldRelease weighs the trust state, the time since the first foreign sighting and
        // whether a connection is under way.
        if (NodeTrustPolicy.shouldRelease(trust(), now() - since, connecting || linkUp))
            releasePin()
    }

    /** Первый успешный обмен подтверждает сеанс: запоминаем адрес и объявляем connected. */
    private fun sessionBecameSecure() {
        // Every successful write or read calls this, and only the first call per session does
        // anything.
        if (sessionSecure) return
        sessionSecure = true
        // If the connection vanished meanwhile, the session stays marked secure, but nothing is
        // stored or announced.
        val dev = gatt?.device ?: return
        val address = dev.address ?: return
        // addrToStore returns null when the address should not be remembered, and then the prefs
        // are left alone.
        NodeTrustPolicy.addrToStore(address, trust(), sessionByHuman)?.let {
            prefs().edit().putString(NodeTrustPolicy.ADDR_KEY, it)
                .putBoolean(NodeTrustPolicy.BOND_KEY, bonded(dev)).apply()
        }
        // A human grant is used up once that session is confirmed, so later reconnects go through
        // mayAuto without it.
        if (sessionByHuman) grantAt = null
        // сопряжение с этой нодой снова живо — снимаем пометку
        if (brokenAddr != null && NodeTrustPolicy.sameAddr(brokenAddr!!, address)) brokenAddr = null
        // Announces and flushes pending writes.
        announce(dev)
    }

    /** Сеанс подтверждён: объявляем connected и отправляем отложенное. */
    private fun announce(d: BluetoothDevice) {
        val wasAnnounced = announced
        // тихий релинк уже объявленного сеанса заново не объявляем
        if (wasAnnounced && !relinkQuiet) return
        announced = true; relinkQuiet = false
        // Pairing bookkeeping ends here, and bondGen++ voids a still-pending bondWait timer.
        flapCount = 0; bondAsked = false; bondDev = null; bondGen++
        if (!wasAnnounced) onEvent(mapOf("ev" to "bleState", "state" to "connected", "name" to d.name))
        // Drains the queue in FIFO order, handing each payload back to send(), which writes it
        // through the op queue.
        while (true) send(pendingWrites.poll() ?: break)
        // gatt is now set, so scanSync can stop a scan that is no longer needed.
        scanSync()
    }

    private fun startSecure(g: BluetoothGatt) {
        // Skips a connection that was replaced, or one whose fromradio characteristic was not
        // found.
        if (g != gatt || chFrom == null) return
        startPolling()
        // Reads once at once, in case the node queued packets before notifications were enabled.
        drain()  // дренируем возможный бэклог fromradio
        val fromNum = try { g.getService(SVC)?.getCharacteristic(FROMNUM) } catch (e: Exception) { null }
        // подписка на уведомления fromnum: локально и записью CCCD
        if (fromNum != null) enq {
            g.setCharacteristicNotification(fromNum, true)
            val cccd = fromNum.getDescriptor(CCCD)
            if (cccd != null) { cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                // A refused descriptor write, or a missing CCCD, finishes the op here; otherwise
                // onDescriptorWrite does it.
                if (!g.writeDescriptor(cccd)) opDone() }
            else opDone()
        }
    }

    private fun askBond(dev: BluetoothDevice) {
        // askBond can be reached from a GATT binder thread, and the bond fields are read on main,
        // so it re-posts itself.
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post { askBond(dev) }; return }
        bondAsked = true
        bondDev = dev
        Log.i("moxBle", "createBond → ${dev.name}")
        // createBond returns false both on failure and when bonding is already going on. Only a
        // state still at NONE is treated as a refused call.
        val started = try { dev.createBond() } catch (e: Exception) { false }
        if (!started && bondOf(dev) == BlePairPolicy.Bond.NONE) {
            pairFailed(dev, BlePairPolicy.REASON_REFUSED_CALL); return
        }
        onEvent(mapOf("ev" to "bleState", "state" to "pairing", "name" to dev.name))
        // Arms the 60s watchdog after announcing "pairing".
        bondWait(dev)
    }

    /** Ждём сопряжения 60с; не дождались — pairFailed. */
    private fun bondWait(dev: BluetoothDevice) {
        bondDev = dev
        // A new generation voids any earlier bondWait timer. announce(), resets and a later
        // bondWait all bump it.
        val gen = ++bondGen
        bondArmedAt = now()
        main.postDelayed({
            // Fails only if this is still the newest wait, no session got confirmed and
            // BlePairPolicy agrees the wait has expired.
            if (gen == bondGen && !sessionSecure && BlePairPolicy.waitExpired(bondArmedAt, now()))
                // If the system already shows BONDED but the session never confirmed, the node is
                // counted as not answering; otherwise our wait timed out.
                pairFailed(dev, if (bondOf(dev) == BlePairPolicy.Bond.BONDED) BlePairPolicy.REASON_NO_ANSWER else BlePairPolicy.REASON_OUR_TIMEOUT)
        }, BlePairPolicy.PAIR_TIMEOUT_MS)
    }

    private fun reconnectDirect(dev: BluetoothDevice) {
        // Refuses when a connection exists or is forming, or after stop().
        if (gatt != null || connecting || closed) return
        // After a human-requested bond, it connects with autoConnect=false for a prompt link;
        // other cases fall back to autoConnect via reconnectTo.
        if (sessionByHuman && bondAsked && mayAuto(dev)) {
            connecting = true; linkUp = false; linkSince = SystemClock.elapsedRealtime()
            sessionSecure = false
            Log.i("moxBle", "после сопряжения: прямое подключение → ${dev.name}")
            onEvent(mapOf("ev" to "bleState", "state" to "connecting", "name" to (dev.name ?: "нода")))
            gatt = dev.connectGatt(ctx, false, gattCb, BluetoothDevice.TRANSPORT_LE)
            return
        }
        reconnectTo(dev)
    }

    /**
     * Elapsed-realtime keeps the timers immune to wall-clock changes.
     */
    private fun now() = SystemClock.elapsedRealtime()
    /** Ручной выбор ноды ещё в силе. */
    private fun humanGrant() = NodeTrustPolicy.grantAlive(grantAt, now())

    /** Текущий статус доверия к закреплённой ноде (NodeTrustPolicy). */
    private fun trust() = NodeTrustPolicy.trust(
        prefs().getString("nodePref", "") ?: "",
        if (prefs().contains(NodeTrustPolicy.ADDR_KEY)) prefs().getString(NodeTrustPolicy.ADDR_KEY, "") else null,
        prefs().getBoolean(NodeTrustPolicy.BOND_KEY, true))

    /**
     * An exception, such as a missing Bluetooth permission, counts as not bonded.
     */
    private fun bonded(d: BluetoothDevice): Boolean = try {
        d.bondState == BluetoothDevice.BOND_BONDED
    } catch (e: Exception) { false }

    /**
     * Unknown states and exceptions both map to NONE, so callers see NONE, BONDING or BONDED.
     */
    private fun bondOf(d: BluetoothDevice): BlePairPolicy.Bond = try {
        when (d.bondState) {
            BluetoothDevice.BOND_NONE -> BlePairPolicy.Bond.NONE
            BluetoothDevice.BOND_BONDING -> BlePairPolicy.Bond.BONDING
            BluetoothDevice.BOND_BONDED -> BlePairPolicy.Bond.BONDED
            else -> BlePairPolicy.Bond.NONE
        }
    } catch (e: Exception) { BlePairPolicy.Bond.NONE }

    /** Можно ли подключаться к этой ноде без участия юзера. */
    private fun mayAuto(d: BluetoothDevice): Boolean =
        NodeTrustPolicy.mayConnect(d.address ?: "", bonded(d),
            trust(), humanGrant(), brokenAddr)

    /** Решает, нужен ли скан и какой; пока нужен — перепроверяет каждые 5с. */
    private fun scanSync(userAsked: Boolean = false) {
        // Every scan flag is read and written only on the main thread, so a call from another
        // thread is re-posted.
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post { scanSync(userAsked) }; return }  // состояние скана — только на главном потоке
        // Removing the pending tick first keeps a single ticker alive, however often scanSync is
        // called.
        main.removeCallbacks(scanTicker)
        if (closed) return
        val nowMs = now()
        // A non-empty nodePref means a node is pinned, and this feeds BleScanPolicy.needed.
        val pinned = prefs().getString("nodePref", "").orEmpty().isNotEmpty()
        // The last argument says whether a scan could find a connectable node at all, either by
        // trust or by a live human grant.
        val desired = BleScanPolicy.needed(nowMs, listUntil, rescanUntil, manualMode,
            pinned, gatt != null, NodeTrustPolicy.autoCanFind(trust(), brokenAddr) || humanGrant())
        val fast = BleScanPolicy.fast(nowMs, listUntil, manualMode, humanGrant())
        // The final argument asks for a restart when a scan runs in the other mode. For example, a
        // low-power scan is restarted as low-latency once a list opens.
        when (BleScanPolicy.decide(scanning, desired, userAsked, scanStartedAt,
                BleScanBudget.recent(nowMs), nowMs, scanning && scanFast != fast)) {
            BleScanPolicy.Action.START -> scan(announce = true, fast = fast)
            BleScanPolicy.Action.RESTART -> { stopScan(); scan(announce = userAsked, fast = fast) }
            BleScanPolicy.Action.STOP -> stopScan()
            BleScanPolicy.Action.NONE -> {}
        }
        // Ticks continue while a scan runs or is wanted, and stop when both are false.
        if (scanning || desired) main.postDelayed(scanTicker, BleScanPolicy.TICK_MS)
    }

    /** Что сейчас делает линк — для решения о кнопке «подключить». */
    private fun linkNow(): Pair<BleConnectPolicy.Link, Long> {
        // Age is measured from linkSince, which connect, reconnectDirect, relinkConnect and
        // STATE_CONNECTED set.
        val age = now() - linkSince
        // Example: gatt set, connecting false, linkUp true, chTo still null gives LINKING with the
        // age. gatt set but neither connecting nor linkUp gives PENDING with 0.
        return when {
            gatt == null -> BleConnectPolicy.Link.NONE to 0L
            connecting -> BleConnectPolicy.Link.LINKING to age
            linkUp && chTo != null && chFrom != null -> BleConnectPolicy.Link.READY to age
            linkUp -> BleConnectPolicy.Link.LINKING to age
            else -> BleConnectPolicy.Link.PENDING to 0L
        }
    }

    /**
     * Drops the link and switches to manual mode, where scan results only fill the list.
     */
    fun releaseManual() {
        connecting = false; linkUp = false
        try { gatt?.close() } catch (e: Exception) {}
        gatt = null; chTo = null; chFrom = null
        ops.clear(); opBusy = false
        // The pinned name stays, but the stored address and bond flag go, so no device is trusted
        // by address.
        prefs().edit().remove(NodeTrustPolicy.ADDR_KEY).remove(NodeTrustPolicy.BOND_KEY).apply()
        grantAt = null; brokenAddr = null; foreignSince = null
        sessionByHuman = false
        announced = false; bondAsked = false; bondDev = null; bondGen++
        relinkGen++; relinkQuiet = false
        manualMode = true
        scanList.clear()
        // userAsked=true lets BleScanPolicy start or restart the scan at once for the list.
        scanSync(userAsked = true)
        onEvent(mapOf("ev" to "bleState", "state" to "disconnected"))
        // в ручном режиме отдаём список каждые 2.5с
        val gen = ++manualGen
        val tick = object : Runnable { override fun run() {
            // The ticker stops itself once manualMode is left, for example by a RESET in
            // connectTo, after stop(), or when a later releaseManual starts a newer one.
            if (!manualMode || closed || gen != manualGen) return
            emitList(); main.postDelayed(this, 2500) } }
        // The first list goes out after 2.5s, then every 2.5s while the guard in run() holds.
        main.postDelayed(tick, 2500)
    }

    /** Стереть сопряжение с текущей нодой (скрытый removeBond). */
    private fun dropBond() {
        try {
            // removeBond is called by reflection; any exception is swallowed, and the log line is
            // skipped then.
            gatt?.device?.let { it.javaClass.getMethod("removeBond").invoke(it) }
            Log.w("moxBle", "removeBond: ключи протухли, сопряжение снято")
        } catch (e: Exception) {}
    }

    /**
     * Returns the plan so the caller can show what happened to the request.
     */
    fun connectTo(node: String, auto: Boolean = false): BleConnectPolicy.Plan {
        val p = ctx.getSharedPreferences("mox", Context.MODE_PRIVATE)
        val (link, age) = linkNow()
        val pref = p.getString("nodePref", "") ?: ""
        // BleConnectPolicy picks among IGNORE, KEEP, RESCAN and RESET from the request, the pin,
        // manual mode and the link state.
        var plan = BleConnectPolicy.plan(node, auto, pref, manualMode, link, age)
        // An automatic request is ignored when the trust state gives no node to aim for.
        if (auto && !NodeTrustPolicy.autoHasTarget(trust())) plan = BleConnectPolicy.Plan.IGNORE
        Log.i("moxBle", "bleConnect $node auto=$auto link=$link → $plan")
        if (!auto) {
            val stored = if (p.contains(NodeTrustPolicy.ADDR_KEY)) p.getString(NodeTrustPolicy.ADDR_KEY, "") else null
            // The stored address is kept or dropped depending on whether the chosen name matches
            // the current pin.
            val addr = NodeTrustPolicy.addrAfterHumanChoice(BleConnectPolicy.sameNode(node, pref), stored)
            // Prefs are written only on a change, and in both cases the old bond flag is removed.
            if (addr != stored) {
                if (addr == null) p.edit().remove(NodeTrustPolicy.ADDR_KEY).remove(NodeTrustPolicy.BOND_KEY).apply()
                else p.edit().putString(NodeTrustPolicy.ADDR_KEY, addr).remove(NodeTrustPolicy.BOND_KEY).apply()
            }
            // A human choice opens a grant, clears the broken-pairing mark and restarts foreign
            // counting.
            grantAt = now(); brokenAddr = null; foreignSince = null
        }
        when (plan) {
            BleConnectPolicy.Plan.IGNORE, BleConnectPolicy.Plan.KEEP -> {}
            // RESCAN keeps the link fields and opens a rescan window, which BleScanPolicy.needed
            // sees through rescanUntil.
            BleConnectPolicy.Plan.RESCAN -> {
                foreignSince = null
                rescanGen++
                rescanUntil = now() + BleConnectPolicy.RESCAN_WINDOW_MS
                scanSync()
            }
            BleConnectPolicy.Plan.RESET -> {
                manualMode = false
                // Only a human choice rewrites the pin; an automatic RESET keeps the existing
                // nodePref.
                if (!auto) p.edit().putString("nodePref", node).apply()
                connecting = false; linkUp = false; stopPolling()
                try { gatt?.close() } catch (e: Exception) {}
                gatt = null; chTo = null; chFrom = null
                // opGuard true means a callback of the closed connection cannot complete an op of
                // the next one.
                ops.clear(); opBusy = false; opGuard.set(true)
                announced = false; bondAsked = false; bondDev = null; bondGen++
                relinkGen++; relinkQuiet = false
                // A human request counts as userAsked, so the scan may restart at once.
                scanSync(!auto)
            }
        }
        return plan
    }

    private fun scan(announce: Boolean = true, fast: Boolean = true) {
        // Starting twice would register scanCb twice, so a running scan is left alone.
        if (scanning) return
        if (adapter == null) return
        val sc = adapter.bluetoothLeScanner ?: return
        scanning = true
        scanFast = fast
        scanStartedAt = now()
        // The start time is recorded for BleScanBudget.recent, which scanSync passes to
        // BleScanPolicy.decide.
        BleScanBudget.note(scanStartedAt)
        foreignSince = null
        if (announce) onEvent(mapOf("ev" to "bleState", "state" to "scanning"))
        try {
            // No filters are set, so every advertiser reaches onScanResult, which does the
            // filtering itself.
            sc.startScan(null, ScanSettings.Builder()
                    .setScanMode(if (fast) ScanSettings.SCAN_MODE_LOW_LATENCY
                        else ScanSettings.SCAN_MODE_LOW_POWER).build(), scanCb)
        }
        catch (e: SecurityException) {
            // Clearing the flag lets a later scanSync try again, for example once the permission
            // is granted.
            scanning = false
            onEvent(mapOf("ev" to "bleState", "state" to "failed", "name" to "нет разрешения BLE"))
        }
    }

    private val scanCb = object : ScanCallback() {
        // Wall-clock time of the last list emit, shared by all results of this callback object.
        private var lastEmit = 0L

        override fun onScanFailed(errorCode: Int) {
            // The scan is marked stopped, and scanSync runs again after 4s to decide on a retry.
            scanning = false
            onEvent(mapOf("ev" to "bleState", "state" to "failed", "name" to "scan err $errorCode"))
            main.postDelayed({ scanSync() }, 4000)
        }

        override fun onScanResult(type: Int, res: ScanResult) {
            // Devices that advertise no name are dropped, since lists and pins work by name.
            val name = res.device.name ?: return
            // имя вида <цифры>_<4 hex> принимаем сразу, иначе в рекламе нужен сервис SVC
            val meshtastic = name.matches(Regex("^\\d+_[0-9a-fA-F]{4}$"))
            if (!meshtastic) {
                // A non-matching name is accepted only if the advert lists the SVC service; with
                // no service list the result is dropped.
                val svcs = res.scanRecord?.serviceUuids ?: return
                if (svcs.none { it.uuid == SVC }) return
            }
            val pref = ctx.getSharedPreferences("mox", Context.MODE_PRIVATE).getString("nodePref", "") ?: ""
            // In these modes, results only fill scanList, and no connection is attempted from
            // here.
            if (listing || manualMode || pref.isEmpty()) {
                // явный поиск, ручной режим или нет закреплённой — копим в список
                scanList.put(name, res.rssi); emitListSoon(); return
            }
            // This is a prefix match: a pref of "Node" accepts "Node_1a2b", not "Node1".
            if (!BleConnectPolicy.prefixOf(pref, name)) return
            val haveBonded = bonded(res.device)
            val addr = res.device.address ?: ""
            // The verdict combines address, bond state, trust, human grant and the broken-pairing
            // mark into SKIP, FOREIGN or CONNECT.
            when (NodeTrustPolicy.scanVerdict(true, addr, haveBonded, trust(),
                    humanGrant(), brokenAddr)) {
                NodeTrustPolicy.ScanVerdict.SKIP -> return
                // чужое устройство под нашим именем: через 25.5с проверяем, не пора ли снять закрепление
                NodeTrustPolicy.ScanVerdict.FOREIGN -> {
                    // The first sighting starts one 25.5s check. Example: seen at t, rechecked at
                    // t+25.5s, and also on each further FOREIGN result.
                    if (foreignSince == null) {
                        foreignSince = now()
                        main.postDelayed({ releaseCheck() }, 25500)
                    }
                    releaseCheck(); return
                }
                NodeTrustPolicy.ScanVerdict.CONNECT -> {}
            }
            foreignSince = null
            // With a link already up, the result is ignored and the scan keeps running until
            // scanSync stops it.
            if (linkUp) return
            // The scan is stopped before connecting, as an active scan can hinder the connection.
            stopScan(); connect(res.device, name)
        }

        /** Список наружу не чаще раза в 1.2с (скан шлёт много колбэков) */
        private fun emitListSoon() {
            // Wall-clock time only spaces out emits, unlike the elapsed-realtime timers elsewhere.
            val n = System.currentTimeMillis()
            // Example: results at 0, 500 and 1300ms emit at 0 and 1300, and the one at 500 is
            // folded into the next list.
            if (n - lastEmit > 1200) { lastEmit = n; main.post { emitList() } }
        }
    }

    private fun stopScan() {
        // Stopping is skipped when no scan runs, so stopScan is harmless to call repeatedly.
        if (!scanning) return
        scanning = false
        try { adapter?.bluetoothLeScanner?.stopScan(scanCb) } catch (e: Exception) {}
    }

    private fun connect(dev: BluetoothDevice, name: String) {
        // A second connectGatt on top of a pending one is refused; the first attempt has to finish
        // or be reset.
        if (connecting) {
            Log.i("moxBle", "connect → $name ПРОПУЩЕН (уже подключаюсь)"); return
        }
        // The old connection is closed and dropped, so its late callbacks fail the g != gatt test.
        if (gatt != null) { Log.i("moxBle", "connect → $name: закрываю прежний GATT"); try { gatt?.close() } catch (e: Exception) {}; gatt = null }
        stopPolling()
        chTo = null; chFrom = null; ops.clear(); opBusy = false; opGuard.set(true)
        connecting = true; linkUp = false; linkSince = SystemClock.elapsedRealtime()
        // Whether a human grant is live is captured at connect time, and later pairing and trust
        // decisions use this snapshot.
        sessionByHuman = humanGrant(); sessionSecure = false  // кто поднял сеанс — решает исход
        foreignSince = null
        announced = false; bondAsked = false; bondDev = null; bondGen++
        relinkGen++; relinkQuiet = false
        readStall.reset()  // свежий GATT — свежий счёт
        Log.i("moxBle", "connect → $name")
        onEvent(mapOf("ev" to "bleState", "state" to "connecting", "name" to name))
        // autoConnect=false asks for a direct connection now, over the LE transport.
        gatt = dev.connectGatt(ctx, false, gattCb, BluetoothDevice.TRANSPORT_LE)
    }

    /** Переподключение с autoConnect=true — только к своей ноде. */
    private fun reconnectTo(dev: BluetoothDevice) {
        // Skipped while a connection exists or is forming.
        if (gatt != null || connecting) return
        if (!mayAuto(dev)) {
            Log.i("moxBle", "реконнект пропущен: не своё устройство"); return
        }
        // A new GATT needs a new confirmation before the session counts as secure.
        sessionSecure = false
        Log.i("moxBle", "реконнект autoConnect → ${dev.name}")
        onEvent(mapOf("ev" to "bleState", "state" to "connecting", "name" to (dev.name ?: "нода")))
        // autoConnect=true lets the system connect whenever the device next comes into range.
        gatt = dev.connectGatt(ctx, true, gattCb, BluetoothDevice.TRANSPORT_LE)
    }

    /** Колбэки GATT: соединение, сервисы, запись, чтение, уведомления. */
    private val gattCb = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // колбэки прежнего GATT игнорируем
            if (g != gatt) { Log.i("moxBle", "connState чужого GATT — игнор"); try { g.close() } catch (e: Exception) {}; return }
            when (newState) {
                // The link is up, but I/O waits: an MTU of 512 is requested, and onMtuChanged
                // starts service discovery.
                BluetoothProfile.STATE_CONNECTED -> { connecting = false; linkUp = true
                    linkSince = now(); foreignSince = null
                    onEvent(mapOf("ev" to "bleState", "state" to "discovering", "name" to g.device.name))
                    g.requestMtu(512) }
                BluetoothProfile.STATE_DISCONNECTED -> { connecting = false; linkUp = false; stopPolling()
                    if (announced) onEvent(mapOf("ev" to "bleState", "state" to "disconnected"))
                    // opGuard true means the watchdog of a dropped op cannot complete a future op.
                    announced = false; chTo = null; chFrom = null; ops.clear(); opBusy = false; opGuard.set(true)  // очередь сброшена — глушим watchdog
                    // A drop of a confirmed session, or of one with no pairing requested, takes
                    // the ordinary reconnect path; a drop during pairing goes below.
                    if (sessionSecure || !bondAsked) {
                        flapCount++
                        var puntedKey = false  // сопряжение стёрто — автопереподключения не будет
                        // повторный обрыв с ошибкой авторизации — ключи сопряжения не годятся
                        if ((status == 137 || status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION || status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION) && flapCount >= 2) {
                            dropBond(); onEvent(mapOf("ev" to "bleState", "state" to "pairingBroken",
                                "name" to (g.device.name ?: "нода")))
                            flapCount = 0
                            // brokenAddr makes mayAuto refuse this device, and the grant is
                            // withdrawn, until a human chooses again.
                            brokenAddr = g.device.address; grantAt = null; sessionByHuman = false
                            puntedKey = true
                        }
                        val dev = g.device
                        try { g.close() } catch (e: Exception) {}
                        if (gatt == g) gatt = null
                        // Without a wiped bond, autoConnect is retried after 500ms, and scanSync
                        // follows at 800ms in either case.
                        if (!puntedKey) main.postDelayed({ reconnectTo(dev) }, 500)
                        main.postDelayed({ scanSync() }, 800)
                        return
                    }
                    // обрыв до подтверждения сеанса во время сопряжения
                    val dev = g.device
                    try { g.close() } catch (e: Exception) {}
                    if (gatt == g) gatt = null
                    // BlePairPolicy chooses by bond state whether to reconnect, keep waiting for
                    // the bond broadcast or fail the pairing.
                    when (BlePairPolicy.onDropBeforeSecure(true, bondOf(dev))) {
                        BlePairPolicy.OnDrop.RECONNECT -> main.postDelayed({ reconnectTo(dev) }, 500)
                        BlePairPolicy.OnDrop.WAIT_BOND -> {}
                        BlePairPolicy.OnDrop.PAIR_FAILED -> pairFailed(dev, BlePairPolicy.REASON_LINK_LOST)
                    } }
            }
        }
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            if (g != gatt) return
            // Discovery starts whatever the MTU status, so a refused MTU request does not stop the
            // link.
            Log.i("moxBle", "MTU=$mtu status=$status"); g.discoverServices() }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            Log.i("moxBle", "servicesDiscovered status=$status gattSame=${g==gatt}")
            if (g != gatt) return
            val svc = g.getService(SVC)
            // Without the service, the event is sent and the link stays up with no I/O.
            if (svc == null) { Log.w("moxBle", "SVC не найден! сервисов=${g.services?.size}"); onEvent(mapOf("ev" to "bleState", "state" to "noService")); return }
            chTo = svc.getCharacteristic(TORADIO); chFrom = svc.getCharacteristic(FROMRADIO)
            Log.i("moxBle", "chars: to=${chTo!=null} from=${chFrom!=null} num=${svc.getCharacteristic(FROMNUM)!=null}")
            // If either characteristic is missing, no pairing or I/O starts on this link.
            if (chTo == null || chFrom == null) return
            // Re-posted to main because askBond, bondWait and startSecure read and write the bond
            // state there.
            main.post {
                if (g != gatt) return@post
                when (BlePairPolicy.onLinkReady(sessionByHuman, bondOf(g.device))) {
                    BlePairPolicy.OnLink.PROCEED -> startSecure(g)
                    BlePairPolicy.OnLink.CREATE_BOND -> askBond(g.device)
                    // Outside a human session, only bondDev is set, so onBondChanged recognizes
                    // this device's broadcast later.
                    BlePairPolicy.OnLink.WAIT_BOND -> if (sessionByHuman) {
                        bondAsked = true; bondWait(g.device) } else { bondDev = g.device }
                }
            }
        }
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            Log.i("moxBle", "writeDone status=$status")
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // во время сопряжения ошибку записи наружу не отдаём
                val quiet = BleRelinkPolicy.quietWriteError(bondAsked, sessionSecure)
                if (quiet) Log.i("moxBle", "writeError gatt $status во время сопряжения — слою не отдаю")
                else onEvent(mapOf("ev" to "bleState", "state" to "writeError", "name" to "gatt $status"))
            }
            // успешная запись в toradio подтверждает сеанс
            else if (c.uuid == TORADIO && g == gatt) sessionBecameSecure()
            // Each toradio write is followed by a read, so a reply from the node is fetched
            // without waiting for the poller.
            opDone(); if (c.uuid == TORADIO) drain()
        }
        @Deprecated("Android <13")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // Used before Android 13; both signatures react only to fromnum and read fromradio.
            Log.i("moxBle", "notify(old) ${c.uuid}"); if (c.uuid == FROMNUM) drain()
        }
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            Log.i("moxBle", "notify(new) ${c.uuid}"); if (c.uuid == FROMNUM) drain()
        }
        @Deprecated("Android <13")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) { // API <33
            // The pre-33 callback carries no value argument, so the characteristic's cached value
            // is used, or an empty array.
            handleRead(c, c.value ?: ByteArray(0), status) }
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) { // API 33+
            handleRead(c, value, status) }
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            Log.i("moxBle", "descWrite status=$status uuid=${d.uuid}"); opDone() }
    }

    /**
     * Единая обработка чтения fromradio — для обеих сигнатур (<33/33+), иначе логика молча
     * дублируется и расходится по API.
     */
    private fun handleRead(c: BluetoothGattCharacteristic, v: ByteArray, status: Int) {
        // Empty successful reads are not logged, as the poller makes many of them.
        if (c.uuid == FROMRADIO && (v.isNotEmpty() || status != BluetoothGatt.GATT_SUCCESS)) Log.i("moxBle", "read FromRadio: ${v.size}b status=$status")
        // успешное чтение FromRadio подтверждает сеанс
        if (c.uuid == FROMRADIO && status == BluetoothGatt.GATT_SUCCESS) { readStall.ok(); sessionBecameSecure() }
        // A non-empty packet is sent out as Base64 and another read is queued. An empty read ends
        // the drain loop until the next trigger.
        if (c.uuid == FROMRADIO && status == BluetoothGatt.GATT_SUCCESS && v.isNotEmpty()) {
            Log.i("moxBle", "rx#${++rxCount} ${v.size}b")
            onEvent(mapOf("ev" to "bleData", "data" to Base64.encodeToString(v, Base64.NO_WRAP)))
            opDone(); drain()
        } else opDone()
    }

    /**
     * Закрыть GATT и через gapMs подключиться к той же ноде напрямую (autoConnect=false).
     * Устаревшие попытки гасятся поколением.
     */
    private fun relink(g: BluetoothGatt, why: String, gapMs: Long = BleRelinkPolicy.RELINK_GAP_MS) {
        // relink is called from posted read refusals and from onBondChanged, and it touches
        // main-thread state.
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post { relink(g, why, gapMs) }; return }
        if (closed || g != gatt) return
        // The device object is kept, so the same node is reached again after the GATT is closed.
        val dev = g.device   // адрес ноды переживает сброс GATT
        Log.i("moxBle", "relink ($why): закрываю GATT, подключаюсь заново → ${dev.name}")
        stopPolling()
        try { g.close() } catch (e: Exception) {}
        gatt = null; chTo = null; chFrom = null; ops.clear(); opBusy = false; opGuard.set(true)
        connecting = false; linkUp = false
        // объявленный сеанс переподключаем молча
        if (announced) relinkQuiet = true
        val gen = ++relinkGen
        // Example: with gapMs=1400, the direct connect runs 1.4s later unless a newer relink,
        // stop(), connect() or reset bumped relinkGen.
        main.postDelayed({ relinkConnect(dev, gen) }, gapMs)
    }

    /** Отложенное прямое подключение после relink. */
    private fun relinkConnect(dev: BluetoothDevice, gen: Int) {
        // Dropped if superseded or stopped, or if another connection appeared during the pause.
        if (gen != relinkGen || closed || gatt != null || connecting) return
        // за время паузы нода могла перестать быть нашей
        if (!mayAuto(dev)) {
            Log.i("moxBle", "relink пропущен: не своё устройство")
            // Reports "disconnected" only if the UI was told "connected", then lets scanSync
            // decide on a scan.
            if (announced) { announced = false; relinkQuiet = false
                onEvent(mapOf("ev" to "bleState", "state" to "disconnected")) }
            scanSync(); return
        }
        connecting = true; linkUp = false; linkSince = SystemClock.elapsedRealtime()
        sessionSecure = false  // свежий GATT — свежий исход
        // readStall is told a relink happened, which feeds its later refused() decisions.
        readStall.relinked()
        Log.i("moxBle", "relink: прямое подключение → ${dev.name}")
        // A quiet relink of an announced session shows no "connecting".
        if (!announced) onEvent(mapOf("ev" to "bleState", "state" to "connecting", "name" to (dev.name ?: "нода")))
        gatt = dev.connectGatt(ctx, false, gattCb, BluetoothDevice.TRANSPORT_LE)
    }

    /** Отказ в чтении: после серии отказов — relink. */
    private fun onReadRefused(g: BluetoothGatt) {
        if (g != gatt || closed) return
        // bonded() is passed in, so readStall can judge refusals differently for bonded devices.
        if (readStall.refused(bonded(g.device)))
            relink(g, "чтение отказано 3 раза подряд")
    }

    private fun onBondChanged(d: BluetoothDevice, st: Int, prev: Int, reason: Int) {
        if (closed) return
        // Only broadcasts for the device being paired count, and with no bondDev nothing matches.
        val mine = bondDev?.address?.let { NodeTrustPolicy.sameAddr(it, d.address ?: "") } ?: false
        Log.i("moxBle", "bond ${d.name}: $prev → $st reason=$reason mine=$mine")
        if (!mine) return
        when (st) {
            BluetoothDevice.BOND_BONDED -> {
                // A finished bond counts as a fresh human grant, so mayAuto accepts the device for
                // the following connect.
                grantAt = now()
                // The 60s wait restarts, measured from the bond, for the session confirmation that
                // should follow.
                if (bondAsked && !sessionSecure) bondWait(d)
                val g = gatt
                // The inputs are whether a GATT exists, whether it is linked with fromradio ready,
                // and whether this was a human-requested bond.
                when (BlePairPolicy.afterBonded(g != null, g != null
                        && linkUp && chFrom != null, sessionByHuman && bondAsked)) {
                    BlePairPolicy.AfterBond.START_SECURE -> main.postDelayed({ if (g != null) startSecure(g) }, BlePairPolicy.AFTER_BOND_DELAY_MS)
                    // RELINK rebuilds the GATT after a 1400ms gap, replacing a link opened before
                    // the bond.
                    BlePairPolicy.AfterBond.RELINK -> if (g != null) relink(g, "после сопряжения", 1400)
                    BlePairPolicy.AfterBond.DIRECT_CONNECT -> main.postDelayed({ reconnectDirect(d) }, BlePairPolicy.AFTER_BOND_DELAY_MS)
                    BlePairPolicy.AfterBond.AUTO_RECONNECT -> main.postDelayed({ reconnectTo(d) }, BlePairPolicy.AFTER_BOND_DELAY_MS)
                    BlePairPolicy.AfterBond.WAIT -> {}
                } }
            // Only a BONDING to NONE fall, while a pairing we asked for is unconfirmed, counts as
            // failure, with the system's reason.
            BluetoothDevice.BOND_NONE -> if (prev == BluetoothDevice.BOND_BONDING && !sessionSecure && bondAsked) pairFailed(d, reason)
        }
    }

    /** Сопряжение не удалось: сообщаем и снимаем закрепление. */
    private fun pairFailed(dev: BluetoothDevice?, reason: Int) {
        // pairFailed is also reached from GATT callback paths, and releasePin needs the main
        // thread.
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post { pairFailed(dev, reason) }; return }
        if (closed) return
        // Without a device, the pinned name stands in for it in the log and the event.
        val name = dev?.name ?: prefs()
            .getString("nodePref", "").orEmpty()
        Log.w("moxBle", "сопряжение не состоялось: $name reason=$reason (${BlePairPolicy.reasonCode(reason)})")

        onEvent(mapOf("ev" to "bleState", "state" to "pairFailed", "name" to name,
            "reason" to BlePairPolicy.reasonCode(reason)))
        // A failed pairing removes the pin, address and bond flag, and resets the whole session.
        releasePin()
        // When BlePairPolicy reads the reason as a refusal by the node, an extra readError event
        // says so.
        if (BlePairPolicy.refusedByNode(reason))
            onEvent(mapOf("ev" to "bleState", "state" to "readError",
                "name" to "gatt 5 · нода отклонила сопряжение"))
    }

    /** Опрос fromradio: первый через 300мс, дальше каждые 1.5с. */
    private fun startPolling() {
        // Only one poller runs: a second startPolling replaces the first.
        polling?.let { main.removeCallbacks(it) }
        val r = object : Runnable { override fun run() {
            // The poller stops itself when the link fields are cleared, even if stopPolling was
            // never called.
            if (gatt == null || chFrom == null) return
            drain(); main.postDelayed(this, 1500) } }
        // The first read runs after 300ms, and run() reposts every 1500ms.
        polling = r; main.postDelayed(r, 300)
    }
    private fun stopPolling() { polling?.let { main.removeCallbacks(it) }; polling = null }

    /** Тянет fromradio пока не 0 (сервис отдаёт по одному). */
    private fun drain() {
        // Locals are taken so the enqueued read uses this connection even if fields change.
        val g = gatt; val ch = chFrom
        Log.i("moxBle", "drain: gatt=${g!=null} chFrom=${ch!=null} opBusy=$opBusy q=${ops.size}")
        if (ch == null || g == null) return
        // While pairing holds I/O, no read is queued; the poller, a notification or a write will
        // call drain again.
        if (BleRelinkPolicy.holdIo(bondAsked, sessionSecure, bondOf(g.device))) {
            Log.i("moxBle", "drain: идёт сопряжение — чтение подождёт"); return
        }
        // A refused read frees the slot at once, and the refusal is counted on main, where
        // onReadRefused may start a relink.
        enq { if (!g.readCharacteristic(ch)) {
            Log.w("moxBle", "readCharacteristic отказал"); opDone()
            main.post { onReadRefused(g) } } }
    }

    companion object {
        /**
         * Service and characteristic UUIDs that onScanResult, onServicesDiscovered, startSecure
         * and the read and write callbacks match against. CCCD is the standard descriptor that
         * enables notifications.
         */
        val SVC: UUID = UUID.fromString("6ba1b218-15a8-461f-9fa8-5dcae273eafd")
        val TORADIO: UUID = UUID.fromString("f75c76d2-129e-4dad-a1dd-7866124401e7")
        val FROMRADIO: UUID = UUID.fromString("2c55e69e-4993-11ed-b878-0242ac120002")
        val FROMNUM: UUID = UUID.fromString("ed9da18c-a800-4f66-a670-aa7547e34453")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
