/*
 * Drives MainActivity under Robolectric with the recording WebView shadow to check back presses,
 * the page-liveness watchdog, the bounce restart and deep links, then checks BackPolicy and
 * WebWatchPolicy as pure functions. Each activity test starts with Harness.start, which resets the
 * recorded WebView and the process-wide singletons. Each then advances main-looper time with
 * Harness.idle, so timers fire at known points. Page replies are scripted through RecordingWebView
 * fields set before time moves on.
 */
package zone.mox.app

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import zone.mox.app.WebWatchPolicy.Action

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class BackTest {
    /**
     * Private "mox" preferences: the watchdog tests seed and read the restart counter and its
     * timestamp through this getter.
     */
    private val prefs get() = Harness.app.getSharedPreferences("mox", 0)

    @Test fun backStaysWhenThePageClosesSomething() {
        val a = Harness.start()
        // The 1000 ms idle lets the page become ready before the press, and the scripted "closed"
        // reply to window.moxBack must keep the task in front.
        RecordingWebView.backAnswer = "\"closed\""
        Harness.idle(1000)
        @Suppress("DEPRECATION") a.onBackPressed()
        Harness.idle(3000)
        assertFalse(shadowOf(a).isTaskMovedToBack)
        assertTrue(RecordingWebView.scripts.any { it.contains("window.moxBack") })
    }

    @Test fun backWithoutAnswerGoesToTheBackAfterTheTimeout() {
        val a = Harness.start()
        RecordingWebView.backAnswer = null
        Harness.idle(1000)
        @Suppress("DEPRECATION") a.onBackPressed()
        // At exactly the alive timeout the task must still be in front; it moves back only once
        // the slack has also passed.
        Harness.idle(BackPolicy.ANSWER_TIMEOUT_ALIVE_MS)
        assertFalse(shadowOf(a).isTaskMovedToBack)
        Harness.idle(BackPolicy.ANSWER_SLACK_MS)
        assertTrue(shadowOf(a).isTaskMovedToBack)
    }

    @Test fun backBeforeThePageIsReadyGoesStraightBack() {
        val a = Harness.start()
        // No idle before the press, so the page is not ready yet and the task moves to the back at
        // once, with no wait.
        @Suppress("DEPRECATION") a.onBackPressed()
        assertTrue(shadowOf(a).isTaskMovedToBack)
    }

    @Test fun silentPageIsRestartedThroughBounce() {
        val a = Harness.start()
        RecordingWebView.alive = false
        // Nothing is started by 14 s of silence but BounceActivity is by 16 s, matching the 15000
        // ms RESTART edge in watchRules, and the stored failure count becomes 1.
        Harness.idle(14_000)
        assertNull(shadowOf(a).nextStartedActivity)
        Harness.idle(2_000)
        assertEquals(BounceActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals(1, prefs.getInt(WebWatchPolicy.KEY_COUNT, 0))
    }

    @Test fun thirdFailureShowsTheDeadScreenWhoseButtonRestarts() {
        // Seeding a count of 2, stamped with the current elapsed time, makes this silence the
        // third failure in a row. After 26 s the dead screen appears instead of a bounce.
        prefs.edit().putInt(WebWatchPolicy.KEY_COUNT, 2).putLong(WebWatchPolicy.KEY_AT, SystemClock.elapsedRealtime()).commit()
        val a = Harness.start()
        RecordingWebView.alive = false
        Harness.idle(26_000)
        assertNull(shadowOf(a).nextStartedActivity)
        val root = a.window.decorView
        assertEquals(listOf(WebWatchPolicy.DEAD_TITLE, WebWatchPolicy.DEAD_TEXT, WebWatchPolicy.DEAD_BUTTON),
            views(root, TextView::class.java).map { it.text.toString() })
        views(root, Button::class.java).single().performClick()
        assertEquals(BounceActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun bounceRelaunchesAfterMainActivityStops() {
        Harness.start()
        val bounce = Robolectric.buildActivity(BounceActivity::class.java).setup().get()
        // BounceActivity is set up first, then MainActivity is paused and stopped. No relaunch may
        // happen by 900 ms, but one must by 1200 ms, and it is read from the application's shadow
        // with FLAG_ACTIVITY_CLEAR_TASK set.
        Harness.controller.pause().stop()
        Harness.idle(900)
        assertNull(shadowOf(bounce).nextStartedActivity)
        Harness.idle(300)
        val i = shadowOf(Harness.app).nextStartedActivity
        assertEquals(ComponentName(Harness.app, MainActivity::class.java), i.component)
        assertTrue(i.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test fun deepLinkReachesThePageOnceReady() {
        Harness.start(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.invalid/x#y")))
        // The link comes with the launch intent, but no deepLink event may reach the page until it
        // is ready after about a second; then exactly one does.
        assertTrue(Harness.events("deepLink").isEmpty())
        Harness.idle(1000)
        assertEquals(1, Harness.events("deepLink").size)
    }

    @Test fun backTrackerRules() {
        val t = BackPolicy.Tracker()
        // A first press at 1000 ms gets deadline 3000 and a 2250 ms timer. A second press at 2000
        // ms with null gets only 950 ms. The tracker follows generations, so the first press's
        // late answer returns null and only the second's decides.
        val first = t.press(1000, 5_000)
        assertEquals(3000, first.deadline)
        assertEquals(2250, first.timeoutInMs)
        val second = t.press(2000, null)
        assertEquals(950, second.timeoutInMs)
        assertNull(t.onAnswer(first.gen, "\"closed\""))
        assertEquals(BackPolicy.Action.STAY, t.onAnswer(second.gen, "\"closed\""))
        assertNull(t.onTimeout(second.gen))
        val third = t.press(3000, 20_000)
        assertEquals(BackPolicy.Action.TO_BACK, t.onAnswer(third.gen, "\"none\""))
        // pressNoAsk after the fourth press voids that press's pending timer, so its timeout
        // returns null.
        val fourth = t.press(4000, null)
        t.pressNoAsk()
        assertNull(t.onTimeout(fourth.gen))
        // A "closed" answer still gives TO_BACK when the second argument is false.
        assertEquals(BackPolicy.Action.TO_BACK, BackPolicy.decide("closed", false))
        assertFalse(BackPolicy.askLayer(false, true, true, restarting = true))
        assertFalse(BackPolicy.mayMinimize(true, true, false))
        assertTrue(BackPolicy.mayMinimize(false, false, false))
    }

    @Test fun watchRules() {
        // Edges: count 0 restarts at 15000 ms, not 14999. Count 1 still waits at 19999. A negative
        // count acts like 0.
        assertEquals(Action.WAIT, WebWatchPolicy.decide(14_999, 0))
        assertEquals(Action.RESTART, WebWatchPolicy.decide(15_000, 0))
        assertEquals(Action.WAIT, WebWatchPolicy.decide(19_999, 1))
        assertEquals(Action.GIVE_UP, WebWatchPolicy.decide(25_000, 5))
        assertEquals(Action.RESTART, WebWatchPolicy.decide(15_000, -3))
        // A streak of 2 survives up to 120000 ms after the stamp (1000 to 121000) and resets one
        // millisecond later, or when the clock reads earlier than the stamp.
        assertEquals(2, WebWatchPolicy.streak(2, 1000, 121_000))
        assertEquals(0, WebWatchPolicy.streak(2, 1000, 121_001))
        assertEquals(0, WebWatchPolicy.streak(2, 5000, 4000))
        // bounceGo is false at 3499 with 999 but true at 3500 with null.
        assertTrue(WebWatchPolicy.bounceGo(0, 1000))
        assertFalse(WebWatchPolicy.bounceGo(3499, 999))
        assertTrue(WebWatchPolicy.bounceGo(3500, null))
        // The probe reply must be the JSON-quoted string, so the bare text fails.
        assertTrue(WebWatchPolicy.probeOk("\"mox-alive\""))
        assertFalse(WebWatchPolicy.probeOk("mox-alive"))
    }
}
