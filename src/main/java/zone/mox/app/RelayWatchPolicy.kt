package zone.mox.app

/**
 * Правила сторожа шлюза: по отчётам о его состоянии решают, нужно ли
 * перезапускать шлюз и по какой причине. Без Android-классов.
 */
object RelayWatchPolicy {
    /** Период проверки. */
    const val TICK_MS = 20_000L

    /** Сколько шлюз может оставаться опущенным до перезапуска. */
    const val DOWN_MS = 30_000L

    /** Сколько после старта можно прожить без отчётов до перезапуска. */
    const val SILENT_MS = 3 * 60_000L

    /** Минимальный промежуток между перезапусками. */
    const val KICK_GAP_MS = 30_000L

    const val ALARM_MS = 5 * 60_000L

    class State(
        var up: Boolean? = null, // null — отчётов о состоянии ещё не было
        var reportAt: Long = 0,
        var downAt: Long = 0,
        var kickAt: Long = 0,
        var startAt: Long = 0,
    )

    /** Учитывает отчёт о состоянии шлюза. */
    fun report(st: State, up: Boolean, now: Long) {
        st.reportAt = now
        if (up) {
            st.up = true
            st.downAt = 0
            return
        }
        // момент падения запоминаем только при переходе в false
        if (st.up != false) st.downAt = now
        st.up = false
    }

    /** Причина перезапуска или null, если перезапускать не нужно. */
    fun kickWhy(st: State, now: Long, net: Boolean = false): String? {
        // The gap applies to every reason, including "net".
        if (st.kickAt > 0 && now - st.kickAt < KICK_GAP_MS) return null
        val up = st.up
        // When up is null, the "silent" reason needs startAt above zero. Otherwise, with no
        // reports, no reason is ever given.
        return when {
            up == true -> null
            up == false -> when {
                net -> "net"
                // The time is counted from the first false report, e.g. down at 10 000 gives
                // "watchdog" from 40 000.
                now - st.downAt >= DOWN_MS -> "watchdog"
                else -> null
            }
            else -> if (st.startAt > 0 && now - st.startAt >= SILENT_MS &&
                now - st.reportAt >= SILENT_MS) "silent" else null
        }
    }

    fun kicked(st: State, now: Long) {
        st.kickAt = now
    }
}
