package zone.mox.app

import android.speech.SpeechRecognizer
import kotlin.math.max
import kotlin.math.min

/**
 * Чистая логика push-to-talk: тайм-ауты watchdog'а, выбор режима канала, вердикты реплик,
 * отбор строк биасинга, нарезка текста для TTS и склейка частичных результатов.
 */
object PttPolicy {

    // ---- Пороги и тайм-ауты (мс / байты) ----
    const val FINAL_WAIT_MS = 4_000L     // ждём финала после закрытия канала (и готовности)
    const val READY_WAIT_MS = 6_000L     // ждём готовности, если её ещё не было
    const val DRAIN_WAIT_MS = 8_000L     // канал не закрыт и нет прогресса — сдаёмся
    const val FORCE_WAIT_MS = 3_000L     // после принудительного закрытия — если не вышло, сдаёмся
    const val RESTART_PAUSE_MS = 600L    // пауза, после которой новая фраза считается перезапуском
    const val MAX_CAPTURE_MS = 60_000L   // страховочный потолок длительности захвата
    /**
     * 7 * 24 * 3600000 = 604800000 ms.
     */
    const val OFF_TTL_MS = 7L * 24 * 3_600_000L // отключение канала действует не дольше недели
    const val MIN_SPEECH_MS = 500L       // короче — не речь
    const val LOUD_PEAK = 1200           // пиковая амплитуда (0..32767), выше — громко
    const val IGNORED_LIMIT = 2          // столько «игнорированных» подряд → канал отключается
    const val SAMPLE_RATE = 16_000
    /**
     * 16000 * 2 / 1000 = 32 bytes per ms. msOf truncates, so 32000 bytes is 1000 ms and 31 bytes
     * is 0.
     */
    const val BYTES_PER_MS = SAMPLE_RATE * 2 / 1000          // 16 бит моно
    fun msOf(bytes: Long): Long = bytes / BYTES_PER_MS

    /** Ключи сохранённой памяти канала. */
    const val KEY_OFF_UNTIL = "srPipeOffUntil"
    const val KEY_OFF_ID = "srPipeOffId"
    const val KEY_IGNORED_ROW = "srPipeIgnRow"
    val OLD_KEYS = listOf("srMode", "srPipeBad", "srPipeOff") // устаревшие ключи

    /** Свойство включения биасинга (off — выключен). */
    const val PROP_BIAS = "debug.mox.srbias"
    /** Свойство принудительного режима канала. */
    const val PROP_MODE = "debug.mox.srmode"
    /** Лимиты биасинга: всего строк, длина строки, строк из слоя. */
    const val BIAS_MAX_TOTAL = 100
    const val BIAS_MAX_LEN = 40
    const val BIAS_MAX_LAYER = 40
    /** Постоянный словарь, которым слой дополняется до BIAS_MAX_TOTAL строк. */
    val VOCAB = listOf(
        "приём", "стоп", "колонна", "понял", "принял", "едем", "стоим", "остановка",
        "заправка", "поворот", "налево", "направо", "прямо", "развилка", "разворот",
        "километр", "километров", "метров", "минут", "SOS", "база", "связь", "повтори",
        "отбой", "внимание", "осторожно", "яма", "брод", "мост", "впереди", "сзади",
        "отстал", "ждём", "догоняю", "медленнее", "быстрее", "помощь", "поломка",
        "застрял", "лебёдка", "всё в порядке", "ведущий", "замыкающий", "борт",
        "группа", "привал", "лагерь", "ноль", "один", "два", "три", "четыре", "пять",
        "шесть", "семь", "восемь", "девять", "десять", "двадцать", "сто"
    )

    /** Биасинг включён, если свойство не равно «off». */
    fun biasOn(prop: String?): Boolean = prop?.trim()?.lowercase() != "off"

    /**
     * Строки биасинга: до BIAS_MAX_LAYER строк слоя, затем VOCAB до BIAS_MAX_TOTAL.
     * Пустые и длиннее BIAS_MAX_LEN пропускаются, повторы (без учёта регистра) тоже.
     */
    fun biasing(layer: List<String>): List<String> {
        val out = ArrayList<String>()
        val seen = HashSet<String>()
        fun add(s: String): Boolean {
            val t = s.trim()
            if (t.isEmpty() || t.length > BIAS_MAX_LEN) return false
            // The key is trimmed and lowercased, so the first spelling wins. Layer lines come
            // before VOCAB and so shadow VOCAB words.
            if (!seen.add(t.lowercase())) return false
            out.add(t)
            return true
        }
        var taken = 0
        for (s in layer) {
            // Only accepted lines count toward the layer limit. Empty, too long or duplicate lines
            // are skipped without using a slot.
            if (taken >= BIAS_MAX_LAYER) break
            if (add(s)) taken++
        }
        for (s in VOCAB) {
            if (out.size >= BIAS_MAX_TOTAL) break
            add(s)
        }
        return out
    }

