package zone.mox.app

import java.util.Locale

/**
 * Заголовок, текст и процент уведомления о загрузке карты (без Android).
 */
object MapsDlPolicy {
    /** Процент 0..100; -1, пока размер неизвестен. */
    fun pct(got: Long, total: Long): Int =
        if (total <= 0) -1 else (got.coerceAtLeast(0) * 100 / total).coerceAtMost(100).toInt()

    fun title(pct: Int): String = if (pct < 0) "Загрузка карты" else "Загрузка карты · $pct%"

    fun text(got: Long, total: Long): String =
        if (total > 0) "${mb(got)} из ${mb(total)} МБ" else "${mb(got)} МБ"

    private fun mb(b: Long) = String.format(Locale.ROOT, "%.1f", b / 1048576.0)
}
