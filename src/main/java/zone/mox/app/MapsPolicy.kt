/*
 * Checks the inputs for map files. It validates relative file paths and download URLs against
 * fixed patterns, and resolves a relative path to a file that must stay inside the maps directory.
 * It also picks the MIME type for serving a stored file.
 */
package zone.mox.app

import java.io.File
import java.net.URI

object MapsPolicy {
    const val HOST = "tiles.example"
    /**
     * Allows tiles/ plus a single file name: the name starts with a non-dot, has at most 120
     * characters and ends in .pmtiles. For example, "tiles/world.pmtiles" passes, while
     * "tiles/a/b.pmtiles" and "tiles/.x.pmtiles" fail.
     */
    private val REL = Regex("^tiles/[A-Za-z0-9_-][A-Za-z0-9._-]{0,119}\\.pmtiles$")
    /**
     * Every segment must start with a non-dot character, and the last one must end in .pmtiles.
     */
    private val URL_PATH = Regex("^(/[A-Za-z0-9_-][A-Za-z0-9._-]*)+\\.pmtiles$")
    /**
     * The query may be up to 200 characters from this set.
     */
    private val QUERY = Regex("^[A-Za-z0-9._=&%-]{0,200}$")

    fun relOk(rel: String?): Boolean = rel != null && !rel.contains("..") && REL.matches(rel)

    fun urlOk(url: String?): Boolean {
        if (url == null || url.length > 512) return false
        // Control characters, spaces and backslashes are refused before URI parsing sees them.
        if (url.any { it.code <= 0x20 || it == '\\' }) return false
        val u = try { URI(url) } catch (e: Exception) { return false }
        // The authority must equal HOST exactly, so a port or user info makes the URL fail.
        if (u.scheme != "https" || u.rawAuthority != HOST) return false
        if (u.rawFragment != null) return false
        val path = u.rawPath ?: return false
        if (path.contains("..") || !URL_PATH.matches(path)) return false
        if (u.rawQuery != null && !QUERY.matches(u.rawQuery)) return false
        return true
    }

    fun target(mapsDir: File, rel: String?): File? {
        if (!relOk(rel)) return null
        val t = File(mapsDir, rel!!)
        return try {
            // Comparing canonical paths resolves links and ".". The added separator keeps a
            // sibling such as "maps2" from passing as inside "maps".
            if (t.canonicalPath.startsWith(mapsDir.canonicalPath + File.separator)) t else null
        } catch (e: Exception) { null }
    }

    fun serveMime(rel: String): String? {
        // Only relative forward-slash paths are served. The extension match ignores case, and any
        // other type returns null.
        if (rel.contains("..") || rel.startsWith("/") || rel.contains('\\')) return null
        val r = rel.lowercase()
        return when {
            r.endsWith(".pmtiles") -> "application/octet-stream"
            r.endsWith(".png") -> "image/png"
            else -> null
        }
    }
}
