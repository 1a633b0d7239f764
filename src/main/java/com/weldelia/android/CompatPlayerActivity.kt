package com.weldelia.android

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme

class CompatPlayerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // Both extras are required. If either is missing, the activity finishes before any content
        // is set.
        val sourceId = intent.getStringExtra("source") ?: return finish()
        val fileId = intent.getStringExtra("file") ?: return finish()
        // -1 means no resume position was passed.
        val resumeAt = intent.getLongExtra("position", -1L)
        setContent { MaterialTheme { CompatPlayerScreen(this, sourceId, fileId, resumeAt) } }
    }

    override fun onStop() {
        super.onStop()
        (application as M1App).captionQueue.schedule()
    }
}
