/*
 * Checks the account tab's cache controls against the app's playbackCache. A 2 MiB file is read
 * through the cache's data source so the tab reports its size, and the clear button empties the
 * cache. Both switches start on and are turned off. After that, factory returns the upstream
 * factory unchanged and prewarmEnabled is false, and a second launch still shows both switches
 * off.
 */
package com.weldelia.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.FileDataSource
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackCacheTest {
    @Before fun vsync() = vsyncAfterReset()
    @get:Rule val compose = createEmptyComposeRule()

    private fun account() = ActivityScenario.launch<MainActivity>(
        Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("tab", 2)
    ).also { compose.onNode(hasScrollAction()).performScrollToNode(hasText("清除缓存")) }

    @Test
    fun cacheSettingsAndClear() {
        val app = ApplicationProvider.getApplicationContext<M1App>()
        val cache = app.playbackCache
        // 2 MiB played through the cache, as the player reads a file.
        val data = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(2 * 1_048_576) { it.toByte() }) }
        val file = SourceFile("nas", "clip.mp4", "clip.mp4", data.length(), 1.0, "/")
        val upstream = FileDataSource.Factory()
        cache.factory(upstream, file).createDataSource().apply {
            open(DataSpec(Uri.fromFile(data)))
            val buffer = ByteArray(65_536)
            // Reading until RESULT_END_OF_INPUT pulls the whole file through the caching source,
            // so all of it is stored before the size is shown.
            while (read(buffer, 0, buffer.size) != C.RESULT_END_OF_INPUT) Unit
            close()
        }
        account().use {
            compose.onNodeWithText("缓存占用：2.0 MB").assertExists()
            compose.onNodeWithText("清除缓存").performClick()
            compose.onNodeWithText("缓存占用：0.0 MB").assertExists()
            assertEquals(0L, cache.sizeBytes)
            // Both switches must start on; each click must turn its switch off.
            compose.onNodeWithText("缓存视频").assertIsOn().performClick().assertIsOff()
            compose.onNodeWithText("预热可见视频").assertIsOn().performClick().assertIsOff()
        }
        // Off: the player reads straight from the source, and the library prewarms nothing.
        assertSame(upstream, cache.factory(upstream, file))
        assertFalse(cache.prewarmEnabled)
        account().use {
            compose.onNodeWithText("缓存视频").assertIsOff()
            compose.onNodeWithText("预热可见视频").assertIsOff()
        }
    }
}
