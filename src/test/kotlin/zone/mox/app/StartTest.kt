package zone.mox.app

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import zone.mox.app.Harness.bridge

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class StartTest {
    @Test fun startLoadsThePageFromLocalServer() {
        val a = Harness.start()
        assertEquals("http://127.0.0.1:8123/", shadowOf(a.web).lastLoadedUrl)
        assertEquals(a, MainActivity.instance)
        val (status, hdr, body) = LocalGet.get("/")
        assertEquals("HTTP/1.1 200 OK", status)
        assertEquals("text/html; charset=utf-8", hdr["content-type"])
        assertArrayEquals(Harness.asset(OtaPolicy.ENTRY), body)
    }

    @Test fun localServerRefusesForeignHostAndDotsAndServesRanges() {
        Harness.start()
        assertEquals("HTTP/1.1 404 Not Found", LocalGet.get("/", host = "evil.example:8123").first)
        // Even localhost is refused, so the Host check is against the literal address.
        assertEquals("HTTP/1.1 404 Not Found", LocalGet.get("/", host = "localhost:8123").first)
        assertEquals("HTTP/1.1 403 Forbidden", LocalGet.get("/../secrets.bin").first)
        // The range bytes=5-9 is inclusive: five bytes, the same as copyOfRange(5, 10).
        val (status, hdr, body) = LocalGet.get("/", range = "bytes=5-9")
        val whole = Harness.asset(OtaPolicy.ENTRY)
        assertEquals("HTTP/1.1 206 Partial Content", status)
        assertEquals("bytes 5-9/${whole.size}", hdr["content-range"])
        assertArrayEquals(whole.copyOfRange(5, 10), body)
        // A range starting at the file's size begins past the last byte, so the answer is 416.
        assertEquals("HTTP/1.1 416 Range Not Satisfiable", LocalGet.get("/", range = "bytes=${whole.size}-").first)
    }

    @Test fun trackServiceCallsReachThePage() {
        val a = Harness.start()
        a.relayKick("net")
        a.trackServiceFailed()
        Harness.idle()
        assertEquals("net", Harness.events("relayKick").single().getString("why"))
        assertEquals(1, Harness.events("trackFailed").size)
    }
}
