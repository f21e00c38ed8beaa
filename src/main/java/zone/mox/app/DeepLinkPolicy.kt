package zone.mox.app

import java.util.LinkedHashMap

// Политика deep-link'ов: разбор code-сегмента и фрагмента. Чистый код без Android-API.
object DeepLinkPolicy {
  // code-сегмент ссылки: верхний регистр, не длиннее 32 символов, форма по CODE; иначе null.
  fun code(seg: String?): String? {
    val s = (seg.orEmpty()).uppercase()
    return if (s.isEmpty() || s.length > 32 || !CODE.matches(s)) null else s
  }

  // Фрагмент вида name=value: белый список имён и форма значений по VALUE, длина не больше 400;
  // при дублях берётся первое значение.
  val FRAG_NAMES = setOf("", "", "")
  private val CODE = Regex("")
  private val VALUE = Regex("")
  fun frag(fragment: String?): LinkedHashMap<String, String> {
    val p = LinkedHashMap<String, String>()
    val f = fragment ?: return p
    if (f.isEmpty() || f.length > 400) return p
    for (part in f.split(*charArrayOf())) {
      val eq = part.indexOf('=')
      if (eq <= 0) continue
      val name = part.substring(0, eq)
      val value = part.substring(eq + 1)
      if (name in FRAG_NAMES && name !in p && VALUE.matches(value)) p[name] = value
    }
    return p
  }
}
