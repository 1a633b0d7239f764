// Stand-in for ML Kit's DownloadConditions: the stand-in download needs no network, so it holds no conditions.
package com.google.mlkit.common.model

class DownloadConditions private constructor() {
    class Builder {
        fun build() = DownloadConditions()
    }
}
