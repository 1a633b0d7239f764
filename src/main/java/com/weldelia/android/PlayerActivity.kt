package com.weldelia.android

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme

/** Full-screen landscape player screen that keeps the display on while open. */
class PlayerActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        // SENSOR_LANDSCAPE lets either landscape side be used.
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        val app = application as M1App
        // Without a source extra the activity finishes and returns before setContent, so no player
        // is ever shown.
        val source = intent.getStringExtra("source") ?: run { finish(); return }
        val file = intent.getStringExtra("file") ?: run { finish(); return }

        setContent { MaterialTheme { PlayerScreen(app.repository, source, file, this) { finish() } } }
    }

    override fun onStart() {
        super.onStart(); active = true
    }

    override fun onStop() {
        // Schedule any queued caption work once the player leaves the foreground.
        active = false
        (application as M1App).captionQueue.schedule()
        super.onStop()
    }

    companion object {
        /**
         * Shared by every instance and set by lifecycle callbacks on the main thread; volatile
         * makes the latest value visible to other threads.
         */
        @Volatile var active: Boolean = false
    }
}
