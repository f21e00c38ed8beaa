package zone.mox.app

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingDeque

/**
 * PTT capture: собственный захват микрофона (16 кГц, моно, 16 бит PCM).
 * Поток чтения складывает кадры в очередь, поток записи переливает их в pipe,
 * читающий конец которого отдаётся клиенту. Если клиент перестал читать,
 * [reopen] поднимает новый pipe, не останавливая запись.
 *
 * Дополнительно [watchOthers] следит, не появились ли чужие записи микрофона
 * (эвристика для диагностики).
 */
class PttAudio(
    private val ctx: Context,
    private val log: (String) -> Unit,
) {
    private val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val startedAt = SystemClock.elapsedRealtime()

    // Поля ниже читаются и пишутся из разных потоков.
    @Volatile
    var capturing = false
        private set
    @Volatile
    var silenced = false // система глушит нашу запись (isClientSilenced)
        private set

    @Volatile
    var bytes = 0L // прочитано с микрофона
        private set
    @Volatile
    var peak = 0 // максимальная |амплитуда| за сессию
        private set
    @Volatile
    var pipeClosed = false // поток записи завершился и закрыл свой конец pipe
        private set
    @Volatile
    var stoppedAt = 0L // момент остановки захвата (0 — ещё не останавливали)
        private set

    @Volatile
    var written = 0L // фактически записано в pipe
        private set

    // Индикатор чужих записей: сколько их было до старта и максимальный прирост после.
    private var ownSession = 0
    private var othersBase = 0
    @Volatile
    private var watchOthers = false

    @Volatile
    var newRecordings = 0 // максимальный прирост чужих записей над базовым
        private set
    private var recCb: AudioManager.AudioRecordingCallback? = null

    private var rec: AudioRecord? = null
    private var reader: Thread? = null
    private var readEnd: ParcelFileDescriptor? = null
    private var writer: Thread? = null
    // Развязка чтения и записи: зависшая запись в pipe не останавливает чтение
    // с микрофона, а новый писатель после reopen продолжает с той же очереди.
    private val queue = LinkedBlockingDeque<ByteArray>()
    private val eof = ByteArray(0) // маркер конца потока (пустых кадров AudioRecord не отдаёт)

    @SuppressLint("MissingPermission")
    fun start(): ParcelFileDescriptor? {
        var created: AudioRecord? = null
        var pipe: Array<ParcelFileDescriptor>? = null
        var writerStarted = false
        var readerStarted = false
        return try {
            val size = AudioRecord.getMinBufferSize(
                PttPolicy.SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            if (size <= 0) {
                log("свой захват: формат 16 кГц не поддержан ($size)")
                null
            } else {
                val r = AudioRecord(
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    PttPolicy.SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(size, 16000) // не меньше 0,5 с звука
                )
                created = r
                rec = r
                check(r.state == AudioRecord.STATE_INITIALIZED) { "AudioRecord не поднялся" }
                r.startRecording()
                check(r.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    "запись не началась (микрофон занят?)"
                }
                val fds = ParcelFileDescriptor.createPipe()
                pipe = fds
                readEnd = fds[0]
                ownSession = r.audioSessionId
                capturing = true
                val out = ParcelFileDescriptor.AutoCloseOutputStream(fds[1])
                writer = Thread({ writeLoop(out) }, "mox-ptt-write").apply {
                    isDaemon = true
                    start()
                }
                writerStarted = true
                reader = Thread({ readLoop(r) }, "mox-ptt-read").apply {
                    isDaemon = true
                    start()
                }
                readerStarted = true
                // The same object stays in readEnd, so finish and reopen close the descriptor
                // returned here.
                fds[0]
            }
        } catch (e: Throwable) {
            // Throwable, а не Exception: ошибки уровня Error тоже должны попасть в лог
            log("свой захват не поднялся: ${e.message ?: e.javaClass.simpleName}")
            capturing = false
            // Пока поток чтения не запущен, рекордер освобождаем здесь; иначе это сделает readLoop.
            if (!readerStarted) {
                // created, not rec, is released here, because rec may already be cleared.
                try { created?.stop() } catch (_: Exception) { }
                try {
                    created?.release()
                } catch (_: Exception) {
                }
            }
            rec = null
            // Без потока записи пишущий конец pipe больше никто не закроет.
            if (!writerStarted) {
                try {
                    pipe?.let { it[1].close() }
                } catch (_: Exception) {
                }
            }
            // finish also closes readEnd and sends eof to a writer that may already be running.
            finish()
            null
        }
    }

    private fun readLoop(r: AudioRecord) {
        val buf = ByteArray(3200) // 100 мс при 16 кГц, 16 бит
        try {
            while (capturing) {
                val n = r.read(buf, 0, buf.size)
                // Zero or an error code ends capture. The finally block then releases the
                // recorder.
                if (n <= 0) break
                var p = peak
                // пиковая амплитуда по 16-битным little-endian сэмплам
                var i = 0
                while (i + 1 < n) {
                    // The high byte is sign-extended by toInt, so toShort yields the signed
                    // sample. abs of -32768 gives 32768, which Int holds.
                    val s = ((buf[i].toInt() and 0xff) or (buf[i + 1].toInt() shl 8)).toShort()
                    val a = kotlin.math.abs(s.toInt())
                    if (a > p) p = a
                    i += 2
                }
                peak = p
                bytes += n
                // buf is reused by the next read, so each frame is queued as its own copy of
                // exactly n bytes.
                queue.put(buf.copyOf(n))
                // примерно дважды в секунду проверяем, не глушит ли система запись
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && bytes % 16000 < n) {
                    try {
                        if (r.activeRecordingConfiguration?.isClientSilenced == true) {
                            silenced = true
                        }
                    } catch (_: Exception) {
                    }
                }
                // 1 920 000 = 60 s × 32000 bytes per second.
                if (bytes >= 1_920_000L) { // 60 с звука
                    log("свой захват: предел 60 с — запись остановлена")
                    break
                }
            }
        } catch (_: Exception) {
        } finally {
            capturing = false
            // The first of stopCapture and the end of this loop fixes stoppedAt. Later calls keep
            // it.
            if (stoppedAt == 0L) stoppedAt = SystemClock.elapsedRealtime()
            try {
                r.stop()
            } catch (_: Exception) {
            }
            try {
                r.release()
            } catch (_: Exception) {
            }
            // eof goes in after every read frame, so the writer drains them all first unless
            // finish has cleared the queue.
            queue.put(eof)
        }
    }

    private fun writeLoop(out: ParcelFileDescriptor.AutoCloseOutputStream) {
        try {
            val ch = out.channel
            while (true) {
                val buf = queue.take()
                if (buf === eof) {
                    // eof is put back at the head so a writer started later by reopen also sees it
                    // and ends instead of blocking in take.
                    queue.putFirst(eof)
                    break
                }
                val bb = ByteBuffer.wrap(buf)
                try {
                    while (bb.hasRemaining()) {
                        ch.write(bb)
                    }
                } catch (e: Exception) {
                    queue.putFirst(buf) // кадр не отправлен — следующий pipe его доберёт
                    throw e
                }
                // Only frames written completely are counted. A frame that failed is returned to
                // the head of the queue.
                written += buf.size
            }
        } catch (_: Exception) {
        } finally {
            try {
                out.close()
            } catch (_: Exception) {
            }
            // pipeClosed is set whichever way the loop ended, including by interrupt.
            pipeClosed = true
        }
    }

    fun watchOthers() {
        try {
            // ownSession is 0 until start succeeds, so before that every recording counts as
            // foreign.
            othersBase = am.activeRecordingConfigurations.count {
                it.clientAudioSessionId != ownSession
            }
            watchOthers = true
            recCb = object : AudioManager.AudioRecordingCallback() {
                override fun onRecordingConfigChanged(cfgs: MutableList<AudioRecordingConfiguration>?) {
                    // колбэк мог прийти уже после finish()
                    if (!watchOthers) return
                    val others = (cfgs ?: emptyList()).count { it.clientAudioSessionId != ownSession }
                    val d = others - othersBase
                    if (d > newRecordings) newRecordings = d
                }
            }
            // The callback runs on the main looper. newRecordings only grows, holding the largest
            // excess seen.
            am.registerAudioRecordingCallback(recCb!!, Handler(Looper.getMainLooper()))
        } catch (_: Exception) {
        } // диагностика best-effort
    }

    fun stopCapture() {
        if (stoppedAt == 0L) stoppedAt = SystemClock.elapsedRealtime()
        // Clearing capturing makes readLoop exit after its current read. Only readLoop releases
        // the recorder.
        if (capturing) {
            capturing = false
            try {
                rec?.stop()
            } catch (_: Exception) {
            }
        }
    }

    /** Полная остановка: снимает наблюдение, останавливает захват и закрывает pipe. */
    fun finish() {
        watchOthers = false
        recCb?.let {
            try {
                am.unregisterAudioRecordingCallback(
                    it
                )
            } catch (_: Exception) {
            }
        }; recCb = null
        stopCapture()
        queue.clear()
        // offer after clear, so eof is the only item. A second eof from readLoop is harmless.
        queue.offer(eof) // писатель закончит, не дожидаясь оставшихся кадров
        try {
            writer?.interrupt()
        } catch (_: Exception) {
        }
        try {
            readEnd?.close()
        } catch (_: Exception) {
        }
        readEnd = null
    }

    /**
     * Заменяет pipe, не останавливая захват: останавливает прежнего писателя,
     * закрывает старый читающий конец и запускает нового писателя на той же очереди.
     * null — захват уже не идёт, прежний писатель не остановился или pipe не создался.
     */
    fun reopen(): ParcelFileDescriptor? {
        if (!capturing) return null
        val w = writer
        try {
            w?.interrupt()
        } catch (_: Exception) {
        }
        try {
            w?.join(500)
        } catch (_: Exception) {
        }
        // двум писателям на одной очереди не бывать
        if (w?.isAlive == true) return null
        try {
            readEnd?.close()
        } catch (_: Exception) {
        }
        readEnd = null
        return try {
            val pfds = ParcelFileDescriptor.createPipe()
            readEnd = pfds[0]
            // pipeClosed is reset before the new writer can set it again.
            pipeClosed = false
            val out = ParcelFileDescriptor.AutoCloseOutputStream(pfds[1])
            writer = Thread({ writeLoop(out) }, "mox-ptt-write").apply {
                isDaemon = true
                start()
            }
            pfds[0]
        } catch (e: Exception) {
            log("новый канал не открылся: ${e.message}")
            null
        }
    }

    fun abort() = finish()

    fun ms() = PttPolicy.msOf(bytes)
}
