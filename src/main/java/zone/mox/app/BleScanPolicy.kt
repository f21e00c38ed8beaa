/*
 * Decides whether BLE scanning is needed and whether to start, restart or stop it. There is a cap
 * of four starts per 30 s window.
 */
package zone.mox.app

object BleScanPolicy {

    const val START_WINDOW_MS = 30_000L
    const val START_LIMIT = 4
    const val REFRESH_MS = 120_000L
    const val LIST_KEEP_MS = 60_000L
    const val TICK_MS = 5_000L

    enum class Action { NONE, START, RESTART, STOP }

    /**
     * Counts starts younger than 30000 ms and skips any that lie in the future.
     */
    fun recentStarts(starts: List<Long>, now: Long): Int =
        starts.count { now - it < START_WINDOW_MS && it <= now }

    fun canStart(starts: List<Long>, now: Long): Boolean =
        recentStarts(starts, now) < START_LIMIT

    fun decide(
        scanning: Boolean,
        needed: Boolean,
        userAsked: Boolean,
        startedAt: Long,
        starts: List<Long>,
        now: Long,
        modeChange: Boolean = false,
    ): Action {
        // If not needed, a running scan stops. If idle, it starts when under budget. If running,
        // it restarts on a user ask, a mode change or an age of 120000 ms, also only when under
        // budget. For example, a scan 130 s old with two recent starts gives RESTART.
        if (!needed) return if (scanning) Action.STOP else Action.NONE
        val can = canStart(starts, now)
        if (!scanning) return if (can) Action.START else Action.NONE
        return if (
            (userAsked || now - startedAt >= REFRESH_MS || modeChange) && can
        ) {
            Action.RESTART
        } else {
            Action.NONE
        }
    }

    fun fast(now: Long, listUntil: Long, manual: Boolean, humanGrant: Boolean): Boolean =
        now < listUntil || manual || humanGrant

    /**
     * A pinned node is scanned for only while there is no GATT and connecting is allowed.
     */
    fun needed(
        now: Long,
        listUntil: Long,
        rescanUntil: Long,
        manual: Boolean,
        pinned: Boolean,
        hasGatt: Boolean,
        canConnect: Boolean,
    ): Boolean = now < listUntil || now < rescanUntil || manual || (pinned && !hasGatt && canConnect)
}
