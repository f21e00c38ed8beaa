package zone.mox.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.File
import java.security.SecureRandom
import java.util.Arrays

/**
 * Общий на процесс доступ к хранилищу секретов и ключу устройства.
 */
object Vault {
    private const val PREFS = "mox"
    private const val OK = "vaultOk"
    private const val LOST = "vaultLost"

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private var store: SecretStore? = null
    private var dev: DeviceKey? = null

    @Synchronized
    fun secrets(ctx: Context): SecretStore =
        store ?: SecretStore(
            File(ctx.applicationContext.noBackupFilesDir, "secrets.bin"),
            KeystoreWrap(),
        ) {
            Log.w("moxDbg", "хранилище: secrets.bin не открылся (мастер-ключ утрачен или файл испорчен) — секреты потеряны, начинаем с пустого")
            // Помечаем утрату секретов, её однократно заберёт takeLost.
            prefs(ctx).edit().putBoolean(LOST, true).commit()
        }.also { store = it }

    /** Ключ устройства поверх общего хранилища, создаётся один раз. */
    @Synchronized
    fun deviceKey(ctx: Context): DeviceKey =
        dev ?: DeviceKey(secrets(ctx)).also { dev = it }

    /** Разовый флаг утраты секретов: читается и сбрасывается. */
    fun takeLost(ctx: Context): Boolean {
        val p = prefs(ctx)
        if (!p.getBoolean(LOST, false)) return false
        // commit() writes synchronously, so the flag is already cleared when true is returned. A
        // second call returns false until the flag is set again.
        p.edit().remove(LOST).commit()
        Log.w("moxDbg", "хранилище: слою отдан признак потери секретов (err:lost)")
        return true
    }

    /** Закэшированный итог пробы (null = ещё не пробовали). Без обращения к Keystore. */
    fun cached(ctx: Context): Boolean? =
        if (prefs(ctx).contains(OK)) prefs(ctx).getBoolean(OK, false) else null

    /**
     * Живая проба готовности Keystore. Закэшированное true возвращается сразу,
     * при false проба повторяется на следующем вызове. Итог пишется в кэш.
     */
    @Synchronized
    fun probe(ctx: Context): Boolean {
        val p = prefs(ctx)
        // Only a cached true skips the probe. A cached false falls through, so the live probe runs
        // again on every call until it succeeds.
        if (p.getBoolean(OK, false)) return true
        val ok = try {
            // Round trip случайных 32 байт через обёртку Keystore.
            val kw = KeystoreWrap()
            // Fresh random bytes each time mean a match proves a real wrap/unwrap round trip.
            val probe = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val wrapped = kw.wrap(probe)
            Arrays.equals(kw.unwrap(wrapped), probe)
        } catch (t: Throwable) {
            // Any Throwable, not just Keystore exceptions, counts as "not ready", and false is
            // cached like a mismatch.
            Log.w("moxDbg", "vault: Keystore недоступен (${t.javaClass.simpleName}) — caps.v2 не объявляю")
            false
        }
        // apply() updates the in-memory preferences at once, so cached() sees the result before
        // the disk write finishes.
        p.edit().putBoolean(OK, ok).apply()
        return ok
    }
}
