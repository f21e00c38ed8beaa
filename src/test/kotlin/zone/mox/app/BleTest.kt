/*
 * Runs MainActivity with shadows for the WebView, the node's GATT radio and the pairing device,
 * and checks the Bluetooth bridge calls by the events the page receives. Air.install sets up the
 * simulated node and peer before a scan, and states() lists bleState values in the order sent.
 */
package zone.mox.app

import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import zone.mox.app.Harness.bridge

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, NodeRadioGatt::class, NodePairDevice::class])
class BleTest {
    private fun states() = Harness.events("bleState").map { it.getString("state") }

    @Test fun listChooseSendRelease() {
        val b = Harness.start().bridge
        Air.install()
        b.bleList()
        Harness.idle(6000)
        val list = Harness.events("bleList").last().getJSONArray("list")
        assertEquals(Air.NODE_NAME, list.getJSONObject(0).getString("name"))
        // A name one character short answers RESET, yet no connecting state follows, so only the
        // exact name connects.
        assertEquals("RESET", b.bleConnect(Air.NODE_NAME.dropLast(1), "false"))
        Harness.idle(5000)
        assertFalse(states().contains("connecting"))
        assertEquals("RESET", b.bleConnect(Air.NODE_NAME, "false"))
        Harness.idle(10_000)
        assertTrue(states().contains("connected"))
        // Four bytes go out as NO_WRAP Base64; exactly one bleTx with n = 4 and one bleData
        // carrying "AQIDBA==" (the same four bytes) must follow.
        val pkt = byteArrayOf(1, 2, 3, 4)
        assertEquals("ok", b.bleSend(Base64.encodeToString(pkt, Base64.NO_WRAP)))
        Harness.idle(1000)
        assertEquals(4, Harness.events("bleTx").single().getInt("n"))
        assertEquals("AQIDBA==", Harness.events("bleData").single().getString("data"))
        b.bleRelease()
        Harness.idle()
        assertEquals("released", states().last())
    }

    @Test fun manualListTicksOnceAndEndsWithTheScreen() {
        val b = Harness.start().bridge
        // Two calls in a row still tick only once, giving two bleList events over 5 s. Destroying
        // the activity stops any more.
        b.bleManual()
        b.bleManual()
        Harness.idle(5000)
        assertEquals(2, Harness.events("bleList").size)
        Harness.controller.pause().stop().destroy()
        Harness.idle(5000)
        assertEquals(2, Harness.events("bleList").size)
    }

    @Test fun phoneDiscoveryReadsThePeersCard() {
        val b = Harness.start().bridge
        Air.install()
        // The argument is a pipe-separated card string; the discovered peer's id, name, code and
        // gname arrive in btPhones.
        b.phonesStart("Me|1|Crew")
        Harness.idle(3000)
        val peer = Harness.events("btPhones").last().getJSONArray("list").getJSONObject(0)
        assertEquals(Air.PEER_ADDR, peer.getString("id"))
        assertEquals("Vera", peer.getString("name"))
        assertEquals("4242", peer.getString("code"))
        assertEquals("Bears", peer.getString("gname"))
        b.phonesStop()
    }
}
