/*
 * Shows the Compose main screen on the app-wide repository, opening the tab named in the launching
 * intent and starting PlayerActivity with a chosen file's source and file ids. The repository is
 * refreshed whenever the activity starts and paused whenever it stops.
 */
package com.weldelia.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.core.view.WindowCompat

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 浅色状态栏（深色图标）
        WindowCompat.getInsetsController(window, window.decorView)
            .isAppearanceLightStatusBars = true
        // The cast throws if the application is not an M1App.
        val repo = (application as M1App).repository
        setContent {
            MaterialTheme {
                // A missing "tab" extra falls back to tab 0.
                val tab = intent.getIntExtra("tab", 0)
                MainScreen(repo, tab) { file ->
                    startActivity(
                        Intent(this, PlayerActivity::class.java)
                            .putExtra("source", file.sourceId).putExtra("file", file.fileId)
                    )
                }
            }
        }
    }

    // 回到前台时刷新全部，进后台时暂停全部
    override fun onStart() {
        super.onStart()
        (application as M1App).repository.refreshAll()
    }

    /**
     * Pausing runs before super.onStop.
     */
    override fun onStop() {
        (application as M1App).repository.pauseAll()
        super.onStop()
    }
}
