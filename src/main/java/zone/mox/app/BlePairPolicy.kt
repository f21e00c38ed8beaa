/*
 * Pure decisions for the BLE bonding flow. They cover what to do when a link becomes ready, when
 * it drops before it is secure and after bonding completes. They also map bond failure reasons to
 * short codes. The app's own reasons use 100 to 103, apart from the small values.
 */
package zone.mox.app

object BlePairPolicy {
    enum class Bond { NONE, BONDING, BONDED }

    const val PAIR_TIMEOUT_MS = 60_000L
    const val AFTER_BOND_DELAY_MS = 600L
    const val REASON_OUR_TIMEOUT = 100
    const val REASON_LINK_LOST = 101

    const val REASON_NO_ANSWER = 103
    const val REASON_REFUSED_CALL = 102

    const val REASON_AUTH_FAILED = 1
    const val REASON_AUTH_TIMEOUT = 6
    const val REASON_REPEATED_ATTEMPTS = 7
    const val REASON_AUTH_REJECTED = 2
    const val REASON_REMOTE_AUTH_CANCELED = 8
    const val REASON_AUTH_CANCELED = 3
    const val REASON_REMOTE_DEVICE_DOWN = 4
    const val REASON_UNKNOWN = -1

    enum class OnLink { PROCEED, CREATE_BOND, WAIT_BOND }

    /**
     * Bonded proceeds and bonding waits. Only a human-started connect asks for a new bond, so
     * automatic connects go on unbonded.
     */
    fun onLinkReady(byHuman: Boolean, bond: Bond): OnLink = when {
        bond == Bond.BONDED -> OnLink.PROCEED
        bond == Bond.BONDING -> OnLink.WAIT_BOND
        byHuman -> OnLink.CREATE_BOND
        else -> OnLink.PROCEED
    }

    enum class OnDrop { RECONNECT, WAIT_BOND, PAIR_FAILED }

    /**
     * A drop matters only once a bond was asked for. Then only a bond that is neither bonded nor
     * bonding counts as a failed pairing.
     */
    fun onDropBeforeSecure(bondAsked: Boolean, bond: Bond): OnDrop = when {
        !bondAsked -> OnDrop.RECONNECT
        bond == Bond.BONDED -> OnDrop.RECONNECT
        bond == Bond.BONDING -> OnDrop.WAIT_BOND
        else -> OnDrop.PAIR_FAILED
    }

    enum class AfterBond { START_SECURE, RELINK, DIRECT_CONNECT, AUTO_RECONNECT, WAIT }

    /**
     * Order matters here. With a GATT present, a human ask wins even if the link is ready, so
     * true, true, true gives RELINK.
     */
    fun afterBonded(hasGatt: Boolean, linkReady: Boolean, byHumanAsked: Boolean): AfterBond = when {
        hasGatt && byHumanAsked -> AfterBond.RELINK
        hasGatt && linkReady -> AfterBond.START_SECURE
        hasGatt -> AfterBond.WAIT
        byHumanAsked -> AfterBond.DIRECT_CONNECT
        else -> AfterBond.AUTO_RECONNECT
    }

    fun refusedByNode(reason: Int): Boolean =
        reason == REASON_AUTH_REJECTED || reason == REASON_REMOTE_AUTH_CANCELED

    /**
     * Some codes are shared: both timeouts give "timeout", and both rejections give "rejected".
     * Any other value, -1 included, gives "failed".
     */
    fun reasonCode(reason: Int): String = when (reason) {
        REASON_AUTH_FAILED -> "auth"
        REASON_AUTH_REJECTED -> "rejected"
        REASON_REMOTE_AUTH_CANCELED -> "rejected"
        REASON_AUTH_CANCELED -> "canceled"
        REASON_REMOTE_DEVICE_DOWN -> "down"
        REASON_AUTH_TIMEOUT -> "timeout"
        REASON_REPEATED_ATTEMPTS -> "repeated"
        REASON_OUR_TIMEOUT -> "timeout"
        REASON_NO_ANSWER -> "noanswer"
        REASON_REFUSED_CALL -> "refused"
        REASON_LINK_LOST -> "lost"
        else -> "failed"
    }

    /**
     * For example, armed at 1000 and checked at 61000 gives true, since the comparison is
     * inclusive.
     */
    fun waitExpired(armedAt: Long, now: Long): Boolean = now - armedAt >= PAIR_TIMEOUT_MS
}
