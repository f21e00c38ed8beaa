/*
 * Checks web bundles sent over the air: OtaSigner zips and signs the entries, otaInstall gets both
 * as Base64 and answers with a verdict name, and the page served at "/" shows which bundle is
 * live. The first two tests go through the bridge and preferences. otaRules calls OtaPolicy
 * directly on a scratch directory and the bundled key list.
 */
package zone.mox.app

import android.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import zone.mox.app.Harness.bridge
import zone.mox.app.OtaPolicy.Verdict
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class OtaTest {
    private fun page(tag: String) = "<!doctype html><p>$tag".toByteArray()
    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
    /**
     * A null sig signs the zip itself; a passed sig lets a test supply a signature made over other
     * bytes.
     */
    private fun offer(b: MainActivity.Bridge, version: String, entries: Map<String, ByteArray>, sig: ByteArray? = null): String {
        val zip = OtaSigner.zip(entries)
        return b.otaInstall(version, b64(zip), b64(sig ?: OtaSigner.sign(zip)))
    }
    private fun served() = LocalGet.get("/").third
    private val prefs get() = Harness.app.getSharedPreferences("mox", 0)

    @Test fun signedNewerBundleIsInstalledAndServed() {
        val b = Harness.start().bridge
        // Accepting 1800000000 makes its entry page the served root, stores webVer and reports
        // webSrc "ota".
        assertEquals("ACCEPT", offer(b, "1800000000", mapOf(OtaPolicy.ENTRY to page("v1"), "js/app.js" to "x".toByteArray())))
        assertArrayEquals(page("v1"), served())
        assertEquals("1800000000", prefs.getString("webVer", null))
        assertEquals("ota", org.json.JSONObject(b.host()).getString("webSrc"))
        // A newer bundle replaces it, and the one before is kept in web.old with its entry.
        assertEquals("ACCEPT", offer(b, "1800000100", mapOf(OtaPolicy.ENTRY to page("v2"))))
        assertArrayEquals(page("v2"), served())
        assertTrue(OtaPolicy.hasEntry(File(Harness.app.filesDir, "web.old")))
    }

    @Test fun refusalsChangeNothing() {
        val b = Harness.start().bridge
        // Baseline at 1800000100; each refusal below must leave this page served and webVer
        // unchanged.
        offer(b, "1800000100", mapOf(OtaPolicy.ENTRY to page("v1")))
        val bad = OtaSigner.sign("other".toByteArray())
        assertEquals("BAD_SIGNATURE", offer(b, "1800000200", mapOf(OtaPolicy.ENTRY to page("x")), bad))
        assertEquals(Verdict.SAME.name, offer(b, "1800000100", mapOf(OtaPolicy.ENTRY to page("x"))))
        // A version equal to the built-in WEB_TS is OLDER_THAN_BUNDLE; one below the installed
        // 1800000100 is ROLLBACK.
        assertEquals(Verdict.OLDER_THAN_BUNDLE.name, offer(b, BuildConfig.WEB_TS.toString(), mapOf(OtaPolicy.ENTRY to page("x"))))
        assertEquals(Verdict.ROLLBACK.name, offer(b, "1800000050", mapOf(OtaPolicy.ENTRY to page("x"))))
        assertEquals("NO_ENTRY", offer(b, "1800000200", mapOf("index.html" to page("x"))))
        // An entry with .. segments rejects the whole bundle, and nothing is written outside the
        // web folder.
        assertEquals("BAD_BUNDLE", offer(b, "1800000200", mapOf(OtaPolicy.ENTRY to page("x"), "../../evil.html" to page("x"))))
        assertFalse(File(Harness.app.filesDir, "evil.html").exists())
        assertArrayEquals(page("v1"), served())
        assertEquals("1800000100", prefs.getString("webVer", null))
    }

    @Test fun otaRules() {
        // Versions must be plain positive decimals: a leading zero, a plus sign or zero itself
        // gives BAD_VERSION.
        assertEquals(Verdict.BAD_VERSION, OtaPolicy.decide("007", "", 0, 0))
        assertEquals(Verdict.BAD_VERSION, OtaPolicy.decide("+7", "", 0, 0))
        assertEquals(Verdict.BAD_VERSION, OtaPolicy.decide("0", "", 0, 0))
        assertEquals(Verdict.ACCEPT, OtaPolicy.decide("5", "x", 0, 0))
        // 120 is newer than the stored 100 but below 150, so it is ROLLBACK.
        assertEquals(Verdict.ROLLBACK, OtaPolicy.decide("120", "100", 150, 0))
        assertEquals(Verdict.OLDER_THAN_BUNDLE, OtaPolicy.decide("10", "", 0, 10))
        // web exists without an entry while web.old holds one: installed returns "9" and web gets
        // the old entry. Once web's entry is empty, installed returns "" and removes web.
        val dir = File(Harness.app.filesDir, "ota-rules").apply { deleteRecursively(); mkdirs() }
        File(dir, "web").mkdirs()
        File(dir, "web.old").mkdirs(); File(dir, "web.old/${OtaPolicy.ENTRY}").writeText("old")
        assertEquals("9", OtaPolicy.installed(dir, "9"))
        assertEquals("old", File(dir, "web/${OtaPolicy.ENTRY}").readText())
        File(dir, "web/${OtaPolicy.ENTRY}").writeText("")
        assertEquals("", OtaPolicy.installed(dir, "9"))
        assertFalse(File(dir, "web").exists())
        val zip = "data".toByteArray()
        // A junk first key does not stop a match on the last non-blank line of ota_keys.txt, while
        // the junk key alone fails.
        val keys = listOf("not-a-key", Harness.asset("ota_keys.txt").decodeToString().lines().last { it.isNotBlank() })
        assertTrue(OtaPolicy.signedByAny(zip, OtaSigner.sign(zip), keys))
        assertFalse(OtaPolicy.signedByAny(zip, OtaSigner.sign(zip), keys.take(1)))
    }
}
