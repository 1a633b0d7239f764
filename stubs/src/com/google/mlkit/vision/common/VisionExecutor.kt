// Part of the ML Kit stand-in: the worker threads its detectors' Tasks run on.
package com.google.mlkit.vision.common

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

internal object VisionExecutor {
    val executor: ExecutorService = Executors.newCachedThreadPool(DaemonThreads())

    private class DaemonThreads : ThreadFactory {
        override fun newThread(task: Runnable) = Thread(task, "mlkit-standin").apply { isDaemon = true }
    }
}
