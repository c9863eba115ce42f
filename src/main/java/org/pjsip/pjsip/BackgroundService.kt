/*
 * Gives subclasses one serial worker thread. enqueue and enqueueDelayed both schedule on a
 * single-thread executor, so blocks run one at a time, in order of due time.
 */
package org.pjsip.pjsip

import android.app.Service
import android.util.Log
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * A service whose work runs in order on one worker thread. Blocks already queued still run after
 * onDestroy; delayed blocks not yet due are dropped.
 */
abstract class BackgroundService : Service() {

    private val worker = ScheduledThreadPoolExecutor(1)

    fun enqueue(block: () -> Unit) {
        enqueueDelayed(block, 0)
    }

    /** A block that throws is logged, and the next block runs. */
    fun enqueueDelayed(block: () -> Unit, delayMs: Long) {
        worker.schedule({
            try {
                block()
            } catch (e: Exception) {
                Log.e(javaClass.simpleName, "Background block failed", e)
            }
        }, delayMs, TimeUnit.MILLISECONDS)
    }

    override fun onDestroy() {
        // Must be set before shutdown for it to apply to the delayed blocks still waiting.
        worker.executeExistingDelayedTasksAfterShutdownPolicy = false
        worker.shutdown()
        super.onDestroy()
    }
}
