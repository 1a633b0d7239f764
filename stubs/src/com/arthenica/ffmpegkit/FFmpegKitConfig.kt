// Stand-in for FFmpegKit's FFmpegKitConfig: executes sessions by running Debian's ffmpeg/ffprobe (see AbstractSession).
package com.arthenica.ffmpegkit

object FFmpegKitConfig {
    /** The stand-in never prints the tools' logs, so there is nothing to redirect. */
    @JvmStatic
    fun setLogRedirectionStrategy(strategy: LogRedirectionStrategy) {}

    @JvmStatic
    fun ffmpegExecute(session: FFmpegSession) = session.execute()

    @JvmStatic
    fun ffprobeExecute(session: FFprobeSession) = session.execute()
}
