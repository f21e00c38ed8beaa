/*
 * Keeps the recent scan start times process-wide, under a lock, for BleScanPolicy's start limit.
 */
package zone.mox.app

object BleScanBudget {
    private val starts = ArrayList<Long>()

    @Synchronized
    fun note(now: Long) {
        starts.add(now)
        // Only the head is trimmed, so recent() still filters.
        while (starts.isNotEmpty() && now - starts[0] > BleScanPolicy.START_WINDOW_MS) starts.removeAt(0)
    }

    @Synchronized
    fun recent(now: Long): List<Long> = starts.filter { now - it <= BleScanPolicy.START_WINDOW_MS }

    @Synchronized
    fun clear() = starts.clear()
}
