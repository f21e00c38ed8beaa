package zone.mox.app

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Обёртка DEK для [SecretStore] ключом AES-GCM из Android Keystore: `iv(12) + GCM(dek)`.
 * Ключа нет или он аннулирован — [SecretStore.Lost]; прочие сбои — временные.
 */
class KeystoreWrap(private val alias: String = "mox.vault.v1") : SecretStore.KeyWrap {
    private fun key(create: Boolean): SecretKey? {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (ks.getKey(alias, null) as? SecretKey)?.let { return it }
        if (!create) return null
        val g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        g.init(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256).build())
        return g.generateKey()
    }

    override fun wrap(dek: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // The Keystore picks the IV itself, so it is read back from the cipher.
        c.init(Cipher.ENCRYPT_MODE, key(true))
        return c.iv + c.doFinal(dek)
    }

    override fun unwrap(blob: ByteArray): ByteArray {
        val k = key(false) ?: throw SecretStore.Lost("ключ Keystore утрачен")
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        try {
            c.init(Cipher.DECRYPT_MODE, k, GCMParameterSpec(128, blob, 0, 12))
        } catch (e: KeyPermanentlyInvalidatedException) {
            throw SecretStore.Lost("ключ Keystore аннулирован", e)
        }
        return c.doFinal(blob, 12, blob.size - 12)
    }
}
