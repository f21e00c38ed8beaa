/*
 * Governs BLE I/O while a requested bond is not yet secure, holding I/O and silencing write
 * errors. ReadStall counts refused reads so a bonded node gets at most one relink until a read
 * succeeds.
 */
package zone.mox.app

object BleRelinkPolicy {
    const val RELINK_GAP_MS = 800L
    const val READ_REFUSED_LIMIT = 3

    fun holdIo(bondAsked: Boolean, secure: Boolean, bond: BlePairPolicy.Bond): Boolean =
        bondAsked && !secure && bond != BlePairPolicy.Bond.BONDED

    fun quietWriteError(bondAsked: Boolean, secure: Boolean): Boolean = bondAsked && !secure

    fun relinkOnReadRefused(inRow: Int, bonded: Boolean, usedAlready: Boolean): Boolean =
        bonded && !usedAlready && inRow >= READ_REFUSED_LIMIT

    // Counts refused reads in a row; allows one relink until a read succeeds again.
    class ReadStall {
        var inRow = 0
            private set
        var used = false
            private set

        @Synchronized
        fun refused(bonded: Boolean): Boolean {
            // On a bonded node, the third refusal in a row returns true and uses up the relink.
            // Further refusals return false until ok().
            inRow++
            if (!BleRelinkPolicy.relinkOnReadRefused(inRow, bonded, used)) return false
            used = true
            inRow = 0
            return true
        }

        @Synchronized
        fun ok() {
            inRow = 0
            used = false
        }

        @Synchronized
        fun relinked() {
            // Only the count is cleared, so another relink still needs ok() first.
            inRow = 0
        }

        @Synchronized
        fun reset() {
            inRow = 0
            used = false
        }
    }
}
