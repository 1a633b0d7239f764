// Stand-in for LibVLC's LibVLC instance: its player is Android native code, so the stand-in MediaPlayer does the work.
package org.videolan.libvlc

import android.content.Context

class LibVLC(context: Context, options: List<String>) {
    fun release() {}
}
