/*
 * Checks map downloads through the bridge against a local TileServer, the later serving of the
 * saved file with byte ranges, and the pure MapsPolicy and MapsDlPolicy rules. The download runs
 * off the main thread, so the first test polls real time and main-looper time together until a
 * result event appears. LocalGet then reads the saved file back by path.
 */
package zone.mox.app

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import zone.mox.app.Harness.bridge
import java.io.File
import java.nio.file.Files
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MapsTest {
    @Test fun downloadedMapIsServedWithRanges() {
        val b = Harness.start().bridge
        val root = Files.createTempDirectory("tiles").toFile()
        // Random(1) gives the same 300000 bytes on every run, so a mismatch reproduces.
        val body = Random(1).nextBytes(300_000)
        File(root, "v1").mkdirs(); File(root, "v1/alps.pmtiles").writeBytes(body)
        val server = TileServer(root).start()
        try {
            assertEquals("ok", b.mapDownload("https://tiles.example/v1/alps.pmtiles", "tiles/alps.pmtiles"))
            val until = System.currentTimeMillis() + 20_000
            // Sleeping 20 ms and then idling lets progress posted to the main looper reach the
            // page; the loop stops at the first result event or after 20 s.
            while (Harness.events("mapDone").isEmpty() && Harness.events("mapFailed").isEmpty() && System.currentTimeMillis() < until) { Thread.sleep(20); Harness.idle() }
        } finally { server.stop() }
        // Failures are compared as text first, so a failed download shows its event in the
        // assertion message.
        assertEquals(emptyList<Any>(), Harness.events("mapFailed").map { it.toString() })
        assertEquals(300_000, Harness.events("mapDone").single().getInt("bytes"))
        assertEquals(100, Harness.events("mapProgress").last().getInt("pct"))
        // The file lands at the target under filesDir/maps, and no .part file may remain.
        assertArrayEquals(body, File(Harness.app.filesDir, "maps/tiles/alps.pmtiles").readBytes())
        assertFalse(File(Harness.app.filesDir, "maps/tiles/alps.pmtiles.part").exists())
        // The range 1000-1999 is inclusive: 1000 bytes come back with 206 and a content-range
        // naming the full 300000.
        val (status, hdr, part) = LocalGet.get("/tiles/alps.pmtiles", range = "bytes=1000-1999")
        assertEquals("HTTP/1.1 206 Partial Content", status)
        assertEquals("bytes 1000-1999/300000", hdr["content-range"])
        assertArrayEquals(body.copyOfRange(1000, 2000), part)
    }

    @Test fun badUrlOrTargetStartsNoDownload() {
        val b = Harness.start().bridge
        // A non-default port, or a .. segment in the target, is refused before any work, so busy
        // stays 0 and no progress is sent.
        assertEquals("refused", b.mapDownload("https://tiles.example:444/v1/a.pmtiles", "tiles/a.pmtiles"))
        assertEquals("refused", b.mapDownload("https://tiles.example/v1/a.pmtiles", "tiles/../a.pmtiles"))
        Harness.idle()
        assertEquals(0, MapsDlService.busy)
        assertTrue(Harness.events("mapProgress").isEmpty())
    }

    @Test fun mapsRules() {
        // https only, with no user part, fragment, hidden file name, space or "<"; a query string
        // is allowed.
        assertTrue(MapsPolicy.urlOk("https://tiles.example/a/b_1.pmtiles?x=1&y=2"))
        assertFalse(MapsPolicy.urlOk("http://tiles.example/a.pmtiles"))
        assertFalse(MapsPolicy.urlOk("https://user@tiles.example/a.pmtiles"))
        assertFalse(MapsPolicy.urlOk("https://tiles.example/a.pmtiles#f"))
        assertFalse(MapsPolicy.urlOk("https://tiles.example/.hidden.pmtiles"))
        assertFalse(MapsPolicy.urlOk("https://tiles.example/a b.pmtiles"))
        assertFalse(MapsPolicy.urlOk("https://tiles.example/a.pmtiles?q=<"))
        val maps = File("/tmp/maps")
        // Targets must sit directly in tiles: subfolders and hidden names give null.
        assertEquals(File(maps, "tiles/x.pmtiles"), MapsPolicy.target(maps, "tiles/x.pmtiles"))
        assertNull(MapsPolicy.target(maps, "tiles/sub/x.pmtiles"))
        assertNull(MapsPolicy.target(maps, "tiles/.x.pmtiles"))
        // The .pmtiles check ignores case; a leading slash or any other file gives null.
        assertEquals("application/octet-stream", MapsPolicy.serveMime("tiles/X.PMTILES"))
        assertNull(MapsPolicy.serveMime("/tiles/x.png"))
        assertNull(MapsPolicy.serveMime("secrets.bin"))
        // Unknown total gives -1; 150 of 100 is capped at 100.
        assertEquals(-1, MapsDlPolicy.pct(5, 0))
        assertEquals(50, MapsDlPolicy.pct(50, 100))
        assertEquals(100, MapsDlPolicy.pct(150, 100))
        assertEquals("Загрузка карты", MapsDlPolicy.title(-1))
        assertEquals("Загрузка карты · 42%", MapsDlPolicy.title(42))
        // 1572864 / 1048576 = 1.5 and 3145728 / 1048576 = 3.0; with total -1 only the received 0.5
        // MB is shown.
        assertEquals("1.5 из 3.0 МБ", MapsDlPolicy.text(1572864, 3145728))
        assertEquals("0.5 МБ", MapsDlPolicy.text(524288, -1))
    }
}
