// Stand-in for LibVLC's VLCVideoLayout: an empty FrameLayout (no renderer can be had here).
package org.videolan.libvlc.util

import android.content.Context
import android.widget.FrameLayout

class VLCVideoLayout(context: Context) : FrameLayout(context)
