/*
 * The views of one class under a view, in order, as a screen reads them (launcher and tests only).
 */
package zone.mox.app

import android.view.View
import android.view.ViewGroup

fun <T : Any> views(v: View, cls: Class<T>): List<T> = when {
    cls.isInstance(v) -> listOf(cls.cast(v)!!)
    v is ViewGroup -> (0 until v.childCount).flatMap { views(v.getChildAt(it), cls) }
    else -> emptyList()
}
