/*
 * Exercises the secrets side of the bridge under Robolectric, together with the helpers behind it.
 * It covers the host facts sent to the page, secret writes, reads, lists and deletes with their
 * refusal codes, the one-shot lost flag and device-key errors. It also covers how SecretStore
 * handles wrap faults and a tampered file, the P-256 point and DER helpers, and ShellCfg's
 * cleaning rules. Bridge tests get the activity from Harness.start() and call its bridge. The
 * SecretStore, P256 and ShellCfg checks call those classes directly.
 */
package zone.mox.app

import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import zone.mox.app.Harness.bridge
import java.io.File
import java.math.BigInteger
import java.security.Security

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class SecretsTest {
    @Test fun hostFactsThroughTheBridge() {
        val b = Harness.start().bridge
        // The stored name holds a newline, and the assertion below shows host() turns it into a
        // space.
        Settings.Global.putString(Harness.app.contentResolver, Settings.Global.DEVICE_NAME, "Trail\nPhone")
        val h = JSONObject(b.host())
        assertEquals("Trail Phone", h.getString("devName"))
        assertEquals(1, h.getJSONObject("caps").getInt("v2"))
        assertEquals(BuildConfig.VERSION_CODE.toString(), h.getString("build"))
        assertEquals("bundle", h.getString("webSrc"))
        assertEquals(0, h.getLong("webVer"))
    }

    @Test fun withoutKeystoreNoV2() {
        val b = Harness.start().bridge
        // The provider is removed after start, yet host() drops v2, so the keystore is checked
        // when host() runs.
        Security.removeProvider("AndroidKeyStore")
        assertFalse(JSONObject(b.host()).getJSONObject("caps").has("v2"))
    }

    @Test fun secretSetReadListDelete() {
        val b = Harness.start().bridge
        assertEquals("PUT", b.secretSet("""{"name":"peer.a","value":"1"}"""))
        assertEquals("PUT", b.secretSet("""{"name":"peer.b","value":"2"}"""))
        assertEquals("1", b.secretGet("peer.a"))
        // secretList takes a name prefix and returns a JSON array of the matching names, here a
        // before b.
        assertEquals(listOf("peer.a", "peer.b"), JSONArray(b.secretList("peer.")).let { a -> List(a.length()) { a.getString(it) } })
        // A null value deletes the entry and answers "DELETE" instead of "PUT".
        assertEquals("DELETE", b.secretSet("""{"name":"peer.a","value":null}"""))
        assertNull(b.secretGet("peer.a"))
    }

    @Test fun secretSetRefusals() {
        val b = Harness.start().bridge
        // A name with a space is BAD_KEY, and names under device.key are RESERVED for both writes
        // and deletes.
        assertEquals("BAD_KEY", b.secretSet("""{"name":"a b","value":"x"}"""))
        assertEquals("RESERVED", b.secretSet("""{"name":"device.key","value":"x"}"""))
        assertEquals("RESERVED", b.secretSet("""{"name":"device.key.fresh","value":null}"""))
        // A missing value is BAD_VALUE, not a delete as an explicit null is. A number and a string
        // longer than SecretStore.MAX_VALUE are BAD_VALUE too.
        assertEquals("BAD_VALUE", b.secretSet("""{"name":"a"}"""))
        assertEquals("BAD_VALUE", b.secretSet("""{"name":"a","value":5}"""))
        assertEquals("BAD_VALUE", b.secretSet(JSONObject(mapOf("name" to "a", "value" to "x".repeat(SecretStore.MAX_VALUE + 1))).toString()))
        // The empty prefix lists every name, so "[]" shows that none of the refused writes stored
        // anything.
        assertEquals("[]", b.secretList(""))
    }

    @Test fun lostFlagReachesThePageOnce() {
        val b = Harness.start().bridge
        b.secretSet("""{"name":"a","value":"x"}""")
        Harness.freshVault()
        // The appended byte spoils the saved file, so the next load fails and raises the lost
        // flag.
        File(Harness.app.noBackupFilesDir, "secrets.bin").appendBytes(byteArrayOf(1))
        // secretsLost reports the flag and clears it: true the first time, false after.
        assertTrue(b.secretsLost())
        assertFalse(b.secretsLost())
    }

    @Test fun deviceKeyFailuresReachThePageAsErrors() {
        val b = Harness.start().bridge
        // Failures come back to the page as strings starting "err:" rather than as exceptions.
        assertTrue(b.devPub().startsWith("err:"))
        assertTrue(b.devEcdh("AA").startsWith("err:"))
    }

    /**
     * A KeyWrap whose wrap and unwrap only copy the data key. Setting fail makes unwrap throw that
     * exception, so each fault kind can be injected.
     */
    private class FlakyWrap(var fail: Exception?) : SecretStore.KeyWrap {
        override fun wrap(dek: ByteArray) = dek.copyOf()
        override fun unwrap(blob: ByteArray): ByteArray { fail?.let { throw it }; return blob.copyOf() }
    }

    @Test fun secretStoreTamperAndPassingFault() {
        val f = File(Harness.app.filesDir, "s.bin")
        val w = FlakyWrap(null)
        SecretStore(f, w).set("k", "v")
        // A passing fault leaves the file, and the next call retries.
        w.fail = IllegalStateException("busy")
        val s = SecretStore(f, w)
        // A fault other than Lost from unwrap surfaces as SecretStore.Unavailable.
        assertThrows(SecretStore.Unavailable::class.java) { s.get("k") }
        assertTrue(f.isFile)
        w.fail = null
        assertEquals("v", s.get("k"))
        // A flipped byte fails the GCM tag: the file goes to .bad and the store opens empty.
        val bytes = f.readBytes(); bytes[bytes.size - 1] = (bytes.last() + 1).toByte(); f.writeBytes(bytes)
        var lost = 0
        // The last argument is a callback run when data is lost; lost counts its calls.
        val t = SecretStore(f, w) { lost++ }
        assertNull(t.get("k"))
        assertTrue(t.lostOnLoad && lost == 1 && File("$f.bad").isFile && !f.exists())
        // Lost from the wrap means the key is gone.
        SecretStore(f, w).set("k", "v")
        // Lost from unwrap means the key is gone, so get gives null instead of throwing
        // Unavailable.
        w.fail = SecretStore.Lost("gone")
        assertNull(SecretStore(f, w).get("k"))
    }

    @Test fun p256PointsAndDer() {
        // 7·G in compressed form, which must round-trip through decompress and compress.
        val pub = P256.mulBase(BigInteger.valueOf(7))
        val full = P256.decompress(pub)
        assertArrayEquals(pub, P256.compress(full))
        // The prefix is 2 or 3, and 5 − 2 = 3, 5 − 3 = 2, so mirror is the point with the other y
        // parity; it must round-trip too.
        val mirror = pub.copyOf().also { it[0] = (5 - it[0]).toByte() }
        assertArrayEquals(mirror, P256.compress(P256.decompress(mirror)))
        // A 32-byte input and a 33-byte input with prefix 4 are both refused.
        assertThrows(IllegalArgumentException::class.java) { P256.decompress(pub.copyOf(32)) }
        assertThrows(IllegalArgumentException::class.java) { P256.decompress(byteArrayOf(4) + pub.copyOfRange(1, 33)) }
        // raw is r followed by s, each 32 big-endian bytes; r = 2^255 has its top bit set.
        val raw = P256.be32(BigInteger.ONE.shiftLeft(255)) + P256.be32(BigInteger.valueOf(5))
        val der = P256.rawToDer(raw)
        // The high bit of r needs a 00 pad: 33-byte INTEGER.
        assertEquals(33, der[3].toInt())
        assertArrayEquals(raw, P256.derToRaw(der))
        // Any byte after the sequence is refused.
        assertThrows(IllegalArgumentException::class.java) { P256.derToRaw(der + byteArrayOf(0)) }
        // Here r is encoded as 00 05, a needless leading zero, and is refused.
        val padded = byteArrayOf(0x30, 7, 2, 2, 0, 5, 2, 1, 5)
        assertThrows(IllegalArgumentException::class.java) { P256.derToRaw(padded) }
        // An r of zero is refused even though its one-byte encoding is minimal.
        assertThrows(IllegalArgumentException::class.java) { P256.derToRaw(byteArrayOf(0x30, 6, 2, 1, 0, 2, 1, 5)) }
        // unb64u gives null on this padded input rather than throwing.
        assertNull(P256.unb64u("AA=="))
    }

    @Test fun shellCfgRules() {
        // The build 0 gives "", and the space and "<" are dropped from the version. The negative
        // timestamp becomes 0, and "abc12" gives an empty revision. With the last flag false, "77"
        // is ignored: webVer is 0 and the source is "bundle".
        val a = ShellCfg.about(0, "1.0 beta<", -5, "abc12", "77", false)
        assertEquals("", a.build); assertEquals("1.0beta", a.ver); assertEquals(0, a.webBundleTs)
        assertEquals("", a.webBundleRev); assertEquals(0, a.webVer); assertEquals("bundle", a.webSrc)
        // With the last flag true, "77" becomes webVer and the source is "ota"; the 16-character
        // revision is cut to 12.
        val o = ShellCfg.about(5, "1", 10, "ABCDEF0123456789", "77", true)
        assertEquals(77, o.webVer); assertEquals("ABCDEF012345", o.webBundleRev); assertEquals("ota", o.webSrc)
        assertEquals("\"a\\u0022\\u003c\\u2028\"", ShellCfg.str("a\"<\u2028"))
        // A blank name falls back to the model. The model is used as it is when it already starts
        // with the maker; otherwise the capitalised maker goes in front ("acme" + "X1" → "Acme
        // X1").
        assertEquals("ACME X1", ShellCfg.devName(" ", "acme", "ACME X1"))
        assertEquals("Acme X1", ShellCfg.devName(null, "acme", "X1"))
        // 39 x's plus one emoji (a surrogate pair) come back as the 39 x's, so the emoji is
        // dropped whole.
        assertEquals("x".repeat(39), ShellCfg.devName("x".repeat(39) + "\uD83D\uDE00", null, null))
    }
}
