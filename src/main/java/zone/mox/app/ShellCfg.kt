package zone.mox.app

import java.util.Locale

/**
 * Данные оболочки для web: «о версии», набор caps и JSON-объект хоста.
 */
object ShellCfg {

  data class About(
      val build: String,
      val ver: String,
      val webVer: Long,
      val webBundleTs: Long,
      val webBundleRev: String,
      val webSrc: String
  )

  /** JSON-объект хоста: id, версии, имя устройства и caps. */
  fun js(uid: String, v2: Boolean, a: About, devName: String = ""): String {
    val caps = caps(v2)
    /**
     * JSON is assembled by hand. Every string value goes through str() and numbers are inserted
     * raw. Each cap becomes "name":1, so an empty caps list gives "caps":{}.
     */
    return "{\"id\":${str(uid)},\"bridge\":\"\",\"autoName\":\"\"," +
        "\"platform\":\"android\"," +
        "\"build\":${str(a.build)},\"ver\":${str(a.ver)}," +
        "\"webVer\":${a.webVer},\"webBundleTs\":${a.webBundleTs}," +
        "\"webBundleRev\":${str(a.webBundleRev)},\"webSrc\":${str(a.webSrc)}," +
        "\"devName\":${str(devName)}," +
        "\"caps\":{${caps.joinToString(",") { "\"$it\":1" }}}}"
  }

  /** Имя устройства: global, если задано, иначе make+model (make с заглавной,
   *  если model уже не начинается с make); срезка до 40 кодюнитов. */
  fun devName(global: String?, manufacturer: String?, model: String?): String {
    val g = devNameTidy(global)
    if (g.isNotEmpty()) return cut(g)
    val make = devNameTidy(manufacturer)
    val m = devNameTidy(model)
    val name = when {
      m.isEmpty() -> make
      // If the model already carries the make, the make is not repeated. Make "acme" with model
      // "ACME X1" gives "ACME X1"; with model "X1" it gives "Acme X1".
      make.isEmpty() || m.startsWith(make, ignoreCase = true) -> m
      else -> capitalized(make) + " " + m
    }
    return cut(name)
  }

  /** Control/DEL/разделители строк → пробел, потом trim и схлоп пробел-ранов. */
  private fun devNameTidy(s: String?): String {
    val sb = StringBuilder()
    for (ch in s.orEmpty()) {
      when {
        // These characters become spaces rather than being dropped, so the trim and collapse below
        // absorb them. "a\nb" becomes "a b", not "ab".
        ch.code < 0x20 || ch.code == 0x7F || ch.code == 0x2028 || ch.code == 0x2029 ->
            sb.append(' ')
        else -> sb.append(ch)
      }
    }
    return sb.toString().trim().replace(Regex("\\s+"), " ")
  }

  private fun capitalized(s: String): String =
      if (s.isEmpty()) s else s[0].uppercase(Locale.ROOT) + s.substring(1)

  private fun cut(s: String): String {
    var r = s.take(40)
    // take режет по кодюнитам: 40й = high-surrogate → оборванный кодпоинт
    if (r.isNotEmpty() && r.last().isHighSurrogate()) r = r.dropLast(1)
    // The 40-unit cut can end on a space, so trim again after cutting.
    return r.trim()
  }

  /** Базовый набор caps; v2 добавляет "v2", "escrow", "devImport". */
  fun caps(v2: Boolean): List<String> {
    val c = mutableListOf(
        "bgEnc", "keepAwake", "deepFrag", "qr",
        "deepS", "bleAuto", "about", "blePair",
        "back", "backAsk", "snap", "pbat" )
    if (v2) c += listOf("v2", "escrow", "devImport")
    return c
  }

  /** О приложении: webVer — только для OTA-слоя (иначе 0), webBundleTs — всегда
   *  из бандла; webBundleRev — hex-ревизия от 7 символов, срезанная до 12. */
  fun about(
      versionCode: Long,
      versionName: String?,
      bundleTs: Long,
      bundleRev: String?,
      recordedWebVer: String?,
      otaEntryPresent: Boolean
  ): About {
    val rev = clean(bundleRev)
    val wts = maxOf(bundleTs, 0L)
    val wv = when {
      // A recorded version that is missing, unparsable or negative becomes 0.
      otaEntryPresent -> maxOf(recordedWebVer?.toLongOrNull() ?: 0L, 0L)
      else -> 0L
    }
    // clean() has already limited rev to 32 ASCII characters. For example, "abcdef0123456789"
    // gives "abcdef012345", while "abc12" gives "".
    val wrev = if (rev.length >= 7 && rev.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
      rev.take(12)
    } else ""
    val src = if (otaEntryPresent) "ota" else "bundle"
    return About(
        build = if (versionCode > 0) versionCode.toString() else "",
        ver = clean(versionName),
        webVer = wv,
        webBundleTs = wts,
        webBundleRev = wrev,
        webSrc = src)
  }

  fun clean(s: String?): String = buildString {
    // Only ASCII letters, digits and "._+-" are kept, then at most 32 characters. Null gives "".
    for (c in s.orEmpty()) if (c in '0'..'9' || c in 'a'..'z' || c in 'A'..'Z' || c in "._+-") append(c)
  }.take(32)

  fun str(s: String): String = buildString {
    append('"')
    // Every other character, including non-ASCII, passes through unchanged. U+2028/U+2029 are line
    // terminators in older JavaScript.
    for (c in s) when {
      // кавычки, слэш, html-символы, control и разделители строк → \uXXXX
      c == '"' || c == '\\' || c == '<' || c == '>' || c == '&' || c == '\'' ||
          c.code < 0x20 || c.code == 0x2028 || c.code == 0x2029 ->
          append("\\u%04x".format(c.code))
      else -> append(c)
    }
    append('"')
  }
}
