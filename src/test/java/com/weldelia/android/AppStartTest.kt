/*
 * Checks the start as a launcher performs it: the application object comes from the manifest, the
 * launch intent that the package manager resolves opens MainActivity, and the library tab starts
 * selected. It then prints the Compose semantics tree and draws the activity's window into a PNG
 * under target, so the start screen can be looked at after the run.
 */
package com.weldelia.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start: Android creates M1App from the manifest and the launcher opens MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @Before fun vsync() = vsyncAfterReset()
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun launcherOpensTheLibrary() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Robolectric builds the application from the manifest, so this fails if the manifest
        // names any class other than M1App.
        assertTrue(app is M1App)
        // What a launcher starts: the manifest's MAIN/LAUNCHER activity.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<MainActivity>(launcher).use { scenario ->
            compose.onNodeWithText("媒体库").assertIsSelected()
            println(compose.onRoot().printToString())
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // A window that has not been laid out reports a width or height of 0, which
                // createBitmap rejects, so both sizes are held at 1 or more.
                val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The relative path resolves against the working directory of the test process.
                File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}
