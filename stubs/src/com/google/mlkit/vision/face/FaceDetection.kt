// Stand-in for ML Kit's FaceDetection: hands out detectors that find faces with OpenCV.
package com.google.mlkit.vision.face

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions) = FaceDetector()
}
