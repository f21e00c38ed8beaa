package zone.mox.app

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import java.util.UUID

/**
 * BLE discovery among nearby phones, without MAC addresses or pairing. Each
 * phone advertises a service UUID and serves a small card ("name|code|gname")
 * as a readable GATT characteristic; while scanning, each newly seen peer is
 * connected once and its card is read.
 *
 * Events: { ev:"btPhones", list:[ {id, rssi, name, code, gname} ] }
 */
class PhoneBeacon(private val ctx: Context, private val onEvent: (Map<String, Any?>) -> Unit) {

    companion object {
        val SVC: UUID = UUID.fromString("6d4f5842-4d4f-5820-4e45-415242590001")
        val CHR: UUID = UUID.fromString("6d4f5842-4d4f-5820-4e45-415242590002")
    }

    private val mgr = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val adapter: BluetoothAdapter? = mgr.adapter
    private var advertiser: BluetoothLeAdvertiser? = null
    private var server: BluetoothGattServer? = null
    private val handler = Handler(Looper.getMainLooper())

    private val keepAlive = 8000L
    private var card: String = ""           // "name|code|gname"
    private var on = false

    private data class Seen(val dev: BluetoothDevice, var rssi: Int, var info: String?, var t: Long)
    private val seen = HashMap<String, Seen>()          // address -> peer
    private val pending = HashMap<String, BluetoothGatt>()

    // Reports the peer list every second while running.
    private val ticker = object : Runnable {
        override fun run() {
            tick()
            // The loop ends once stop() clears the running flag.
            if (on) handler.postDelayed(this, 1000)
        }
    }

    @SuppressLint("MissingPermission")
    fun start(card: String) {
        this.card = card
        on = true
        // Removing first keeps repeated start() calls to a single ticker. Without an adapter the
        // ticker still runs and reports an empty list.
        handler.removeCallbacks(ticker)
        handler.post(ticker)
        val a = adapter ?: return
        try {
            // Card becomes visible so scanning peers can read it.
            if (server == null) {
                server = mgr.openGattServer(ctx, serverCb)
                val svc = BluetoothGattService(SVC, BluetoothGattService.SERVICE_TYPE_PRIMARY)
                svc.addCharacteristic(
                    BluetoothGattCharacteristic(CHR,
                        BluetoothGattCharacteristic.PROPERTY_READ,
                        BluetoothGattCharacteristic.PERMISSION_READ)
                )
                server?.addService(svc)
            }
            advertiser = a.bluetoothLeAdvertiser
            // Stopping first lets start() run again without a duplicate advertisement.
            advertiser?.stopAdvertising(advCb)
            // Advertise only the service UUID; the card is served by a GATT read.
            val settings = AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(true)
                .build()
            val data = AdvertiseData.Builder()
                .addServiceUuid(ParcelUuid(SVC))
                .setIncludeDeviceName(false)
                .build()
            advertiser?.startAdvertising(settings, data, advCb)
            // Scan for peers advertising the same service.
            val filters = listOf(ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(SVC)).build())
            val scanSettings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
            // Stopping first lets start() run again without registering the same scan callback
            // twice.
            a.bluetoothLeScanner?.stopScan(scanCb)
            a.bluetoothLeScanner?.startScan(filters, scanSettings, scanCb)
            BleScanBudget.note(SystemClock.elapsedRealtime())
        } catch (e: Exception) {
            onEvent(mapOf("ev" to "dbg", "text" to "btPhones: " + e.message))
        }
    }

    @SuppressLint("MissingPermission")
    fun stop() {
        on = false
        handler.removeCallbacks(ticker)
        try { adapter?.bluetoothLeScanner?.stopScan(scanCb) } catch (_: Exception) {}
        try { advertiser?.stopAdvertising(advCb) } catch (_: Exception) {}
        for (g in pending.values) { try { g.disconnect(); g.close() } catch (_: Exception) {} }
        pending.clear(); seen.clear()
        try { server?.close() } catch (_: Exception) {}
        server = null
    }

    private val advCb = object : AdvertiseCallback() {}

    @SuppressLint("MissingPermission")
    private val scanCb = object : ScanCallback() {
        override fun onScanResult(type: Int, r: ScanResult) {
            val dev = r.device
            val addr = dev.address
            val s = seen.getOrPut(addr) { Seen(dev, r.rssi, null, System.currentTimeMillis()) }
            s.rssi = r.rssi; s.t = System.currentTimeMillis()
            // Fetch each peer's card once via a GATT read.
            if (s.info == null && addr !in pending) {
                try {
                    pending[addr] = dev.connectGatt(ctx, false, gattCb, BluetoothDevice.TRANSPORT_LE)
                } catch (_: Exception) {}
            }
        }
    }

    @SuppressLint("MissingPermission")
    private val gattCb = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, st: Int, ns: Int) {
            if (ns == BluetoothProfile.STATE_CONNECTED) { g.discoverServices(); return }
            if (ns == BluetoothProfile.STATE_DISCONNECTED) {
                // Clearing pending here lets a peer whose read never completed be tried again on
                // its next scan result, because its info is still null.
                // The maps are touched on the main thread only, as the scan and the ticker do.
                val addr = g.device.address
                handler.post { pending.remove(addr) }
                try { g.close() } catch (_: Exception) {}
            }
        }
        override fun onServicesDiscovered(g: BluetoothGatt, st: Int) {
            val c = g.getService(SVC)?.getCharacteristic(CHR)
            // A peer without the characteristic is disconnected with info still null, so it is
            // connected again on later scan results.
            if (c != null) g.readCharacteristic(c) else g.disconnect()
        }
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, st: Int) {
            // A null value is stored as an empty card, which counts as read and is not fetched
            // again.
            val info = try { String(c.value ?: ByteArray(0), Charsets.UTF_8) } catch (_: Exception) { "" }
            // Stored on the main thread and reported right away instead of waiting for the next tick.
            val addr = g.device.address
            handler.post { seen[addr]?.info = info; tick() }
            g.disconnect()
        }
    }

    private val serverCb = object : BluetoothGattServerCallback() {
        override fun onCharacteristicReadRequest(d: BluetoothDevice, reqId: Int, offset: Int, c: BluetoothGattCharacteristic) {
            // The card is encoded on every request, so a card passed to a later start() is served
            // without rebuilding the service.
            val data = card.toByteArray(Charsets.UTF_8)
            // Serves the card from the requested offset so long reads can fetch it in pieces; for
            // a 30-byte card, offset 22 returns the last 8 bytes, and an offset at or past the end
            // returns an empty slice.
            val slice = if (offset < data.size) data.copyOfRange(offset, data.size) else ByteArray(0)
            try { server?.sendResponse(d, reqId, BluetoothGatt.GATT_SUCCESS, offset, slice) } catch (_: Exception) {}
        }
    }

    private fun tick() {
        val now = System.currentTimeMillis()
        // Peers unheard for over 8000 ms are dropped together with their card, so a returning peer
        // is read again.
        seen.entries.removeAll { now - it.value.t > keepAlive }
        val out = seen.map { (addr, s) ->
            val m = hashMapOf<String, Any?>("id" to addr, "rssi" to s.rssi)
            // Card fields are only reported once the card has been read.
            s.info?.let { info ->
                val f = info.split("|")
                m["name"] = f.getOrNull(0) ?: ""
                m["code"] = f.getOrNull(1) ?: ""
                m["gname"] = f.getOrNull(2) ?: ""
            }
            m
        }
        onEvent(mapOf("ev" to "btPhones", "list" to out))
    }

}
