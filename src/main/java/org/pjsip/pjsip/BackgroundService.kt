package org.pjsip.pjsip

import android.app.Service
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * A service whose work runs in order on one worker thread. Blocks already queued still run after
 * onDestroy; delayed blocks not yet due are dropped.
 */
abstract class BackgroundService : Service() {

    private val worker = Executors.newSingleThreadScheduledExecutor() as ScheduledThreadPoolExecutor

    fun enqueue(block: () -> Unit) {
        worker.execute(block)
    }

    fun enqueueDelayed(block: () -> Unit, delayMs: Long) {
        worker.schedule(block, delayMs, TimeUnit.MILLISECONDS)
    }

    override fun onDestroy() {
        worker.executeExistingDelayedTasksAfterShutdownPolicy = false
        worker.shutdown()
        super.onDestroy()
    }
}
