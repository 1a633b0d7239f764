// Stand-in for FFmpegKit's LogRedirectionStrategy: the stand-in never prints the tools' logs either way.
package com.arthenica.ffmpegkit

enum class LogRedirectionStrategy {
    NEVER_PRINT_LOGS,
}
