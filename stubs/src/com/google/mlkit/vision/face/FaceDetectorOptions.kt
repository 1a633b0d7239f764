// Stand-in for ML Kit's FaceDetectorOptions: the stand-in detector uses OpenCV's fixed settings, whatever is set.
package com.google.mlkit.vision.face

class FaceDetectorOptions private constructor() {
    class Builder {
        fun setPerformanceMode(mode: Int): Builder = this

        fun setMinFaceSize(size: Float): Builder = this

        fun build() = FaceDetectorOptions()
    }

    companion object {
        const val PERFORMANCE_MODE_ACCURATE = 2
    }
}
