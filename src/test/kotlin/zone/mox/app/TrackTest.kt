/*
 * Tests location recording and the relay watchdog. trackStart brings TrackService up, a simulated
 * GPS fix reaches the page as a "fix" event, and trackStop takes the service down again. The
 * watchdog kicks the relay after the page reports it down, either on a timer tick or when a
 * network appears; RelayWatchPolicy's timing rules are also checked directly.
 */
package zone.mox.app

import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import zone.mox.app.Harness.bridge

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class TrackTest {
    @Test fun recordingRunsTheServiceAndFixesReachThePage() {
        val a = Harness.start()
        a.bridge.trackStart()
        Harness.idle()
        assertNotNull(TrackService.up)
        val loc = Location(LocationManager.GPS_PROVIDER).apply { latitude = 59.9; longitude = 30.3; accuracy = 4f; time = 1000; altitude = 12.0 }
        shadowOf(Harness.app.getSystemService(LocationManager::class.java)).simulateLocation(loc)
        Harness.idle()
        val fix = Harness.events("fix").single()
        assertEquals(59.9, fix.getDouble("lat"), 1e-9)
        assertEquals(12.0, fix.getDouble("alt"), 1e-9)
        // The location has no speed set, so the event leaves the field out rather than sending 0.
        assertFalse(fix.has("speed"))
        a.bridge.trackStop()
        Harness.idle()
        assertNull(TrackService.up)
        // Stopping also takes the service out of ServiceHost.
        assertNull(ServiceHost.get(TrackService::class.java))
    }

    @Test fun relayDownKicksOnTheTick() {
        val a = Harness.start()
        a.bridge.trackStart()
        a.bridge.relayReport(false)
        // No kick within the first 30 s of the down report. Within the next 15 s a tick finds the
        // relay down long enough and kicks once.
        Harness.idle(30_000)
        assertTrue(Harness.events("relayKick").isEmpty())
        Harness.idle(15_000)
        assertEquals("watchdog/tick", Harness.events("relayKick").single().getString("why"))
    }

    @Test fun networkUpWithRelayDownKicks() {
        val a = Harness.start()
        a.bridge.relayReport(false)
        val cm = shadowOf(Harness.app.getSystemService(ConnectivityManager::class.java))
        // The test calls each registered callback by hand with a new network while the relay is
        // reported down.
        cm.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(7)) }
        Harness.idle()
        assertEquals("net", Harness.events("relayKick").single().getString("why"))
    }

    @Test fun relayWatchRules() {
        val s = RelayWatchPolicy.State()
        // With startAt unset there is never a kick, however late.
        assertNull(RelayWatchPolicy.kickWhy(s, 1_000_000))
        s.startAt = 1
        // A start that gets no report for SILENT_MS gives "silent".
        assertEquals("silent", RelayWatchPolicy.kickWhy(s, 1 + RelayWatchPolicy.SILENT_MS))
        RelayWatchPolicy.report(s, false, 10_000)
        RelayWatchPolicy.report(s, false, 20_000)
        // downAt keeps the first down report, and a repeated report does not move it.
        assertEquals(10_000, s.downAt)
        assertNull(RelayWatchPolicy.kickWhy(s, 39_999))
        // The watchdog waits 30 s from downAt (10,000): nothing at 39,999, a kick at 40,000.
        assertEquals("watchdog", RelayWatchPolicy.kickWhy(s, 40_000))
        // A new network kicks at once while the relay is down, here at 11,000.
        assertEquals("net", RelayWatchPolicy.kickWhy(s, 11_000, net = true))
        RelayWatchPolicy.kicked(s, 40_000)
        // After a kick at 40,000 even a new network is held off, at least up to 69,999.
        assertNull(RelayWatchPolicy.kickWhy(s, 69_999, net = true))
        RelayWatchPolicy.report(s, true, 50_000)
        // An up report clears the down state, so there is no kick even with a new network.
        assertNull(RelayWatchPolicy.kickWhy(s, 200_000, net = true))
    }
}
