// Stand-in for ML Kit's FaceDetector: finds frontal faces with OpenCV (org.openpnp) and Debian opencv-data's Haar cascade.
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.VisionExecutor
import java.io.Closeable
import java.util.concurrent.Callable
import nu.pattern.OpenCV
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfRect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.opencv.objdetect.CascadeClassifier

class FaceDetector internal constructor() : Closeable {
    fun process(image: InputImage): Task<List<Face>> = Tasks.call(VisionExecutor.executor, FaceFind(image))

    override fun close() {}

    private class FaceFind(private val image: InputImage) : Callable<List<Face>> {
        override fun call(): List<Face> {
            natives.value
            // Rec. 601 luma of each ARGB pixel.
            val luma = image.argb().let { px ->
                ByteArray(px.size) { ((px[it] shr 16 and 0xff) * 299 + (px[it] shr 8 and 0xff) * 587 + (px[it] and 0xff) * 114).div(1000).toByte() }
            }
            val gray = Mat(image.height, image.width, CvType.CV_8UC1)
            val found = MatOfRect()
            try {
                gray.put(0, 0, luma)
                Imgproc.equalizeHist(gray, gray)
                // The smallest face is fixed at 60×60 pixels whatever the options say, whereas ML
                // Kit reads setMinFaceSize as a fraction of the image width and honours the
                // performance mode.
                CascadeClassifier(CASCADE).detectMultiScale(gray, found, 1.1, 5, 0, Size(60.0, 60.0), Size())
                return found.toArray().map { Face(Rect(it.x, it.y, it.x + it.width, it.y + it.height)) }
            } finally {
                gray.release(); found.release()
            }
        }
    }

    private companion object {
        const val CASCADE = "/usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml"
        val natives = lazy { OpenCV.loadLocally() }
    }
}
