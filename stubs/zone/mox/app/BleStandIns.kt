/*
 * Stand-ins for the Bluetooth devices around the phone, which can't be had here; Robolectric's
 * Bluetooth shadows are their host. Used by the tests and the launcher.
 *  - a mesh radio node named 1234_abcd: found by scans, accepts GATT connections, pairs (bond
 *    states broadcast as the system does), offers BleLink.SVC with TORADIO, FROMRADIO and FROMNUM
 *    (with its CCCD); each packet written to toradio is queued and handed back one packet per
 *    fromradio read, then an empty read;
 *  - a peer phone advertising PhoneBeacon.SVC that serves its card on a read of PhoneBeacon.CHR.
 */
package zone.mox.app

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanSettings
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

object Air {
    const val NODE_NAME = "1234_abcd"
    const val NODE_ADDR = "C0:FF:EE:12:AB:CD"
    const val PEER_ADDR = "5A:11:22:33:44:55"
    const val PEER_CARD = "Vera|4242|Bears"
    private val main = Handler(Looper.getMainLooper())
    private val adapter get() = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter
    /** Packets written to the node's toradio, waiting for fromradio reads. */
    val radio = ConcurrentLinkedQueue<ByteArray>()
    private val results = ArrayList<ScanResult>()

    private val beacon = object : Runnable {
        override fun run() {
            val sc = adapter.bluetoothLeScanner
            if (sc != null) for (p in shadowOf(sc).activeScans.toList()) for (r in results)
                if (p.scanFilters().isEmpty() || p.scanFilters().any { it.matches(r) })
                    p.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r)
            main.postDelayed(this, 500)
        }
    }

    /** Puts the node and the peer phone in range: advertising every 0.5 s. */
    fun install() {
        radio.clear(); results.clear()
        shadowOf(adapter).setEnabled(true)
        val node = adapter.getRemoteDevice(NODE_ADDR)
        shadowOf(node).setName(NODE_NAME)
        shadowOf(node).setGattConnectionInterceptor { g -> serve(g, nodeService()) }
        val peer = adapter.getRemoteDevice(PEER_ADDR)
        shadowOf(peer).setGattConnectionInterceptor { g -> serve(g, peerService()) }
        results += ScanResult(node, record(BleLink.SVC, NODE_NAME), -60, SystemClock.elapsedRealtimeNanos())
        results += ScanResult(peer, record(PhoneBeacon.SVC, null), -70, SystemClock.elapsedRealtimeNanos())
        main.removeCallbacks(beacon)
        main.post(beacon)
    }

    /** Advertising data: the 128-bit service UUID and, if any, the complete local name. */
    private fun record(svc: UUID, name: String?): ScanRecord {
        val u = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(svc.leastSignificantBits).putLong(svc.mostSignificantBits).array()
        var b = byteArrayOf(17, 0x07) + u
        if (name != null) b += byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray()
        return ScanRecord.parseFromBytes(b)
    }

    private fun nodeService() = BluetoothGattService(BleLink.SVC, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(BluetoothGattCharacteristic(BleLink.TORADIO,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        addCharacteristic(BluetoothGattCharacteristic(BleLink.FROMRADIO,
            BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ))
        addCharacteristic(BluetoothGattCharacteristic(BleLink.FROMNUM,
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ).apply {
            addDescriptor(BluetoothGattDescriptor(BleLink.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        })
    }

    private fun peerService() = BluetoothGattService(PhoneBeacon.SVC, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(BluetoothGattCharacteristic(PhoneBeacon.CHR,
            BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ).apply {
            @Suppress("DEPRECATION") value = PEER_CARD.toByteArray()
        })
    }

    /** Accepts the connection once connectGatt has returned, as the radio would. */
    private fun serve(g: BluetoothGatt, svc: BluetoothGattService) {
        shadowOf(g).addDiscoverableService(svc)
        main.post { shadowOf(g).gattCallback.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED) }
    }
}

/** The node's radio queue behind toradio and fromradio. */
@Implements(BluetoothGatt::class)
class NodeRadioGatt : ShadowBluetoothGatt() {
    @Suppress("DEPRECATION")
    @Implementation
    override fun writeCharacteristic(c: BluetoothGattCharacteristic): Boolean {
        if (c.uuid == BleLink.TORADIO) Air.radio.add(c.value.copyOf())
        return super.writeCharacteristic(c)
    }

    @Suppress("DEPRECATION")
    @Implementation
    override fun readCharacteristic(c: BluetoothGattCharacteristic): Boolean {
        if (c.uuid == BleLink.FROMRADIO) c.value = Air.radio.poll() ?: ByteArray(0)
        return super.readCharacteristic(c)
    }
}

/** Pairing with the node: NONE → BONDING → BONDED, each broadcast as the system does. */
@Implements(BluetoothDevice::class)
class NodePairDevice : ShadowBluetoothDevice() {
    @RealObject private lateinit var dev: BluetoothDevice

    @Implementation
    override fun createBond(): Boolean {
        if (dev.address != Air.NODE_ADDR) return super.createBond()
        bond(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE)
        Handler(Looper.getMainLooper()).postDelayed({ bond(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING) }, 500)
        return true
    }

    private fun bond(st: Int, prev: Int) {
        setBondState(st)
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, dev)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, st)
            .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, prev))
    }
}
