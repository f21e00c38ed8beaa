package zone.mox.app

import java.math.BigInteger
import java.security.KeyFactory
import java.security.PublicKey
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * NIST P-256 — сырая ECC без хешей.
 * Три вещи: 1) перевод подписи между сырыми 64 байтами и DER,
 * 2) перевод открытого ключа между сжатыми 33 и несжатыми 65 байтами,
 * 3) вычисление открытого ключа из 32-байтного секрета.
 */
object P256 {
    // Параметры кривой P-256
    val p: BigInteger = BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF", 16)
    val n: BigInteger = BigInteger("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16)
    private val b = BigInteger("5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B", 16)
    private val gx = BigInteger("6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296", 16)
    private val gy = BigInteger("4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5", 16)
    private val THREE: BigInteger = BigInteger.valueOf(3)
    private val TWO: BigInteger = BigInteger.valueOf(2)

    // Префикс X.509 SubjectPublicKeyInfo для P-256; к нему добавляем 65 байт несжатой точки.
    private val spkiHead =
        hex("3059301306072a8648ce3d020106082a8648ce3d030107034200")

    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
    fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    fun b64u(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    fun unb64u(s: String?): ByteArray? {
        if (s == null) return null
        // Rejects '=' padding and whitespace before decoding.
        if (!s.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_' }) return null
        return try {
            Base64.getUrlDecoder().decode(s)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /** Целое в фикс. ширину 32 байта (половины подписи и координаты точки). */
    fun be32(v: BigInteger): ByteArray {
        val raw = v.toByteArray()
        val out = ByteArray(32)
        val copy = minOf(raw.size, 32)
        // toByteArray can give 33 bytes with a sign byte 00. Keep the low 32 bytes and left-pad
        // shorter values with zeros.
        System.arraycopy(raw, raw.size - copy, out, 32 - copy, copy)
        return out
    }

    private fun num(b: ByteArray, from: Int, len: Int) =
        BigInteger(1, b.copyOfRange(from, from + len))

    private fun onCurve(x: BigInteger, y: BigInteger): Boolean {
        if (x.signum() < 0 || y.signum() < 0 || x >= p || y >= p) return false
        // Curve y² = x³ − 3x + b, with a = −3.
        val rhs = (x.modPow(THREE, p) - THREE * x + b).mod(p)
        return y.modPow(TWO, p) == rhs
    }

    /** несжатая (65: 04‖x‖y) → сжатая (33). Чужую точку проверяем на кривую. */
    fun compress(x: BigInteger, y: BigInteger): ByteArray {
        require(onCurve(x, y)) { "точка не на кривой" }
        return byteArrayOf(if (y.testBit(0)) 3 else 2) + be32(x)
    }
    fun compress(pt65: ByteArray): ByteArray {
        require(pt65.size == 65 && pt65[0].toInt() == 4) { "не несжатая точка" }
        return compress(num(pt65, 1, 32), num(pt65, 33, 32))
    }

    /** сжатая (33: 02/03‖x) → несжатая (65). Проверяем, что точка реально на кривой. */
    fun decompress(pt33: ByteArray): ByteArray {
        require(pt33.size == 33 && (pt33[0] == 2.toByte() || pt33[0] == 3.toByte())) { "не сжатая точка" }
        val x = num(pt33, 1, 32)
        require(x < p) { "x вне поля" }
        val rhs = (x.modPow(THREE, p) - THREE * x + b).mod(p)
        // Square root as rhs^((p+1)/4), valid because p ≡ 3 (mod 4); if rhs has no root, the
        // result squares to something else, so the next check rejects x.
        var y = rhs.modPow((p + BigInteger.ONE).shiftRight(2), p) // p ≡ 3 (mod 4)
        require(y.modPow(TWO, p) == rhs) { "точка не на кривой" }
        // Of the two roots y and p−y, keep the one whose parity matches the prefix: 03 means odd
        // y, 02 means even.
        if (y.testBit(0) != (pt33[0] == 3.toByte())) y = p - y
        return byteArrayOf(4) + be32(x) + be32(y)
    }

    /** SPKI-DER открытого ключа из сжатой точки. */
    fun spki(pt33: ByteArray): ByteArray = spkiHead + decompress(pt33)

    fun publicKey(pt33: ByteArray): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki(pt33)))

    /** открытый ключ (от JCA) → сжатые 33 байта. */
    fun compress(pub: PublicKey): ByteArray {
        val w = (pub as ECPublicKey).w
        return compress(w.affineX, w.affineY)
    }

    /** d·G удвоением и сложением; результат проверяется на кривую в compress. */
    fun mulBase(d: BigInteger): ByteArray {
        // Zero and n would both give the point at infinity.
        require(d.signum() > 0 && d < n) { "скаляр вне диапазона" }
        var ax = gx; var ay = gy
        var rx: BigInteger? = null; var ry: BigInteger? = null
        // Before step i, ax/ay hold 2^i·G.
        for (i in 0 until d.bitLength()) {
            if (d.testBit(i)) {
                // There is no point at infinity, so the first set bit seeds the accumulator
                // instead of adding to it.
                if (rx == null) { rx = ax; ry = ay } else { val r = add(rx, ry!!, ax, ay); rx = r.first; ry = r.second }
            }
            val r = add(ax, ay, ax, ay); ax = r.first; ay = r.second
        }
        return compress(rx!!, ry!!)
    }

    /** сложение точек в аффинной форме. p прост (не 2, не 3), значит делить можно через обратный. */
    private fun add(x1: BigInteger, y1: BigInteger, x2: BigInteger, y2: BigInteger): Pair<BigInteger, BigInteger> {
        // Doubling slope (3x² + a)/(2y) with a = −3.
        val lam = if (x1 == x2 && y1 == y2) {
            ((THREE * x1 * x1 - THREE) * (TWO * y1).modInverse(p)).mod(p)
        } else {
            ((y2 - y1) * (x2 - x1).mod(p).modInverse(p)).mod(p)
        }
        val x3 = (lam * lam - x1 - x2).mod(p)
        return x3 to (lam * (x1 - x3) - y1).mod(p)
    }

    /**
     * DER Ecdsa-Sig-Value → 64 байта (r‖s), принимаем только каноничный DER.
     * Короткая форма длины — для <128 байт; длинная — только в один октет (0x81).
     */
    fun derToRaw(der: ByteArray): ByteArray {
        var o = 0
        fun b(): Int { require(o < der.size) { "DER обрезан" }; return der[o++].toInt() and 0xff }
        // Lengths under 128 must use the short form, so 0x81 must be followed by at least 0x80.
        fun len(): Int { val x = b(); if (x < 0x80) return x; require(x == 0x81) { "DER: длина" }; val l = b(); require(l >= 0x80) { "DER: длина не минимальна" }; return l }
        fun ints(): BigInteger {
            require(b() == 0x02) { "DER: не INTEGER" }
            val l = len()
            // 33 bytes covers a 32-byte value with its high bit set plus the 00 pad.
            require(l in 1..33 && o + l <= der.size) { "DER: INTEGER" }
            require(der[o].toInt() and 0x80 == 0) { "DER: отрицательное" }
            // A leading 00 is allowed only to keep the next byte's high bit from reading as a
            // sign: 00 80… passes, 00 7f… is rejected.
            require(l == 1 || der[o] != 0.toByte() || der[o + 1].toInt() and 0x80 != 0) { "DER: лишний ноль" }
            val v = BigInteger(1, der.copyOfRange(o, o + l)); o += l
            require(v.signum() > 0 && v < n) { "r/s вне диапазона" }
            return v
        }
        require(b() == 0x30) { "DER: не SEQUENCE" }
        // The SEQUENCE must end exactly at the end of the array; nothing may trail it.
        require(len() + o == der.size) { "DER: длина SEQUENCE" }
        val r = ints(); val s = ints()
        require(o == der.size) { "DER: хвост" }
        return be32(r) + be32(s)
    }

    /** 64 байта (r‖s) → DER Ecdsa-Sig-Value. */
    fun rawToDer(raw: ByteArray): ByteArray {
        require(raw.size == 64) { "подпись не 64 Б" }
        // toByteArray is two's complement, so it adds a leading 00 when the high bit is set, and
        // zero becomes the single byte 00.
        fun i(v: BigInteger): ByteArray { val x = v.toByteArray(); return byteArrayOf(2, x.size.toByte()) + x }
        val seq = i(num(raw, 0, 32)) + i(num(raw, 32, 32))
        return if (seq.size < 128) byteArrayOf(0x30, seq.size.toByte()) + seq
        else byteArrayOf(0x30, 0x81.toByte(), seq.size.toByte()) + seq
    }
}
