package zone.mox.app

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.util.HashMap
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Зашифрованное хранилище секретов ключ-значение: файл один, на диске всегда шифртекст.
 * Случайный DEK из [SecureRandom] обёрнут через [KeyWrap], всё содержимое — аутентифицированный
 * AES-GCM блок: испорченный или чужой файл GCM не расшифрует.
 *
 * Формат: [MAGIC] + длина обёрнутого DEK (BE-short) + обёрнутый DEK +
 * `iv(12) + GCM(ad = всё до него)(n)`, тело — число записей (int32), затем записи
 * `[ключ uint16+UTF-8][значение uint32+UTF-8]`.
 *
 * Потеря ключа ([Lost] из [KeyWrap.unwrap]), нечитаемый формат или неверная метка GCM:
 * файл переводится в `$file.bad`, хранилище становится пустым, первая запись пишет новый.
 * Временный [Unavailable] хранилище не роняет: загрузка повторится при следующем обращении,
 * а запись откажет громко.
 */
class SecretStore(
    private val file: File,
    private val wrap: KeyWrap,
    private val onLost: (() -> Unit)? = null,
) {
    /** Обёртка DEK ключом из хранилища ключей. */
    interface KeyWrap {
        fun wrap(dek: ByteArray): ByteArray
        /** @throws Lost если ключ для обёртки потерян;
         *  любое другое исключение считается временным сбоем. */
        fun unwrap(blob: ByteArray): ByteArray
    }

    /** Постоянная потеря секретов (см. описание класса). */
    class Lost(msg: String, cause: Throwable? = null) : Exception(msg, cause)

    /** Временная причина: файл не трогается. */
    class Unavailable(msg: String, cause: Throwable? = null) : Exception(msg, cause)

    /**
     * The sorted map gives list() its order and a stable record order on disk.
     */
    private val map = sortedMapOf<String, String>()
    private var loaded = false

    /** Хранилище при загрузке оказалось потерянным и открыто пустым. */
    @Volatile
    var lostOnLoad = false
        private set

    // DEK и его обёртка у процесса одни с первой записи: keystore на каждую запись не зовётся.
    private var dek: ByteArray? = null
    private var wrapped: ByteArray? = null
    private val rnd = SecureRandom()

    /** Загрузить и расшифровать заранее, до первого обращения. */
    @Synchronized
    fun open() = load()

    @Synchronized fun get(key: String): String? { load(); return map[key] }

    /** Имена с префиксом [prefix], по порядку. */
    @Synchronized
    fun list(prefix: String): List<String> { load(); return map.keys.filter { it.startsWith(prefix) } }

    @Synchronized
    fun set(key: String, value: String) {
        require(keyOk(key)) { "имя" }
        require(value.length <= MAX_VALUE) { "значение слишком велико" }
        load()
        // An unchanged value skips the write, so no new IV is spent.
        if (map[key] == value) return   // то же значение: без записи
        val old = map.put(key, value)
        try {
            save()
        } catch (e: Exception) {
            // Rolling back keeps memory equal to what is on disk after a failed save.
            if (old == null) map.remove(key) else map[key] = old
            throw unavailable(e)
        }
    }

    @Synchronized
    fun del(key: String) {
        load()
        val old = map.remove(key) ?: return
        try {
            save()
        } catch (e: Exception) {
            map[key] = old
            throw unavailable(e)
        }
    }

    /** Сбой как [Unavailable]: готовый отдаётся как есть, прочие оборачиваются. */
    private fun unavailable(e: Exception) =
        if (e is Unavailable) e else Unavailable(e.javaClass.simpleName, e)

    private fun load() {
        if (loaded) return
        if (!file.isFile || file.length() == 0L) {
            loaded = true
            return
        }
        try {
            val all = file.readBytes()
            val parsed = try {
                parse(all)
            } catch (e: Lost) {
                throw e
            } catch (e: Unavailable) {
                throw e
            } catch (e: Exception) {
                // A short or malformed body, such as an EOF or a negative length, also counts as
                // loss. Lost and Unavailable from deeper down pass through unchanged.
                throw Lost("формат", e)  // мусор/не наш файл — всё ещё потеря, не сбой keystore
            }
            map.clear()
            map.putAll(parsed)
            loaded = true
        } catch (e: Lost) {
            // Только потеря: временный сбой keystore файл не трогает.
            try { File("$file.bad").delete(); file.renameTo(File("$file.bad")) } catch (_: Exception) {}
            map.clear()
            lostOnLoad = true
            loaded = true
            try { onLost?.invoke() } catch (_: Exception) {}
        } catch (e: Exception) {
            throw unavailable(e)
        }
    }

    private fun parse(all: ByteArray): Map<String, String> {
        // The smallest file is 35 bytes: a 5-byte MAGIC, a 2-byte length and 28 bytes for a
        // 12-byte IV plus a 16-byte GCM tag on an empty body.
        if (all.size < MAGIC.size + 2 + 28 || !all.copyOfRange(0, MAGIC.size).contentEquals(MAGIC))
            throw Lost("заголовок")
        // Big-endian unsigned 16-bit length of the wrapped DEK: bytes 0x01 0x00 give 256. It
        // matches the two bytes written in save().
        val dekLen = ((all[MAGIC.size].toInt() and 0xff) shl 8) or (all[MAGIC.size + 1].toInt() and 0xff)
        val ivOff = MAGIC.size + 2 + dekLen
        // A zero length is rejected. The IV and the tag must still fit after the wrapped DEK.
        if (dekLen <= 0 || all.size < ivOff + 12 + 16) throw Lost("длина")
        val dek = try {
            wrap.unwrap(all.copyOfRange(MAGIC.size + 2, ivOff))
        } catch (e: Lost) {
            throw e
        } catch (e: Exception) {
            // Only Lost from unwrap means the key is gone. Other failures leave the file in place
            // and loaded false, so the next call retries.
            throw Unavailable("keystore: " + e.javaClass.simpleName, e)  // всё, кроме [Lost], — сбой, не потеря
        }
        if (dek.size != 32) throw Lost("ключ файла")
        val plain = try {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(dek, "AES"),
                GCMParameterSpec(128, all, ivOff, 12))
            // The AAD is MAGIC, the length and the wrapped DEK. Changing any header byte fails the
            // tag check.
            c.updateAAD(all, 0, ivOff)
            c.doFinal(all, ivOff + 12, all.size - ivOff - 12)
        } catch (e: GeneralSecurityException) {
            // A bad tag or wrong key is treated as loss, so load() moves the file to .bad.
            throw Lost("метка", e)
        }
        val out = HashMap<String, String>()
        DataInputStream(ByteArrayInputStream(plain)).use { din ->
            repeat(din.readInt()) {
                val key = ByteArray(din.readUnsignedShort()).also { din.readFully(it) }
                val value = ByteArray(din.readInt()).also { din.readFully(it) }
                out[String(key)] = String(value)
            }
        }
        return out
    }

    private fun save() {
        // DEK и его обёртка кэшируются на процесс; nonce при каждой записи свежий.
        val dek = dek ?: ByteArray(32).also(rnd::nextBytes)
        val wrapped = wrapped ?: wrap.wrap(dek)
        // Записи сохраняем сразу под кэш, мертвыми DEK не обзаводясь.
        this.dek = dek
        this.wrapped = wrapped
        val body = java.io.ByteArrayOutputStream().also { buf ->
            DataOutputStream(buf).use { dout ->
                dout.writeInt(map.size)
                for ((k, v) in map) {
                    val ki = k.toByteArray(); val vi = v.toByteArray()
                    dout.writeShort(ki.size); dout.write(ki)
                    dout.writeInt(vi.size); dout.write(vi)
                }
            }
        }.toByteArray()
        val head = MAGIC +
            byteArrayOf((wrapped.size shr 8).toByte(), wrapped.size.toByte()) + wrapped
        // The DEK is reused across writes, so every save needs a fresh random 12-byte IV.
        val iv = ByteArray(12).also(rnd::nextBytes)
        val enc = Cipher.getInstance("AES/GCM/NoPadding")
        enc.init(Cipher.ENCRYPT_MODE, SecretKeySpec(dek, "AES"), GCMParameterSpec(128, iv))
        enc.updateAAD(head)
        val cipher = enc.doFinal(body)
        val tmp = File("$file.tmp")
        file.parentFile?.mkdirs()
        // Writing to .tmp, then sync and rename, leaves the old file whole if the write fails.
        java.io.FileOutputStream(tmp).use { f ->
            f.write(head); f.write(iv); f.write(cipher); f.fd.sync()
        }
        if (!tmp.renameTo(file)) { tmp.delete(); throw Unavailable("rename") }
    }

    companion object {
        /** Магик формата: `MOXS` и версия 1. */
        private val MAGIC = byteArrayOf('M'.code.toByte(), 'O'.code.toByte(), 'X'.code.toByte(), 'S'.code.toByte(), 1)

        /** Предел длины значения в символах. */
        const val MAX_VALUE = 4 shl 20
        /**
         * 128 characters is at most 384 UTF-8 bytes, well within the uint16 key length.
         */
        const val MAX_KEY = 128

        /** Допустимое имя: 1..[MAX_KEY] символов, только буквы, цифры, `.`, `_` и `-`. */
        fun keyOk(k: String?) = k != null && k.length in 1..MAX_KEY &&
            k.all { it.isLetterOrDigit() || it == '.' || it == '_' || it == '-' }
    }
}