    // ---- Настройка канала ----

    /** Нормализовать значение настройки режима (mic|pipe|pipeseg), иначе null. */
    fun parseSetting(s: String?): String? {
        val v = s?.trim()?.lowercase()
        return when (v) {
            "mic", "pipeseg", "pipe" -> v
            else -> null
        }
    }

    /**
     * Режим канала. Pipe возможен только на sdk≥33 и при on-device распознавании.
     * Явная настройка важнее, иначе pipeOff переводит на микрофон.
     */
    fun mode(setting: String?, sdk: Int, onDevice: Boolean, pipeOff: Boolean): Mode = when {
        // The platform check comes first, so even an explicit "pipe" setting yields MIC below sdk
        // 33 or without on-device recognition.
        sdk < 33 || !onDevice -> Mode.MIC
        setting == "mic" -> Mode.MIC
        // "pipeseg" is also PIPE. segmented() tells the two apart.
        setting == "pipe" || setting == "pipeseg" -> Mode.PIPE
        pipeOff -> Mode.MIC
        else -> Mode.PIPE
    }

    /** Сегментированный режим pipe. */
    fun segmented(setting: String?): Boolean = setting == "pipeseg"

    /** Режим задан явно настройкой. */
    fun forced(setting: String?): Boolean = setting != null

    class SayQueue {
        data class Item(val id: String, val text: String)
        private val q = ArrayDeque<String>()
        var ready = false
            private set
        var held = false
            private set
        private var seq = 0
        var current: Item? = null
            private set
        val pending: Int get() = q.size
        fun setReady(): Item? { ready = true; return pump() }
        fun release(): Item? { held = false; return pump() }
        fun add(chunks: List<String>): Item? { q.addAll(chunks); return pump() }
        fun done(id: String?): Item? {
            // A done for a stale id, such as one from before hold, is ignored.
            if (id == null || id != current?.id) return null
            current = null
            return pump()
        }
        /** Придержать очередь; текущий кусок возвращается в её начало. true, если он был. */
        fun hold(): Boolean {
            held = true
            val c = current ?: return false
            current = null
            // addFirst puts the interrupted chunk back at the head, so the speaking order is kept.
            q.addFirst(c.text)
            return true
        }
        private fun pump(): Item? {
            // Only one item is out at a time. Nothing is emitted before setReady or while held.
            if (held || !ready || current != null || q.isEmpty()) return null
            // Ids are "mox0", "mox1", and so on, and are never reused. A re-queued text gets a
            // fresh id.
            return Item("mox${seq++}", q.removeFirst()).also { current = it }
        }
    }

    fun shouldContinue(stopAsked: Boolean, conts: Int): Boolean =
        !stopAsked && conts < MAX_CONTINUE

    /** Коды SpeechRecognizer, после которых стоит продолжить сессию, а не сдаваться. */
    fun continuable(code: Int): Boolean =
        code == SpeechRecognizer.ERROR_SPEECH_TIMEOUT || code == SpeechRecognizer.ERROR_NO_MATCH

    /** Потолок продолжений одной сессии. */
    const val MAX_CONTINUE = 10

    /** Решение watchdog'а. */
    enum class Watch { WAIT, FORCE, GIVE_UP }

    /**
     * Решение watchdog'а. Канал не закрыт — сдаёмся через DRAIN_WAIT_MS без прогресса.
     * После принудительного закрытия — сдаёмся через FORCE_WAIT_MS. Иначе ждём готовности
     * (READY_WAIT_MS, если её не было) и ещё FINAL_WAIT_MS, затем закрываем принудительно.
     */
    fun watch(
        now: Long,
        stoppedAt: Long,
        pipeClosed: Boolean,
        progressAt: Long,
        closedAt: Long,
        readyAt: Long,
        forcedAt: Long,
    ): Watch {
        // Each progress report restarts the drain window. For example, stoppedAt 1000, progressAt
        // 5000 and now 13001 give 8001 > 8000, so GIVE_UP.
        if (!pipeClosed) return if (now - max(stoppedAt, progressAt) > DRAIN_WAIT_MS) Watch.GIVE_UP else Watch.WAIT
        // A zero forcedAt means no forced close yet. Once it is set, only FORCE_WAIT_MS matters,
        // so FORCE is never returned twice.
        if (forcedAt != 0L) return if (now - forcedAt > FORCE_WAIT_MS) Watch.GIVE_UP else Watch.WAIT
        // A zero readyAt means readiness was never seen. With closedAt 0 and no readiness, FORCE
        // comes once now exceeds 6000 + 4000 = 10000.
        val floor = if (readyAt != 0L) max(closedAt, readyAt)
                    else closedAt + READY_WAIT_MS
        return if (now - floor > FINAL_WAIT_MS) Watch.FORCE else Watch.WAIT
    }

