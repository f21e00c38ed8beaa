/*
 * Decides what a back press does when the page may handle it itself. Tracker.press opens an ask
 * with a generation number, a deadline and a timer length. js(deadline) is the script that runs
 * the page's handler. The page's answer, or the timer, then goes through onAnswer or onTimeout to
 * decide. A newer press makes every older answer or timeout count for nothing.
 */
package zone.mox.app

object BackPolicy {
    const val ANSWER_TIMEOUT_MS = 700L
    const val ANSWER_TIMEOUT_ALIVE_MS = 2000L
    const val ANSWER_SLACK_MS = 250L
    const val ALIVE_FRESH_MS = 10_000L

    /**
     * The script returns 'late' after the deadline, 'absent' with no handler, 'closed' when the
     * handler returns true, 'none' otherwise, and 'error' on a throw. The deadline is compared
     * with Date.now(), so it must be in epoch milliseconds.
     */
    fun js(deadline: Long): String =
        "(function(d){try{if(Date.now()>d)return 'late';if(typeof window.moxBack!=='function')return 'absent';return window.moxBack()===true?'closed':'none'}catch(e){return 'error'}})($deadline)"

    /**
     * Examples: 3000 gives 2000, while 12000, a negative value or null gives 700.
     */
    fun waitMs(sinceAliveMs: Long?): Long {
        val fresh = sinceAliveMs != null && sinceAliveMs in 0..ALIVE_FRESH_MS
        return if (fresh) ANSWER_TIMEOUT_ALIVE_MS else ANSWER_TIMEOUT_MS
    }

    enum class Action { STAY, TO_BACK }

    /**
     * The answer must be the quoted string, so 'late', 'absent', 'none', 'error' and null all lead
     * to TO_BACK.
     */
    fun decide(answer: String?, timedOut: Boolean): Action =
        if (timedOut || answer != "\"closed\"") Action.TO_BACK else Action.STAY

    fun askLayer(
        deadScreen: Boolean, ownPage: Boolean, pageEverReady: Boolean, restarting: Boolean = false
    ): Boolean = !deadScreen && ownPage && pageEverReady && !restarting

    /**
     * A synchronous back may always minimize, but an asynchronous one only while resumed and
     * focused.
     */
    fun mayMinimize(async: Boolean, resumed: Boolean, focused: Boolean): Boolean = !async || (resumed && focused)

    // Tracks back presses; only the answer or timeout of the latest open ask is acted upon.
    class Tracker {
        private var gen = 0
        private var open = false

        fun press(now: Long, sinceAliveMs: Long?): Ask {
            gen++
            open = true
            val waitMs = BackPolicy.waitMs(sinceAliveMs)
            // The timer runs 250 ms past the page's deadline, so a late page reports 'late' rather
            // than racing the timer. For example, a wait of 700 gives a timer of 950.
            return Ask(gen, now + waitMs, waitMs + ANSWER_SLACK_MS)
        }

        // Bumping gen without opening an ask makes any pending answer or timeout stale.
        fun pressNoAsk() {
            gen++
            open = false
        }

        fun onAnswer(g: Int, answer: String?): Action? {
            // Whichever of answer or timeout arrives first closes the ask, and the other then gets
            // null.
            if (g == gen && open) {
                open = false
                return BackPolicy.decide(answer, false)
            }
            return null
        }

        fun onTimeout(g: Int): Action? {
            if (g == gen && open) {
                open = false
                return BackPolicy.decide(null, true)
            }
            return null
        }

        data class Ask(val gen: Int, val deadline: Long, val timeoutInMs: Long)
    }
}
