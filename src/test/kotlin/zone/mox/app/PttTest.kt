/*
 * Drives push-to-talk and speech output through the bridge with Robolectric's recognizer and
 * text-to-speech shadows, then checks the pure PttPolicy rules. In PIPE mode the recognizer intent
 * carries a file descriptor the test reads audio from, while MIC mode leaves it out. Results are
 * injected with trigger calls and read back as ptt events grouped by state. SpeechEngine.result
 * builds the Bundle the triggers expect.
 */
package zone.mox.app

import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import zone.mox.app.Harness.bridge
import zone.mox.app.PttPolicy.Verdict
import zone.mox.app.PttPolicy.Watch
import java.io.FileInputStream

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PttTest {
    /**
     * Shadow of the most recently created recognizer, so it is read only after pttStart.
     */
    private fun rec() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    private fun ptt(state: String) = Harness.events("ptt").filter { it.getString("state") == state }

    @Test fun pipeSessionCarriesAudioAndText() {
        val b = Harness.start().bridge
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        Mic.install()
        // The word list is a JSON array, and "база-7" must come first in EXTRA_BIASING_STRINGS.
        b.pttStart("""["база-7", ""]""")
        val i = rec().lastRecognizerIntent
        assertEquals("база-7", i.getStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS)!![0])
        @Suppress("DEPRECATION") val pfd = i.getParcelableExtra<ParcelFileDescriptor>(RecognizerIntent.EXTRA_AUDIO_SOURCE)!!
        val pcm = java.io.ByteArrayOutputStream()
        FileInputStream(pfd.fileDescriptor).let { s ->
            val until = System.currentTimeMillis() + 5000
            // Reads until 3200 bytes have arrived or 5 s pass, pausing 50 ms between reads. At
            // least one byte must be non-zero, so silence alone fails.
            while (pcm.size() < 3200 && System.currentTimeMillis() < until) { Thread.sleep(50); pcm.write(s.readNBytes(3200 - pcm.size())) }
        }
        assertEquals(3200, pcm.size())
        assertTrue(pcm.toByteArray().any { it.toInt() != 0 })
        rec().triggerOnReadyForSpeech(Bundle())
        rec().triggerOnPartialResults(SpeechEngine.result("поворот"))
        // pttStop falls between the partial and the final, yet each still arrives as exactly one
        // event.
        b.pttStop()
        rec().triggerOnResults(SpeechEngine.result("поворот налево"))
        Harness.idle()
        assertEquals("PIPE", ptt("listening").single().getString("mode"))
        assertEquals("поворот", ptt("partial").single().getString("text"))
        assertEquals("поворот налево", ptt("final").single().getString("text"))
    }

    @Test fun twoIgnoredSessionsSwitchTheNextToMic() {
        val b = Harness.start().bridge
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        Mic.install()
        val am = shadowOf(Harness.app.getSystemService(AudioManager::class.java))
        repeat(2) {
            // Each round clears the active recordings, starts a session, then reports a recording
            // by another app (uid 999) before results. After two such rounds the third session is
            // MIC.
            am.setActiveRecordingConfigurations(emptyList(), false)
            b.pttStart("[]")
            // Another app starts recording meanwhile: the session was not ours to hear.
            am.setActiveRecordingConfigurations(listOf(am.createActiveRecordingConfiguration(999, MediaRecorder.AudioSource.MIC, "other.app")), true)
            Harness.idle()
            rec().triggerOnResults(SpeechEngine.result("да"))
            Harness.idle()
        }
        b.pttStart("[]")
        assertEquals(listOf("PIPE", "PIPE", "MIC"), ptt("listening").map { it.getString("mode") })
        assertFalse(rec().lastRecognizerIntent.hasExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE))
        // The ignored-row count is back to 0 once the switch to MIC has been made.
        assertEquals(0, Harness.app.getSharedPreferences("mox", 0).getInt(PttPolicy.KEY_IGNORED_ROW, -1))
    }

    @Test fun stopWithoutFinalIsForcedThenGivenUp() {
        val b = Harness.start().bridge
        // With no on-device recognition and no ready callback, no final may appear within
        // READY_WAIT_MS plus FINAL_WAIT_MS. After FORCE_WAIT_MS more, with 2000 ms slack, an empty
        // final ends the session.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
        b.pttStart("[]")
        b.pttStop()
        Harness.idle(PttPolicy.READY_WAIT_MS + PttPolicy.FINAL_WAIT_MS)
        assertTrue(ptt("final").isEmpty())
        Harness.idle(PttPolicy.FORCE_WAIT_MS + 2000)
        assertEquals("", ptt("final").single().getString("text"))
    }

    @Test fun sentencesAreSpokenInOrderAndHeldDuringPtt() {
        val b = Harness.start().bridge
        // Nothing is spoken before onInit reports SUCCESS; then both sentences are spoken in
        // order.
        b.say("Первое. Второе.")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertTrue(tts.spokenTextList.isEmpty())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        Harness.idle()
        // The engine finishes each utterance; the next one follows its end.
        assertEquals(listOf("Первое.", "Второе."), tts.spokenTextList)
        b.pttStart("[]")
        // A sentence given during a session is held back and spoken only after the session's
        // result.
        b.say("Третье.")
        Harness.idle()
        assertEquals(2, tts.spokenTextList.size)
        rec().triggerOnResults(SpeechEngine.result("стоп"))
        Harness.idle()
        assertEquals("Третье.", tts.spokenTextList.last())
    }

    @Test fun textStitching() {
        val t = PttPolicy.Text()
        // Partials that extend the previous one replace it; "стоим" at 1000 ms starts over, counts
        // one restart and is appended.
        assertEquals("едем", t.partial("едем", 0))
        assertEquals("едем прямо", t.partial("едем прямо", 100))
        assertEquals("едем прямо стоим", t.partial("стоим", 1000))
        assertEquals(1, t.restarts)
        // The final overlaps the last partial, so only "тут" is added to the stitched text.
        assertEquals("едем прямо стоим тут", t.finish("стоим тут"))
        assertTrue(t.any)
        val s = PttPolicy.Text()
        // A segment that extends the one before replaces it and counts as a single segment.
        s.segment("раз два")
        assertEquals("раз два три", s.segment("раз два три"))
        assertEquals(1, s.segments)
        assertFalse(PttPolicy.restarted("поворот", "пово", 5000))
        assertTrue(PttPolicy.restarted("один два три", "один", 0))
        // For two unrelated words, a restart is reported at 600 but not at 599.
        assertTrue(PttPolicy.restarted("мост", "мотор", 600))
        assertFalse(PttPolicy.restarted("мост", "мотор", 599))
    }

    @Test fun chunksWatchMemoryAndMode() {
        // Splits after . ! or ? and trims spaces. Over max, a chunk breaks after a comma, else is
        // cut hard at max: 15 x's become 10 and 5.
        assertEquals(listOf("Раз.", "Два!", "Три?"), PttPolicy.sayChunks("  Раз. Два!   Три? "))
        val long = PttPolicy.sayChunks("а".repeat(100) + ", " + "б".repeat(150), max = 220)
        assertEquals(listOf("а".repeat(100) + ",", "б".repeat(150)), long)
        assertEquals(listOf("x".repeat(10), "x".repeat(5)), PttPolicy.sayChunks("x".repeat(15), max = 10))
        // With these arguments the give-up edge lies between 13000 and 13001. FORCE comes at 10001
        // unless the sixth argument is 8000, and the last argument 16000 gives up at 20000.
        assertEquals(Watch.GIVE_UP, PttPolicy.watch(13_001, 1000, false, 5000, 0, 0, 0))
        assertEquals(Watch.WAIT, PttPolicy.watch(13_000, 1000, false, 5000, 0, 0, 0))
        assertEquals(Watch.FORCE, PttPolicy.watch(10_001, 0, true, 0, 0, 0, 0))
        assertEquals(Watch.WAIT, PttPolicy.watch(10_001, 0, true, 0, 0, 8000, 0))
        assertEquals(Watch.GIVE_UP, PttPolicy.watch(20_000, 0, true, 0, 0, 0, 16_000))
        // One IGNORED makes row 1. A second gives Memory(100 + OFF_TTL_MS, 0), which is off at
        // 101.
        val m1 = PttPolicy.remember(Verdict.IGNORED, PttPolicy.Memory(), false, 100)
        assertEquals(1, m1.ignoredRow)
        val m2 = PttPolicy.remember(Verdict.IGNORED, m1, false, 100)
        assertEquals(PttPolicy.Memory(100 + PttPolicy.OFF_TTL_MS, 0), m2)
        assertTrue(m2.off(101))
        assertFalse(PttPolicy.Memory(Long.MAX_VALUE).off(0))
        // With the third flag true the memory is left as it was, and an OK verdict resets the row
        // to 0.
        assertEquals(m1, PttPolicy.remember(Verdict.IGNORED, m1, true, 100))
        assertEquals(0, PttPolicy.remember(Verdict.OK, m1, false, 100).ignoredRow)
        assertEquals(Verdict.IGNORED, PttPolicy.verdict(2000, true, false, 1, true))
        // 500 is SUSPECT while 499 is UNKNOWN, so 500 is the edge.
        assertEquals(Verdict.SUSPECT, PttPolicy.verdict(500, true, false, 0, false))
        assertEquals(Verdict.UNKNOWN, PttPolicy.verdict(499, true, false, 0, false))
        // "pipe" at 32 gives MIC, "pipeseg" at 33 gives PIPE, and no setting gives MIC.
        assertEquals(PttPolicy.Mode.MIC, PttPolicy.mode("pipe", 32, true, false))
        assertEquals(PttPolicy.Mode.PIPE, PttPolicy.mode("pipeseg", 33, true, true))
        assertEquals(PttPolicy.Mode.MIC, PttPolicy.mode(null, 33, true, true))
        // Settings are trimmed and lower-cased, and unknown ones give null.
        assertEquals("pipeseg", PttPolicy.parseSetting(" PipeSeg "))
        assertNull(PttPolicy.parseSetting("auto"))
        assertFalse(PttPolicy.biasOn(" OFF"))
        // Biasing is capped at BIAS_MAX_TOTAL. Duplicates that differ only in case collapse to the
        // first, trimmed, and "приём" comes next.
        assertEquals(PttPolicy.BIAS_MAX_TOTAL, PttPolicy.biasing(List(60) { "w$it" }).size)
        assertEquals(listOf("Стоп", "приём"), PttPolicy.biasing(listOf(" Стоп ", "стоп")).take(2))
    }
}
