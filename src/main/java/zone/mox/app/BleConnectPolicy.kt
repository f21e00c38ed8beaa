package zone.mox.app

object BleConnectPolicy {
    const val LINKING_LIMIT_MS = 35_000L
    const val RESCAN_WINDOW_MS = 30_000L

    enum class Link { NONE, PENDING, LINKING, READY }
    enum class Plan { IGNORE, KEEP, RESCAN, RESET }

    /**
     * Last 4 to 8 hex characters, e.g. "node-1A2B" gives "1a2b".
     */
    private val TAIL = Regex("[0-9a-fA-F]{4,8}$")
    private fun tail(n: String): String? = TAIL.find(n)?.value?.lowercase()
    fun sameNode(a: String, b: String): Boolean {
        if (a.isEmpty() || b.isEmpty()) return false
        val x = tail(a); val y = tail(b)
        // Matches on a shared hex tail, equality, or either name being a prefix of the other.
        return (x != null && x == y) || a == b || prefixOf(b, a) || prefixOf(a, b)
    }

    /**
     * [p] starts [n], and [n] does not go on with a letter or digit: "Node" starts "Node_1a2b",
     * "1234_abc" does not start "1234_abcd".
     */
    fun prefixOf(p: String, n: String): Boolean =
        n.startsWith(p) && (n.length == p.length || !n[p.length].isLetterOrDigit())

    fun plan(want: String, auto: Boolean, pinned: String, manual: Boolean, link: Link, linkAgeMs: Long): Plan = when {
        !auto -> Plan.RESET
        !manual && sameNode(want, pinned) -> when (link) {
            Link.READY -> Plan.KEEP
            // A link stuck linking for 35 s or more is reset.
            Link.LINKING -> if (linkAgeMs < LINKING_LIMIT_MS) Plan.KEEP else Plan.RESET
            Link.PENDING, Link.NONE -> Plan.RESCAN
        }
        else -> Plan.IGNORE
    }

    /**
     * Accepts true or a number exactly 1; 1.5 fails the double check.
     */
    fun isAuto(v: Any?): Boolean = v == true || (v is Number && v.toInt() == 1 && v.toDouble() == 1.0)
}
