package zone.mox.app

/**
 * Константы и чистые решения сторожа WebView.
 */
object WebWatchPolicy {
    /** Интервал JS-проб. */
    const val PROBE_MS = 1_000L

    /** Сколько перезапусков подряд разрешено до отказа. */
    const val MAX_RESTARTS = 2

    /** Preference-ключи живучести: счётчик перезапусков роута и момент последнего. */
    const val KEY_COUNT = "webRestarts"
    const val KEY_AT = "webRestartAt"

    /** Пороги [bounceGo]: потолок от старта и пауза после стопа. */
    const val BOUNCE_MAX_MS = 3_500L
    const val BOUNCE_PAUSE_MS = 1_000L
    const val BOUNCE_LOST_MS = 6_000L
    const val BAL_GRACE_MS = 10_000L

    /** Окно, в котором счётчик перезапусков считается серией. */
    const val STREAK_MS = 120_000L

    const val DEAD_TITLE = "МОХ НЕ ЗАПУСТИЛСЯ"
    const val DEAD_TEXT = "Закройте приложение и откройте его снова"
    const val DEAD_BUTTON = "ПЕРЕЗАПУСТИТЬ"

    /** Ждать, перезапустить или сдаться. */
    enum class Action { WAIT, RESTART, GIVE_UP }

    /** Сколько ждать JS-ответа, растёт со счётчиком перезапусков. */
    fun timeoutMs(restarts: Int): Long =
        15_000L + 5_000L * restarts.coerceIn(0, MAX_RESTARTS)

    /**
     * With MAX_RESTARTS = 2, restarts 0 and 1 lead to RESTART. At 2 or more, after 25 000 ms, the
     * result is GIVE_UP.
     */
    fun decide(elapsedMs: Long, restarts: Int): Action = when {
        // Timeout example: 0 → 15 000 ms, 1 → 20 000, 2 or more → 25 000. Negative counts are
        // clamped to 0.
        elapsedMs < timeoutMs(restarts) -> Action.WAIT
        restarts < MAX_RESTARTS -> Action.RESTART
        else -> Action.GIVE_UP
    }

    /**
     * Идти, если стоп был не меньше [BOUNCE_PAUSE_MS] назад или со старта прошло [BOUNCE_MAX_MS].
     * [sinceStopMs] `null` — стопа не видели.
     */
    fun bounceGo(sinceStartMs: Long, sinceStopMs: Long?): Boolean =
        sinceStopMs != null && sinceStopMs >= BOUNCE_PAUSE_MS ||
            sinceStartMs >= BOUNCE_MAX_MS

    /**
     * Счётчик в силе, пока последний перезапуск был не дальше [STREAK_MS] назад; иначе 0.
     * For example, count 2 with the last restart 100 s ago stays 2; at 121 s, or with now
     * earlier than lastAt, it drops to 0.
     */
    fun streak(count: Int, lastAt: Long, now: Long): Int =
        if (count > 0 && lastAt > 0 && now >= lastAt && now - lastAt <= STREAK_MS) count else 0

    /** Строгая проба: ответ должен быть токеном в JSON-кавычках. */
    const val PROBE_JS = "'mox-alive'"

    /**
     * evaluateJavascript returns the result JSON-encoded, so the string 'mox-alive' arrives
     * wrapped in quotes. null or any other value fails.
     */
    fun probeOk(result: String?): Boolean =
        result == "\"mox-alive\""
}
