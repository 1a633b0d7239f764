// Stand-in for FFmpegKit's sessions: runs Debian's `ffmpeg`/`ffprobe` with the session's arguments in a
// process, keeps its exit code and standard output (output), draining its errors; cancel kills the process.
package com.arthenica.ffmpegkit

import java.io.IOException

abstract class AbstractSession internal constructor(private val program: String, private val arguments: Array<String>) {
    private var process: Process? = null
    private var cancelled = false

    @Volatile
    var returnCode: ReturnCode? = null
        private set

    @Volatile
    var output: String? = null
        private set

    fun cancel() {
        synchronized(this) {
            cancelled = true
            process?.destroyForcibly()
        }
    }

    internal fun execute() {
        val started = try {
            synchronized(this) {
                if (cancelled) null else ProcessBuilder(listOf(program) + arguments).start().also { process = it }
            }
        } catch (_: IOException) {
            returnCode = ReturnCode(1)
            return
        }
        if (started == null) {
            returnCode = ReturnCode(ReturnCode.CANCEL)
            return
        }
        started.outputStream.close()
        val reader = Thread({ started.errorStream.readBytes() }, "$program-stderr").apply { isDaemon = true; start() }
        val out = started.inputStream.bufferedReader().readText()
        reader.join()
        val code = started.waitFor()
        output = out
        returnCode = ReturnCode(if (cancelled) ReturnCode.CANCEL else code)
    }
}
