/*
 * Stand-in for the system's service starter: Robolectric only records startService and
 * stopService, so this starts each recorded service (create, then onStartCommand) and destroys
 * each stopped one, as the phone would. Used by the tests and the launcher.
 */
package zone.mox.app

import android.app.Service
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object ServiceHost {
    private val running = HashMap<String, ServiceController<out Service>>()

    fun reset() = running.clear()

    @Suppress("UNCHECKED_CAST")
    fun run() {
        val sa = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val i = sa.nextStartedService ?: break
            val name = i.component!!.className
            val c = running.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, i).create() }
            c.withIntent(i).startCommand(0, 1)
        }
        while (true) {
            val i = sa.nextStoppedService ?: break
            running.remove(i.component!!.className)?.destroy()
        }
    }

    fun <T : Service> get(cls: Class<T>): T? = running[cls.name]?.get() as T?
}
