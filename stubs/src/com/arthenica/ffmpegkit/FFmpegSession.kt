// Stand-in for FFmpegKit's FFmpegSession: one run of Debian's `ffmpeg` with the given arguments.
// The callbacks are not called (the app passes none).
package com.arthenica.ffmpegkit

class FFmpegSession private constructor(arguments: Array<String>) : AbstractSession("ffmpeg", arguments) {
    companion object {
        @JvmStatic
        fun create(
            arguments: Array<String>,
            completeCallback: Any?,
            logCallback: Any?,
            statisticsCallback: Any?,
            logRedirectionStrategy: LogRedirectionStrategy,
        ) = FFmpegSession(arguments)
    }
}