    // ---- Вердикт реплики и память канала ----

    data class Memory(val offUntil: Long = 0, val ignoredRow: Int = 0) {
        /**
         * A stored offUntil more than OFF_TTL_MS ahead of now counts as not off, so a bad or
         * far-future value cannot keep the channel disabled for longer than a week.
         */
        fun off(now: Long): Boolean = now < offUntil && offUntil - now <= OFF_TTL_MS
    }

    /** Вердикт реплики по собственному захвату и результату распознавания. */
    fun verdict(ownMs: Long, ownLoud: Boolean, ownSilenced: Boolean, newRecordings: Int, gotText: Boolean): Verdict = when {
        // Any new recording overrides everything else, even recognized text.
        newRecordings > 0 -> Verdict.IGNORED
        ownSilenced && gotText -> Verdict.IGNORED
        gotText -> Verdict.OK
        ownSilenced -> Verdict.SUSPECT
        // Loud at exactly 500 ms is SUSPECT, while 499 ms is UNKNOWN.
        ownLoud && ownMs >= MIN_SPEECH_MS -> Verdict.SUSPECT
        else -> Verdict.UNKNOWN
    }

    /** Режет текст для TTS по границам предложений, длинные предложения — hardSplit. */
    fun sayChunks(text: String, max: Int = 220): List<String> {
        val full = text.trim()
        if (full.isEmpty()) return emptyList()
        val out = ArrayList<String>()
        // The lookbehind keeps the terminal punctuation with its sentence. Splitting happens only
        // on whitespace after . ! ? or ….
        for (s in full.split(Regex("(?<=[.!?…])\\s+"))) {
            val t = s.trim()
            if (t.isNotEmpty()) out.addAll(hardSplit(t, max))
        }
        return out
    }

    /** Режет длинное по знакам препинания, иначе по пробелу, в крайнем случае ровно по max. */
    private fun hardSplit(s: String, max: Int): List<String> {
        val out = ArrayList<String>()
        var rest = s
        while (rest.length > max) {
            val win = rest.substring(0, max)
            var cut = -1
            for (sep in listOf(",", ";", ":", " —", " -")) {
                val i = win.lastIndexOf(sep)
                // A separator is used only at index max/3 or later (73 for 220), so no piece gets
                // tiny. The cut falls after the separator.
                if (i >= max / 3) { cut = i + sep.length; break }
            }
            if (cut < 0) { val i = win.lastIndexOf(' '); if (i >= max / 3) cut = i + 1 }
            // With no usable break the cut lands exactly at max, possibly inside a word. For max ≥
            // 1 every cut is at least 1, so the loop advances.
            if (cut < 0) cut = max
            val piece = rest.substring(0, cut).trim()
            if (piece.isNotEmpty()) out.add(piece)
            rest = rest.substring(cut)
        }
        val t = rest.trim()
        if (t.isNotEmpty()) out.add(t)
        return out
    }

    /** Слова текста в нижнем регистре: только буквы и цифры. */
    fun words(t: String): List<String> =
        Regex("[^\\p{L}\\p{Nd}]+").replace(t.lowercase(), " ").trim().split(' ').filter { it.isNotEmpty() }

    private fun norm(t: String): String = words(t).joinToString(" ")

    private fun commonPrefix(x: String, y: String): Int {
        var i = 0
        while (i < x.length && i < y.length && x[i] == y[i]) i++
        return i
    }

    /** Насколько начала двух фраз похожи друг на друга. Пустая фраза считается сильно связанной. */
    fun relation(a: List<String>, b: List<String>): Rel {
        if (a.isEmpty() || b.isEmpty()) return Rel.STRONG
        if (a[0] == b[0]) return Rel.STRONG
        // The prefix match needs the shorter word to have at least 3 letters, as with "пово" and
        // "поворот".
        if (min(a[0].length, b[0].length) >= 3 && (a[0].startsWith(b[0]) || b[0].startsWith(a[0]))) return Rel.STRONG
        if (a.size > 1 && a[1] == b[0]) return Rel.STRONG
        if (b.size > 1 && b[1] == a[0]) return Rel.STRONG
        // Two of the first three words must match position by position, and both phrases need at
        // least 3 words.
        if (b.size >= 3 && a.size >= 3 && (0..2).count { a[it] == b[it] } >= 2) return Rel.STRONG
        if (commonPrefix(a[0], b[0]) >= 2) return Rel.WEAK
        return Rel.NONE
    }

