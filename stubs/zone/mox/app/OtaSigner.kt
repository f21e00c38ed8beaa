/*
 * Stand-in for the maker's release signer, whose keys are not here: it signs web-layer update
 * bundles (SHA256withECDSA, DER) with the private key whose public half is in
 * src/main/assets/ota_keys.txt, and zips a folder into a bundle. Used by the tests and the launcher.
 */
package zone.mox.app

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object OtaSigner {
    private const val PKCS8 = "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgpdhy4evzyrWctRJMSa3e3cdJ3hhRSvmec908V5F0NryhRANCAAQGp90RXGwIMbXK3gH/csSMN5b95ud5WPLECC8gdUl+tkGvJm2kLhshReG7MwVN3hvdvt5TSrn69t0ksam1dwea"

    fun sign(data: ByteArray): ByteArray = Signature.getInstance("SHA256withECDSA").apply {
        initSign(KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(PKCS8))))
        update(data)
    }.sign()

    /** A zip of the given entries, name to content. */
    fun zip(entries: Map<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { b ->
        ZipOutputStream(b).use { z -> for ((n, d) in entries) { z.putNextEntry(ZipEntry(n)); z.write(d); z.closeEntry() } }
    }.toByteArray()

    /** A zip of a folder's files, by their paths inside it. */
    fun zip(dir: File): ByteArray = zip(dir.walk().filter { it.isFile }.associate { it.relativeTo(dir).path to it.readBytes() })
}
