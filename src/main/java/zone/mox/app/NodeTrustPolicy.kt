/*
 * Decides which nearby node the app may connect to by itself. trust classifies the stored state:
 * NONE when nothing is pinned, LEGACY when no address key was ever stored, PENDING when an empty
 * address is stored, and KNOWN otherwise. The other checks build on that Trust. A human grant
 * overrides everything, and a broken address blocks automatic use.
 */
package zone.mox.app

object NodeTrustPolicy {
    const val ADDR_KEY = "nodeAddr"
    const val BOND_KEY = "nodeBond"
    const val GRANT_WINDOW_MS = 120_000L
    const val RELEASE_AFTER_MS = 25_000L

    enum class Kind { NONE, LEGACY, PENDING, KNOWN }

    data class Trust(val kind: Kind, val addr: String = "", val needBond: Boolean = true)

    /**
     * The order matters: an empty pinned value gives NONE even when an address is stored.
     */
    fun trust(pinned: String, storedAddr: String?, storedBond: Boolean = true): Trust = when {
        pinned.isEmpty() -> Trust(Kind.NONE)
        storedAddr == null -> Trust(Kind.LEGACY)
        storedAddr.isEmpty() -> Trust(Kind.PENDING)
        else -> Trust(Kind.KNOWN, storedAddr, storedBond)
    }

    /**
     * The match ignores case, and an empty first argument never matches.
     */
    fun sameAddr(a: String, b: String): Boolean = a.isNotEmpty() && a.equals(b, true)

    /**
     * A grant lasts 120000 ms. A grantedAt later than now counts as expired.
     */
    fun grantAlive(grantedAt: Long?, now: Long): Boolean =
        grantedAt != null && now >= grantedAt && now - grantedAt <= GRANT_WINDOW_MS

    fun isOwn(addr: String, trust: Trust): Boolean =
        trust.kind == Kind.KNOWN && sameAddr(trust.addr, addr)

    fun autoHasTarget(trust: Trust): Boolean =
        trust.kind == Kind.KNOWN || trust.kind == Kind.LEGACY

    fun autoCanFind(trust: Trust, brokenAddr: String?): Boolean = when (trust.kind) {
        Kind.KNOWN -> brokenAddr == null || !sameAddr(brokenAddr, trust.addr)
        Kind.LEGACY -> true
        Kind.PENDING, Kind.NONE -> false
    }

    fun mayConnect(addr: String, bonded: Boolean, trust: Trust,
                   humanGrant: Boolean, brokenAddr: String?): Boolean {
        // The grant is checked before the broken address, so a person can still choose a broken
        // node.
        if (humanGrant) return true
        if (brokenAddr != null && sameAddr(brokenAddr, addr)) return false
        return when (trust.kind) {
            Kind.KNOWN ->
                sameAddr(trust.addr, addr) && (bonded || !trust.needBond)
            Kind.LEGACY -> bonded
            Kind.PENDING, Kind.NONE -> false
        }
    }

    fun scanVerdict(nameMatches: Boolean, addr: String, bonded: Boolean,
                    trust: Trust, humanGrant: Boolean, brokenAddr: String?): ScanVerdict = when {
        !nameMatches -> ScanVerdict.SKIP
        mayConnect(addr, bonded, trust, humanGrant, brokenAddr) -> ScanVerdict.CONNECT
        brokenAddr != null && sameAddr(brokenAddr, addr) -> ScanVerdict.SKIP
        trust.kind == Kind.KNOWN || trust.kind == Kind.LEGACY -> ScanVerdict.FOREIGN
        else -> ScanVerdict.SKIP
    }

    enum class ScanVerdict { CONNECT, FOREIGN, SKIP }

    /**
     * For example, a foreign node for 25000 ms with the link down gives true, while 24999 ms gives
     * false.
     */
    fun shouldRelease(trust: Trust, foreignForMs: Long?, linkUp: Boolean): Boolean =
        autoHasTarget(trust) && foreignForMs != null && !linkUp && foreignForMs >= RELEASE_AFTER_MS

    /**
     * null means keep the stored value: either the node is already the own node, or the connection
     * was automatic and trust is not LEGACY.
     */
    fun addrToStore(addr: String, trust: Trust, byHuman: Boolean): String? {
        if (isOwn(addr, trust)) return null
        if (!byHuman && trust.kind != Kind.LEGACY) return null
        return addr
    }

    /**
     * The empty string returned for a different node reads back as PENDING in trust.
     */
    fun addrAfterHumanChoice(sameNodeAsPinned: Boolean, storedAddr: String?): String? =
        if (sameNodeAsPinned) storedAddr
        else ""
}
