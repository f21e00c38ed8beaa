/*
 * Reduces link flags to a map, where wifi counts only if up and unmetered.
 */
package zone.mox.app

object NetPolicy {
    fun info(up: Boolean, wifi: Boolean, cell: Boolean, metered: Boolean): Map<String, Boolean> =
        mapOf("up" to up, "wifi" to (up && wifi && !metered), "cell" to (up && cell), "exp" to metered)
}
