// Stand-in for FFmpegKit's ReturnCode: the exit code of Debian's ffmpeg/ffprobe process (CANCEL when cancelled).
package com.arthenica.ffmpegkit

class ReturnCode(val value: Int) {
    companion object {
        const val CANCEL = 255

        @JvmStatic
        fun isSuccess(returnCode: ReturnCode?) = returnCode?.value == 0
    }
}
