/*
 * Tests taking a photo through the bridge under Robolectric. snap starts a capture intent, the
 * test plays the camera by writing a photo and delivering the result, and then the page's "snap"
 * event is checked. It also checks a refused id, the battery level read from the sticky broadcast,
 * and SnapPolicy's rules for ids, sizing, quality steps, battery and network type.
 */
package zone.mox.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.BatteryManager
import android.provider.MediaStore
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import zone.mox.app.Harness.bridge
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class SnapTest {
    @Test fun cameraPhotoReachesThePageShrunk() {
        val a = Harness.start()
        assertEquals("ok", a.bridge.snap("p_1"))
        val cam = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.action)
        // The camera writes its photo to the shared cache file.
        val photo = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)
        for (x in 0 until 1920 step 7) for (y in 0 until 1080 step 5) photo.setPixel(x, y, Color.rgb(x % 256, y % 256, (x * y) % 256))
        // The photo is written where snap expects it, cacheDir/snap/<id>.jpg, before the result is
        // delivered.
        File(a.cacheDir, "snap/p_1.jpg").outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        shadowOf(a).receiveResult(cam.intent, Activity.RESULT_OK, Intent())
        Harness.idle()
        val ev = Harness.events("snap").single()
        assertEquals("p_1", ev.getString("id"))
        // The 1920×1080 photo is scaled so its long side is 480, giving 480×270 at the same 16:9
        // shape.
        assertEquals(480, ev.getInt("w"))
        assertEquals(270, ev.getInt("h"))
        assertTrue(Base64.decode(ev.getString("jpeg"), 0).size <= SnapPolicy.MAX_BYTES)
    }

    @Test fun cancelledCaptureGivesTheIdAlone() {
        val a = Harness.start()
        a.bridge.snap("p2")
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        Harness.idle()
        val ev = Harness.events("snap").single()
        assertEquals("p2", ev.getString("id"))
        assertFalse(ev.has("jpeg"))
    }

    @Test fun badIdStartsNoCamera() {
        val a = Harness.start()
        // An id with dots or a slash is refused, and no camera activity is started.
        assertEquals("refused", a.bridge.snap("../x"))
        assertNull(shadowOf(a).nextStartedActivityForResult)
    }

    @Test fun batteryFromTheStickyBroadcast() {
        val a = Harness.start()
        Harness.app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100))
        assertEquals("50", a.bridge.battery())
    }

    @Test fun snapRules() {
        // An id over 32 characters, or one that is not a string, gives null.
        assertNull(SnapPolicy.idOk("x".repeat(33)))
        assertNull(SnapPolicy.idOk(5))
        assertEquals("a-B_9", SnapPolicy.idOk("a-B_9"))
        // A zero side is raised to 1. The long side is capped at 480, so 4000×3 becomes 480×1, the
        // short side again kept at least 1.
        assertEquals(1 to 1, SnapPolicy.fit(0, 10))
        assertEquals(300 to 200, SnapPolicy.fit(300, 200))
        assertEquals(480 to 1, SnapPolicy.fit(4000, 3))
        // From quality 40 a step lowers quality by 10 and keeps the size. At 30 the quality stays
        // and each side shrinks to three quarters, rounded down (50 → 37).
        assertEquals(Triple(100, 50, 30), SnapPolicy.nextStep(100, 50, 40))
        assertEquals(Triple(75, 37, 30), SnapPolicy.nextStep(100, 50, 30))
        // A zero scale gives null, and a level above the scale is capped at 100.
        assertNull(SnapPolicy.batteryPct(5, 0))
        assertEquals(100, SnapPolicy.batteryPct(120, 100))
        // With the first flag false the answer is "none" whatever the others say. With all three
        // set, "wifi" wins.
        assertEquals("none", SnapPolicy.netType(false, true, true))
        assertEquals("wifi", SnapPolicy.netType(true, true, true))
        assertEquals("other", SnapPolicy.netType(true, false, false))
    }
}
