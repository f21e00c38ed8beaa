/*
 * Stand-ins for the phone's microphone and speech engine; Robolectric's AudioRecord and
 * TextToSpeech shadows are their host. Used by the tests (Mic) and the launcher (both).
 *  - Mic: a PCM source for AudioRecord, a 440 Hz tone paced as a real microphone (32 bytes a ms).
 *  - SpeechEngine: brings each new TextToSpeech up, as the engine would, and hears what the user
 *    says in the open speech-recognition session (the launcher's `heard`).
 */
package zone.mox.app

import android.os.Bundle
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import kotlin.math.PI
import kotlin.math.sin

object Mic {
    fun install(level: Int = 8000) = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        private var t = 0L
        override fun readInByteArray(b: ByteArray, off: Int, len: Int, blocking: Boolean): Int {
            Thread.sleep(len / 32L)
            var i = off
            while (i + 1 < off + len) {
                val s = (level * sin(2 * PI * 440 * t++ / 16000)).toInt()
                b[i] = s.toByte(); b[i + 1] = (s shr 8).toByte()
                i += 2
            }
            return len
        }
    })
}

object SpeechEngine {
    private var ready: TextToSpeech? = null

    /** The engine comes up for each new TextToSpeech (Robolectric's shadow speaks and finishes each utterance). */
    fun initNew() {
        val t = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return
        if (t !== ready) { ready = t; Shadow.extract<ShadowTextToSpeech>(t).onInitListener?.onInit(TextToSpeech.SUCCESS) }
    }

    /** The open session hears [text]: its first words as a partial result, then the whole as the result. */
    fun hear(text: String): String {
        val r = ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { Shadow.extract<ShadowSpeechRecognizer>(it) }
        if (r == null || r.isDestroyed) return "no session listens"
        val words = text.split(" ")
        r.triggerOnPartialResults(result(words.take(maxOf(1, words.size / 2)).joinToString(" ")))
        r.triggerOnEndOfSpeech()
        r.triggerOnResults(result(text))
        return "heard"
    }

    /** A recognizer's results holding [t]. */
    fun result(t: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(t)) }
}
