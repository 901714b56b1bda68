package com.seldaro.compute.feature.job.viewModel

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Shares the loop's backoff holder, so a reset here sets the next reconnect delay.
 */
internal class ComputeJobLogCollector(
    private val backoffMs: Ref.LongRef,
    private val viewModel: ComputeJobViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // A received line means the stream is healthy again: reset backoff and clear the error.
        backoffMs.element = ComputeJobViewModel.STREAM_RECONNECT_MIN_BACKOFF_MS
        // Clears the reconnecting error before appending the line.
        viewModel.repository.emitError(null)
        viewModel.repository.appendLogs(listOf(value))
    }
}
