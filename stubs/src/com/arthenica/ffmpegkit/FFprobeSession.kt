// Stand-in for FFmpegKit's FFprobeSession: one run of Debian's `ffprobe` with the given arguments.
// The callbacks are not called (the app passes none).
package com.arthenica.ffmpegkit

class FFprobeSession private constructor(arguments: Array<String>) : AbstractSession("ffprobe", arguments) {
    companion object {
        @JvmStatic
        fun create(
            arguments: Array<String>,
            completeCallback: Any?,
            logCallback: Any?,
            logRedirectionStrategy: LogRedirectionStrategy,
        ) = FFprobeSession(arguments)
    }
}
