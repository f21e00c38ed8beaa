/*
 * Stand-in for the phone's WebView engine (a Robolectric shadow): Robolectric's WebView runs no
 * script and keeps only the last one, so this records every script MainActivity evaluates and
 * answers those that the stand-in page would: the watchdog probe (the page is alive) and
 * BackPolicy's script (its moxBack closes nothing). Used by the tests and the launcher.
 */
package zone.mox.app

import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
        val answer = when {
            !alive -> return
            script == WebWatchPolicy.PROBE_JS -> "\"mox-alive\""
            script.startsWith("(function(d){") -> backAnswer ?: return
            else -> "null"
        }
        if (callback != null) Handler(Looper.getMainLooper()).post { callback.onReceiveValue(answer) }
    }

    companion object {
        val scripts = ArrayList<String>()
        /** false: the page answers nothing, as a hung page. */
        var alive = true
        /** What the page's moxBack script answers; null: no answer. */
        var backAnswer: String? = "\"none\""
        private const val EV = "window.moxEvent&&window.moxEvent("

        /** Every event the page has received, in order. */
        fun events(): List<JSONObject> =
            scripts.filter { it.startsWith(EV) }.map { JSONObject(it.substring(EV.length, it.length - 1)) }

        fun reset() { scripts.clear(); alive = true; backAnswer = "\"none\"" }
    }
}
