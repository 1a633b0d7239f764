// Stand-in for LibVLC's Media: the URL the stand-in MediaPlayer reads; decoder settings and options are ignored.
package org.videolan.libvlc

import android.net.Uri

class Media(libVLC: LibVLC, internal val uri: Uri) {
    fun setHWDecoderEnabled(enabled: Boolean, force: Boolean) {}

    fun addOption(option: String) {}

    fun release() {}
}
