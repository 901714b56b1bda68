/*
 * Streams a job's log lines into the repository and reconnects after any failure other than
 * cancellation. Each line goes through ComputeJobLogCollector, which resets the shared backoff to
 * the minimum. After a failure, the loop waits the current backoff, clears the live logs and
 * doubles the delay up to the maximum.
 */
package com.seldaro.compute.feature.job.viewModel

import com.seldaro.compute.feature.job.network.ComputeJobNetwork
import com.seldaro.core.log.SeldaroLogger
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun ComputeJobViewModel.streamJobLogs(jobId: String) {
    val backoffMs = Ref.LongRef().also { it.element = ComputeJobViewModel.STREAM_RECONNECT_MIN_BACKOFF_MS }
    // Reconnect on failure with exponential backoff, capped at 30 seconds.
    while (coroutineContext.isActive) {
        try {
            ComputeJobNetwork.shared().streamJobLogs(jobId).collect(
                ComputeJobLogCollector(backoffMs, this)
            )
            // A stream that completes normally ends the function, with no reconnect.
            return
        } catch (e: Throwable) {
            // Rethrown so that cancelling the coroutine stops the loop rather than counting as a
            // disconnect.
            if (e is CancellationException) throw e
            SeldaroLogger.e(
                "ComputeJobViewModel",
                "streamLogs disconnected for $jobId: ${e.message}",
                e,
            )
            repository.emitError("Log stream disconnected — reconnecting…")
            delay(backoffMs.element)
            // The new stream replays the log from its first line, so the lines shown are dropped.
            repository.emitLiveLogs(emptyList())
            backoffMs.element = minOf(backoffMs.element * 2, ComputeJobViewModel.STREAM_RECONNECT_MAX_BACKOFF_MS)
        }
    }
}