    /** Начал ли распознаватель фразу заново, а не продолжил предыдущую. */
    fun restarted(prev: String, new: String, sincePrevMs: Long): Boolean {
        val p = words(prev)
        val n = words(new)
        if (p.isEmpty() || n.isEmpty()) return false
        // If the new text repeats the previous one word for word and extends it, it is a
        // continuation.
        if (n.size >= p.size && n.subList(0, p.size) == p) return false
        // If the new text is at least 2 words shorter, it is treated as a restart.
        if (n.size + 2 <= p.size) return true
        return when (relation(p, n)) {
            Rel.STRONG -> false
            Rel.WEAK -> sincePrevMs >= RESTART_PAUSE_MS
            // With no relation, a multi-word previous phrase always means a restart. A single word
            // counts as a restart only after the pause.
            Rel.NONE -> p.size >= 2 || sincePrevMs >= RESTART_PAUSE_MS
        }
    }

    /** Склейка частичных и финальных результатов в одну строку с учётом перезапусков. */
    class Text {
        var any = false
            private set
        private var curAt = 0L
        var restarts = 0
            private set
        private val segs = ArrayList<String>()
        private var cur = ""
        val segments: Int get() = segs.size

        private fun commit(t: String) {
            if (t.isEmpty()) return
            val n = norm(t)
            if (n.isEmpty()) return
            if (segs.isNotEmpty()) {
                val all = norm(segs.joinToString(" "))
                // тот же последний сегмент — заменяем его
                if (n == norm(segs.last())) {
                    segs[segs.size - 1] = t
                    return
                }
                // новый текст повторяет всё сказанное и продолжает его
                if (n == all || n.startsWith("$all ")) {
                    segs.clear()
                    segs.add(t)
                    return
                }
                // If the committed text already ends with this phrase, it is a duplicate and is
                // dropped.
                if (all.endsWith(" $n")) return
            }
            segs.add(t)
        }

        private fun line(): String {
            val s = segs.joinToString(" ")
            if (cur.isEmpty()) return s
            if (s.isEmpty()) return cur
            val a = norm(s)
            val c = norm(cur)
            if (c == a || c.startsWith("$a ")) return cur
            if (a.endsWith(" $c")) return s
            if (c.isEmpty()) return s
            return "$s $cur"
        }

        fun partial(t: String, now: Long): String {
            if (t.isNotEmpty()) {
                // The old partial is committed before being overwritten, so the earlier phrase
                // survives a restart.
                if (cur.isNotEmpty() && restarted(cur, t, now - curAt)) {
                    commit(cur)
                    restarts++
                }
                cur = t
                curAt = now
            }
            // any never goes back to false.
            return line().also { if (it.isNotEmpty()) any = true }
        }

        fun segment(t: String?): String {
            // A null or empty final falls back to the last partial.
            commit(if (t.isNullOrEmpty()) cur else t)
            cur = ""
            return line().also { if (it.isNotEmpty()) any = true }
        }

        fun finish(t: String?): String {
            // A pause of 0 means a WEAK relation never counts as a restart here.
            if (!t.isNullOrEmpty() && cur.isNotEmpty() && restarted(cur, t, 0L)) commit(cur)
            commit(if (t.isNullOrEmpty()) cur else t)
            cur = ""
            return line().also { if (it.isNotEmpty()) any = true }
        }
    }

    /**
     * Память канала: IGNORED_LIMIT игнорированных подряд отключают канал на OFF_TTL_MS,
     * другой вердикт сбрасывает счётчик. Принудительный режим память не меняет.
     */
    fun remember(v: Verdict, m: Memory, forced: Boolean, now: Long): Memory {
        // When forced, the memory is returned untouched, including the counter.
        if (!forced) {
            if (v == Verdict.IGNORED) {
                val row = m.ignoredRow + 1
                // With IGNORED_LIMIT 2, the second consecutive IGNORED switches the channel off
                // for OFF_TTL_MS and resets the counter.
                return if (row >= IGNORED_LIMIT) Memory(offUntil = now + OFF_TTL_MS, ignoredRow = 0)
                else m.copy(ignoredRow = row)
            }
            // Any other verdict resets the run. No copy is made when the counter is already 0.
            if (m.ignoredRow != 0) return m.copy(ignoredRow = 0)
        }
        return m
    }

    enum class Mode { PIPE, MIC }
    enum class Rel { STRONG, WEAK, NONE }
    enum class Verdict { OK, IGNORED, SUSPECT, UNKNOWN }
}
