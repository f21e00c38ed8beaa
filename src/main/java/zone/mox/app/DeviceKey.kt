package zone.mox.app

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import java.security.KeyStore
import java.security.PrivateKey
import java.security.interfaces.ECPrivateKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec

// Постоянный ключ устройства. Приоритет бэкендов:
//  1. AndroidKeyStore (API≥31) — закрытый ключ не покидает Keystore; ECDH/подпись выполняются там же.
//     После генерации проверяется ROUNDTRIP'ом подписи и ECDH против программной реализации;
//     при провале ключ Keystore удаляется.
//  2. Программный ключ P-256 на JCA, хранится в SecretStore в виде PKCS#8.
class DeviceKey(private val store: SecretStore,
                private val alias: String = "mox.device.v1",
                private val keystoreAllowed: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

  private class Soft(val priv: PrivateKey, val pub33: ByteArray)
  private var soft: Soft? = null
  private var ksPub: ByteArray? = null
  private var fresh: Boolean? = null

  private fun ks() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
  private fun ksPriv(): PrivateKey? = ks().getKey(alias, null) as? PrivateKey

  // "soft", "keystore" или "" (ключа ещё нет — генерируется при первом использовании).
  @Synchronized fun backend(): String = when {
    store.get(STORE_KEY) != null -> "soft"
    ksExists() -> "keystore"
    else -> ""
  }

  // Ключ существует и ещё не использовался (ни ecdh, ни sign).
  @Synchronized fun unused(): Boolean = backend().isNotEmpty() && isFresh()

  private fun isFresh(): Boolean {
    fresh?.let { return it }
    ensure()
    val pe66 = P256.b64u(soft?.pub33 ?: ksPublic())
    return (store.get(FRESH_KEY) == pe66).also { fresh = it }
  }

  // Первое использование пары (ecdh/sign): снимаем метку свежести.
  private fun markUsed() {
    if (!isFresh()) return
    store.del(FRESH_KEY); fresh = false
  }

  private fun ksExists(): Boolean =
    keystoreAllowed && try { ks().containsAlias(alias) } catch (_: Exception) { false }

  @Synchronized fun pub(): ByteArray { ensure(); return soft?.pub33?.copyOf() ?: ksPublic().copyOf() }

  @Synchronized fun ecdh(peer33: ByteArray): ByteArray {
    require(peer33.size == 33) { "" }
    ensure()
    P256.publicKey(peer33)                      // валидация точки собеседника
    markUsed()
    return soft?.let { ecdhSoft(it.priv, peer33) } ?: ecdhKs(peer33)
  }

  @Synchronized fun sign(data: ByteArray): ByteArray {
    ensure()
    markUsed()
    return soft?.let { signSoft(it.priv, data) } ?: signSoft(ksPriv() ?: throw IllegalStateException("ключ устройства пропал"), data)
  }

  // Импорт существующей ключевой пары (PKCS#8): разрешён, только если ключа нет или он ещё
  // не использовался. Возвращает сжатый публичный ключ.
  @Synchronized fun importPkcs8(pkcs8: ByteArray): ByteArray {
    val prev = backend()
    if (prev.isNotEmpty() && !isFresh()) throw IllegalStateException("exists")
    val (priv, pub) = loadPkcs8(pkcs8)
    store.set(STORE_KEY, SOFT_PREFIX + P256.b64u(pkcs8) + "." + P256.b64u(pub))
    soft = Soft(priv, pub); ksPub = null; fresh = false
    dropKeystore()
    try { store.del(FRESH_KEY) } catch (_: Exception) {}
    if (prev.isNotEmpty()) Log.i("", "devKey: неиспользованный ключ оболочки заменён импортированным")
    return pub.copyOf()
  }

  private fun dropKeystore() {
    if (keystoreAllowed) try { val k = ks(); if (k.containsAlias(alias)) k.deleteEntry(alias) } catch (_: Exception) {}
  }

  private fun ensure() {
    if (soft != null || ksPub != null) return
    val prev = store.get(STORE_KEY)
    if (prev != null) {
      val f = prev.removePrefix(SOFT_PREFIX).split(*charArrayOf())
      val pkcs8 = P256.unb64u(f[0]) ?: throw IllegalStateException("device.key испорчен")
      val (priv, pub) = loadPkcs8(pkcs8)
      soft = Soft(priv, pub)
      // есть программный ключ — запись в Keystore больше не нужна
      dropKeystore()
      return
    }
    if (ksExists()) { ksPublic(); return }                // подтверждён самотестом при создании
    if (!keystoreAllowed || !genKeystore()) genSoft()
  }

  private fun ksPublic(): ByteArray {
    ksPub?.let { return it }
    val cert = ks().getCertificate(alias) ?: throw IllegalStateException("ключ устройства пропал")
    return P256.compress(cert.publicKey).also { ksPub = it }
  }

  private fun ecdhKs(peer33: ByteArray): ByteArray = javax.crypto.KeyAgreement
    .getInstance("", "AndroidKeyStore")
    .apply { init(ksPriv() ?: throw IllegalStateException("ключ устройства пропал")); doPhase(P256.publicKey(peer33), true) }
    .generateSecret()

  private fun genKeystore(): Boolean {
    return try {
      val kpg = java.security.KeyPairGenerator.getInstance("", "AndroidKeyStore")
      kpg.initialize(KeyGenParameterSpec.Builder(alias,
          KeyProperties.PURPOSE_AGREE_KEY or KeyProperties.PURPOSE_SIGN)
        .setAlgorithmParameterSpec(ECGenParameterSpec(""))
        .setDigests(KeyProperties.DIGEST_SHA256).build())
      kpg.generateKeyPair()
      // ROUNDTRIP против софт-реализации: и подпись (наш verify), и ECDH должны сойтись бит-в-бит
      val pub = ksPublic()
      val m = "mox/2/devkey/selftest".toByteArray()
      val sig = signSoft(ksPriv()!!, m)
      val probe = java.security.KeyPairGenerator.getInstance("").apply { initialize(ECGenParameterSpec("")) }
        .generateKeyPair()
      val shared = ecdhKs(P256.compress(probe.public))
      val expected = ecdhSoft(probe.private, pub)
      check(verify(pub, m, sig) && shared.size == 32 && shared.contentEquals(expected)) { "" }
      true
    } catch (t: Throwable) {
      Log.w("", "devKey: Keystore не подошёл (${t.javaClass.simpleName}) — программный ключ под мастер-ключом")
      ksPub = null
      try { ks().deleteEntry(alias) } catch (_: Exception) {}
      false
    }.also { ok -> if (ok) {
      // метку свежести сохранить не удалось — ключ Keystore удаляется, ошибка пробрасывается
      try {
        store.set(FRESH_KEY, P256.b64u(ksPublic()))
      } catch (e: Exception) {
        ksPub = null
        try { ks().deleteEntry(alias) } catch (_: Exception) {}
        throw e
      }
      fresh = true
    } }
  }

  private fun genSoft() {
    val kp = java.security.KeyPairGenerator.getInstance("").apply { initialize(ECGenParameterSpec("")) }.generateKeyPair()
    val pub = P256.compress(kp.public)
    store.set(FRESH_KEY, P256.b64u(pub))             // метка свежести записывается первой
    store.set(STORE_KEY, SOFT_PREFIX + P256.b64u(kp.private.encoded) + "." + P256.b64u(pub))
    soft = Soft(kp.private, pub); fresh = true
  }

  companion object {
    const val STORE_KEY = "device.key"
    const val FRESH_KEY = "device.key.fresh"    // b64u публичного ключа ещё не использованной пары (см. markUsed)
    private const val SOFT_PREFIX = ""
    // имена, занятые ключом устройства в SecretStore
    fun reserved(name: String) = name == STORE_KEY || name.startsWith("device.key.")

    // программная ECDH — зеркало ecdhKs
    fun ecdhSoft(priv: PrivateKey, peer33: ByteArray): ByteArray =
      javax.crypto.KeyAgreement.getInstance("").apply { init(priv); doPhase(P256.publicKey(peer33), true) }.generateSecret()

    fun signSoft(priv: PrivateKey, data: ByteArray): ByteArray =
      java.security.Signature.getInstance("").apply { initSign(priv); update(data) }.sign().let(P256::derToRaw)

    fun verify(pub33: ByteArray, data: ByteArray, sig64: ByteArray): Boolean = try {
      java.security.Signature.getInstance("").apply { initVerify(P256.publicKey(pub33)); update(data) }.verify(P256.rawToDer(sig64))
    } catch (_: Exception) { false }

    // PKCS#8 → (приватный ключ, сжатый pub); кривая проверяется на P-256.
    fun loadPkcs8(pkcs8: ByteArray): Pair<PrivateKey, ByteArray> {
      val priv = try { java.security.KeyFactory.getInstance("").generatePrivate(PKCS8EncodedKeySpec(pkcs8)) }
                 catch (e: Exception) { throw IllegalArgumentException("", e) }
      val ec = priv as? ECPrivateKey ?: throw IllegalArgumentException("")
      val p = ec.params
      if (p.order != P256.n || p.curve.field.fieldSize != 256) throw IllegalArgumentException("кривая не P-256")
      return priv to P256.mulBase(ec.s)
    }
  }
}
