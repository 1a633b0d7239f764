package com.weldelia.android

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<M1App>()
    private val repo get() = app.repository

    @Test
    fun playsAFile() {
        runBlocking { repo.connectSMB("127.0.0.1:4450", "media", "/", "m1user", "m1pass", "", false, "NAS") }
        compose.waitUntil(30_000) { repo.items.value.size == 4 }
        var next: Intent? = null
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use { main ->
            println("ITEMS " + repo.items.value.map { it.name + " " + it.updated + " " + it.code })
            println(compose.onRoot().printToString())
            compose.onAllNodesWithText("ABC-123")[0].performClick()
            main.onActivity { next = shadowOf(it).nextStartedActivity }
        }
        println("NEXT " + next + " " + next?.extras)
        ActivityScenario.launch<PlayerActivity>(next!!).use { player ->
            repeat(15) {
                Thread.sleep(1000); compose.waitForIdle()
                var started: Intent? = null
                player.onActivity { started = shadowOf(it).peekNextStartedActivity() }
                println("T$it started=$started " + compose.onRoot(useUnmergedTree = false).printToString().replace("\n", " | ").take(800))
            }
        }
    }
}
