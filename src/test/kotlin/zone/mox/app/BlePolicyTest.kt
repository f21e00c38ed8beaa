/*
 * Checks the pure Bluetooth decision objects with literal millisecond timestamps: node trust, scan
 * budget, bonding steps, connect planning and read-stall relinks. Most thresholds are pinned by a
 * pair of values just below and at the edge. BleScanBudget is the only shared state touched, and
 * it is cleared before and after use so other tests start empty.
 */
package zone.mox.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import zone.mox.app.BleConnectPolicy.Link
import zone.mox.app.BleConnectPolicy.Plan
import zone.mox.app.BlePairPolicy.Bond
import zone.mox.app.NodeTrustPolicy.Kind
import zone.mox.app.NodeTrustPolicy.ScanVerdict

class BlePolicyTest {
    /**
     * Trusted node "1234_abcd" bound to address AA:BB with the third flag set; most nodeTrust
     * checks reuse it.
     */
    private val known = NodeTrustPolicy.trust("1234_abcd", "AA:BB", true)

    @Test fun nodeTrust() {
        // An empty name gives NONE whatever the address; a null address gives LEGACY, while an
        // empty one gives PENDING.
        assertEquals(Kind.NONE, NodeTrustPolicy.trust("", "AA:BB").kind)
        assertEquals(Kind.LEGACY, NodeTrustPolicy.trust("n", null).kind)
        assertEquals(Kind.PENDING, NodeTrustPolicy.trust("n", "").kind)
        // Address matching ignores case here ("aa:bb" against stored "AA:BB"), so the outcome
        // turns on the boolean flags and trust.
        assertTrue(NodeTrustPolicy.mayConnect("aa:bb", true, known, false, null))
        assertFalse(NodeTrustPolicy.mayConnect("aa:bb", false, known, false, null))
        assertTrue(NodeTrustPolicy.mayConnect("aa:bb", false, NodeTrustPolicy.trust("n", "AA:BB", false), false, null))
        // The last argument is a further address; matching it refuses in one flag combination and
        // is allowed in the next.
        assertFalse(NodeTrustPolicy.mayConnect("AA:BB", true, known, false, "aa:bb"))
        assertTrue(NodeTrustPolicy.mayConnect("AA:BB", false, known, true, "aa:bb"))
        // Another address against a known node is FOREIGN; an address equal to the last argument,
        // or a PENDING trust, gives SKIP.
        assertEquals(ScanVerdict.FOREIGN, NodeTrustPolicy.scanVerdict(true, "CC:DD", true, known, false, null))
        assertEquals(ScanVerdict.SKIP, NodeTrustPolicy.scanVerdict(true, "AA:BB", true, known, false, "AA:BB"))
        assertEquals(ScanVerdict.SKIP, NodeTrustPolicy.scanVerdict(true, "CC:DD", true, NodeTrustPolicy.trust("n", ""), false, null))
        // grantAlive(0, GRANT_WINDOW_MS) is true, so the window includes its end point.
        assertTrue(NodeTrustPolicy.grantAlive(0, NodeTrustPolicy.GRANT_WINDOW_MS))
        assertFalse(NodeTrustPolicy.grantAlive(10, 5))
        // With the same node and flag, release waits at 30000 but happens at 25000 when the flag
        // is false, so the flag weighs more than elapsed time here.
        assertFalse(NodeTrustPolicy.shouldRelease(known, 30_000, true))
        assertTrue(NodeTrustPolicy.shouldRelease(known, 25_000, false))
        // Only a LEGACY trust (null address) gets the seen address stored; known and PENDING nodes
        // store nothing.
        assertNull(NodeTrustPolicy.addrToStore("aa:bb", known, true))
        assertNull(NodeTrustPolicy.addrToStore("CC", NodeTrustPolicy.trust("n", ""), false))
        assertEquals("CC", NodeTrustPolicy.addrToStore("CC", NodeTrustPolicy.trust("n", null), false))
        // A false human choice clears the address to "".
        assertEquals("", NodeTrustPolicy.addrAfterHumanChoice(false, "AA:BB"))
        assertFalse(NodeTrustPolicy.autoCanFind(known, "aa:bb"))
    }

