// Stand-in for ML Kit's Face: one face box found by OpenCV.
package com.google.mlkit.vision.face

import android.graphics.Rect

class Face internal constructor(val boundingBox: Rect)
