package com.weldelia.android

import android.view.Choreographer

/**
 * Setting up a test, Robolectric resets the main choreographer and then empties the main looper. A thread
 * an earlier test left running (a state write or an effect ending its IO work) can ask for a frame in
 * between: the frame stays scheduled while its vsync message is gone, so no window of the test is ever laid
 * out and ActivityScenario.launch fails in windowFocusChanged. A vsync runs such a frame; with no frame
 * scheduled it does nothing.
 */
fun vsyncAfterReset() {
    val choreographer = Choreographer.getInstance()
    val receiver = Choreographer::class.java.getDeclaredField("mDisplayEventReceiver").apply { isAccessible = true }.get(choreographer)!!
    receiver.javaClass.getMethod("scheduleVsync").invoke(receiver)
}