    @Test fun scanBudgetAndDecisions() {
        // Four starts at 0, 5, 10 and 15 s block a fifth until 30000 ms; starts dated after now,
        // as at 197, do not count.
        val starts = listOf(0L, 5_000, 10_000, 15_000)
        assertFalse(BleScanPolicy.canStart(starts, 29_999))
        assertTrue(BleScanPolicy.canStart(starts, 30_000))
        assertTrue(BleScanPolicy.canStart(listOf(50_000L, 50_000, 50_000, 50_000), 1_000))
        // Four budgeted starts within the window at 1000 ms lead to STOP with these flags.
        assertEquals(BleScanPolicy.Action.STOP, BleScanPolicy.decide(true, false, true, 0, starts, 1_000))
        assertEquals(BleScanPolicy.Action.NONE, BleScanPolicy.decide(false, true, true, 0, starts, 16_000))
        // A scan running with no recent starts restarts at 120000 ms, not 119999, unless
        // modeChange forces it at once.
        assertEquals(BleScanPolicy.Action.RESTART, BleScanPolicy.decide(true, true, false, 0, emptyList(), 120_000))
        assertEquals(BleScanPolicy.Action.NONE, BleScanPolicy.decide(true, true, false, 0, emptyList(), 119_999))
        assertEquals(BleScanPolicy.Action.RESTART, BleScanPolicy.decide(true, true, false, 0, emptyList(), 1, modeChange = true))
        assertTrue(BleScanPolicy.needed(0, 0, 0, false, true, false, true))
        assertFalse(BleScanPolicy.needed(0, 0, 0, false, true, true, true))
        assertTrue(BleScanPolicy.fast(0, 0, false, true))
        // Notes at 0, 10000 and 40000 leave only the last two in recent(40000): 10000 is exactly
        // 30000 old and stays, 0 drops.
        BleScanBudget.clear()
        listOf(0L, 10_000, 40_000).forEach(BleScanBudget::note)
        assertEquals(listOf(10_000L, 40_000L), BleScanBudget.recent(40_000))
        BleScanBudget.clear()
    }

    @Test fun pairing() {
        // Bonded links proceed. With the first flag true an unbonded link asks for a bond, and
        // with it false it proceeds unbonded.
        assertEquals(BlePairPolicy.OnLink.PROCEED, BlePairPolicy.onLinkReady(true, Bond.BONDED))
        assertEquals(BlePairPolicy.OnLink.WAIT_BOND, BlePairPolicy.onLinkReady(false, Bond.BONDING))
        assertEquals(BlePairPolicy.OnLink.CREATE_BOND, BlePairPolicy.onLinkReady(true, Bond.NONE))
        assertEquals(BlePairPolicy.OnLink.PROCEED, BlePairPolicy.onLinkReady(false, Bond.NONE))
        // A drop before security is a pair failure when no bond exists, a wait while bonding, and
        // a reconnect when the first flag is false.
        assertEquals(BlePairPolicy.OnDrop.PAIR_FAILED, BlePairPolicy.onDropBeforeSecure(true, Bond.NONE))
        assertEquals(BlePairPolicy.OnDrop.WAIT_BOND, BlePairPolicy.onDropBeforeSecure(true, Bond.BONDING))
        assertEquals(BlePairPolicy.OnDrop.RECONNECT, BlePairPolicy.onDropBeforeSecure(false, Bond.NONE))
        // The three flags pick one of five next steps after bonding; each case is pinned here.
        assertEquals(BlePairPolicy.AfterBond.RELINK, BlePairPolicy.afterBonded(true, true, true))
        assertEquals(BlePairPolicy.AfterBond.START_SECURE, BlePairPolicy.afterBonded(true, true, false))
        assertEquals(BlePairPolicy.AfterBond.WAIT, BlePairPolicy.afterBonded(true, false, false))
        assertEquals(BlePairPolicy.AfterBond.DIRECT_CONNECT, BlePairPolicy.afterBonded(false, false, true))
        assertEquals(BlePairPolicy.AfterBond.AUTO_RECONNECT, BlePairPolicy.afterBonded(false, false, false))
        // Reason 2 maps to "rejected" and an unknown -1 falls back to "failed"; the bond wait
        // expires at 60000 ms, not 59999.
        assertTrue(BlePairPolicy.refusedByNode(BlePairPolicy.REASON_REMOTE_AUTH_CANCELED))
        assertEquals("rejected", BlePairPolicy.reasonCode(2))
        assertEquals("failed", BlePairPolicy.reasonCode(-1))
        assertTrue(BlePairPolicy.waitExpired(0, 60_000))
        assertFalse(BlePairPolicy.waitExpired(0, 59_999))
    }

