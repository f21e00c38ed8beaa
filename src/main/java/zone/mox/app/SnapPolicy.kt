package zone.mox.app

import kotlin.math.roundToInt

/**
 * Чистая логика гейта снимка и шага пережатия (без Android).
 */
object SnapPolicy {

  /** максимальная ширина снимка */
  const val W = 480

  /** бюджет размера снимка в байтах */
  const val MAX_BYTES = 40 * 1024

  // id: [A-Za-z0-9_-]{1,32}
  private val ID = Regex("^[A-Za-z0-9_-]{1,32}$")

  /**
   * Returns the same string when it matches. Non-strings, null and bad ids give null.
   */
  fun idOk(v: Any?): String? = (v as? String)?.takeIf(ID::matches)

  /** Ширина не больше maxW, высота пропорционально; маленькое не растягиваем,
   *  неположительные размеры → (1,1). */
  fun fit(w: Int, h: Int, maxW: Int = W): Pair<Int, Int> {
    // This also guards the division below against w = 0.
    if (w <= 0 || h <= 0) return 1 to 1
    if (w <= maxW) return w to h
    // For example, fit(1920, 1080) gives s = 0.25, so the result is 480x270.
    val s = maxW.toDouble() / w
    // maxOf(1, …) keeps thin images from collapsing. For example, 4000x3 gives height 0.36, which
    // rounds to 0 and becomes 1.
    return maxOf(1, (w * s).roundToInt()) to maxOf(1, (h * s).roundToInt())
  }

  /** одна позиция цикла пережатия: q>30 → q-10 (размер как был), иначе
   *  размер x0.75 с сохранением quality. */
  fun nextStep(w: Int, h: Int, q: Int): Triple<Int, Int, Int> =
      if (q > 30) Triple(w, h, q - 10)
      else Triple(maxOf(1, (w * 0.75).toInt()), maxOf(1, (h * 0.75).toInt()), q)

  /** Процент батареи 0..100; null при неверных level/scale. */
  fun batteryPct(level: Int, scale: Int): Int? =
      if (level < 0 || scale <= 0) null else (level * 100 / scale).coerceIn(0, 100)

  /** тип сети: "none", "wifi", "cell" или "other". */
  fun netType(up: Boolean, wifi: Boolean, cell: Boolean): String {
    // No connection wins over any transport flags. Wi-Fi is checked before cellular.
    if (!up) return "none"
    if (wifi) return "wifi"
    if (cell) return "cell"
    return "other"
  }
}
