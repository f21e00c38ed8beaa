package zone.mox.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.security.KeyStore

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class VaultTest {
    private val file get() = File(Harness.app.noBackupFilesDir, "secrets.bin")

    @Test fun secretSurvivesIntoAFreshStoreUnderTheKeystoreKey() {
        Harness.start()
        Vault.secrets(Harness.app).set("token", "s3cret")
        // ISO-8859-1 maps every byte to one character, so any plain copy of the value would be
        // found.
        assertFalse(String(file.readBytes(), Charsets.ISO_8859_1).contains("s3cret"))
        assertEquals("s3cret", SecretStore(file, KeystoreWrap()).get("token"))
    }

    @Test fun lostKeyMovesTheFileAsideAndIsReportedOnce() {
        Harness.start()
        Vault.secrets(Harness.app).set("token", "s3cret")
        // Deleting the alias mox.vault.v1 leaves the saved file unreadable for the next load.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("mox.vault.v1")
        Harness.freshVault()
        assertNull(Vault.secrets(Harness.app).get("token"))
        assertTrue(File("$file.bad").isFile)
        assertFalse(file.exists())
        assertTrue(Vault.takeLost(Harness.app))
        assertFalse(Vault.takeLost(Harness.app))
    }
}