    @Test fun connectPlan() {
        // A connect request is planned against the current link: an empty stored name resets,
        // LINKING keeps below 35000 ms and resets at 35000, PENDING rescans, and NONE is ignored.
        assertEquals(Plan.RESET, BleConnectPolicy.plan("x", false, "", true, Link.READY, 0))
        assertEquals(Plan.KEEP, BleConnectPolicy.plan("node-1A2B", true, "other_1a2b", false, Link.READY, 0))
        assertEquals(Plan.KEEP, BleConnectPolicy.plan("n", true, "n", false, Link.LINKING, 34_999))
        assertEquals(Plan.RESET, BleConnectPolicy.plan("n", true, "n", false, Link.LINKING, 35_000))
        assertEquals(Plan.RESCAN, BleConnectPolicy.plan("n", true, "n", false, Link.PENDING, 0))
        assertEquals(Plan.IGNORE, BleConnectPolicy.plan("n", true, "n", true, Link.NONE, 0))
        assertEquals(Plan.IGNORE, BleConnectPolicy.plan("a", true, "b", false, Link.NONE, 0))
        // An empty name never matches, and neither do different prefixes or an extra digit; "Node"
        // matches "Node_1a2b".
        assertFalse(BleConnectPolicy.sameNode("", "x"))
        assertFalse(BleConnectPolicy.sameNode("node-1A", "relay-1A"))
        assertFalse(BleConnectPolicy.sameNode("node_12", "node_123"))
        assertTrue(BleConnectPolicy.sameNode("Node", "Node_1a2b"))
        // isAuto takes any value: true and the integer 1 count, while 1.5 and the string "true" do
        // not.
        assertTrue(BleConnectPolicy.isAuto(true))
        assertTrue(BleConnectPolicy.isAuto(1))
        assertFalse(BleConnectPolicy.isAuto(1.5))
        assertFalse(BleConnectPolicy.isAuto("true"))
    }

    @Test fun readStallAndIo() {
        // The third refusal in a row reports true; five more after it and three more after
        // relinked() stay false. Only ok() re-arms it, after which two false calls and one true
        // call report again.
        val s = BleRelinkPolicy.ReadStall()
        assertFalse(s.refused(true)); assertFalse(s.refused(true))
        assertTrue(s.refused(true))
        repeat(5) { assertFalse(s.refused(true)) }
        s.relinked()
        repeat(3) { assertFalse(s.refused(true)) }
        s.ok()
        assertFalse(s.refused(false)); assertFalse(s.refused(false))
        assertTrue(s.refused(true))
        // I/O is held while bonding but not once bonded.
        assertTrue(BleRelinkPolicy.holdIo(true, false, Bond.BONDING))
        assertFalse(BleRelinkPolicy.holdIo(true, false, Bond.BONDED))
        assertFalse(BleRelinkPolicy.quietWriteError(true, true))
    }
}
