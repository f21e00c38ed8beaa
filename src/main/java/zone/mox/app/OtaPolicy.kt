/*
 * Gates updates to the downloaded web bundle. decide ranks an offered version against the current
 * version, the highest seen and the bundle floor. installed confirms the web directory has its
 * entry page, falling back to web.old. signedByAny checks the manifest signature against a list of
 * EC keys.
 */
package zone.mox.app

import java.io.File
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

object OtaPolicy {
    const val ENTRY = "mox-v5.html"

    enum class Verdict {
        ACCEPT,
        SAME,
        OLDER_THAN_BUNDLE,
        ROLLBACK,
        BAD_VERSION,
    }

    fun decide(version: String, cur: String, maxSeen: Long, bundleTs: Long): Verdict {
        val ver = version.toLongOrNull()
        // The version must be a canonical positive decimal; "007" or "+7" fail because toString
        // differs.
        if (ver == null || ver <= 0 || version != ver.toString()) return Verdict.BAD_VERSION
        if (version == cur) return Verdict.SAME
        // A positive bundleTs sets a floor, so versions at or below it are refused.
        if (bundleTs > 0 && ver <= bundleTs) return Verdict.OLDER_THAN_BUNDLE
        // A cur that cannot be parsed counts as 0. For example, cur 100, maxSeen 150 and ver 120
        // give ROLLBACK, while ver 150 gives ACCEPT.
        if (ver < maxOf(cur.toLongOrNull() ?: 0L, maxSeen)) return Verdict.ROLLBACK
        return Verdict.ACCEPT
    }

    fun hasEntry(dir: File): Boolean {
        val index = File(dir, ENTRY)
        return index.isFile && index.length() > 0
    }

    fun installed(filesDir: File, cur: String): String {
        val webDir = File(filesDir, "web")
        val swapDir = File(filesDir, "web.old")
        if (hasEntry(webDir)) return cur
        // Fall back to the previous bundle when the current one has no entry page
        if (hasEntry(swapDir)) {
            // The web directory without an entry page is removed so web.old can take its place.
            webDir.deleteRecursively()
            if (swapDir.renameTo(webDir) && hasEntry(webDir)) return cur
        }
        webDir.deleteRecursively()
        // An empty result means no usable bundle is installed.
        return ""
    }

    fun signedByAny(manifest: ByteArray, sigDer: ByteArray, pubKeysB64: List<String>): Boolean {
        // Keys that fail to decode or verify are skipped; the first key that verifies returns
        // true.
        for (b64 in pubKeysB64) {
            try {
                val pub = KeyFactory.getInstance("EC").generatePublic(
                    X509EncodedKeySpec(Base64.getDecoder().decode(b64))
                )
                val sig = Signature.getInstance("SHA256withECDSA")
                sig.initVerify(pub)
                sig.update(manifest)
                if (sig.verify(sigDer)) return true
            } catch (e: Exception) { }
        }
        return false
    }
}
