/*
 * Swaps in the retried job for the list entry with the same id, keeping other jobs and their
 * order.
 */
package com.seldaro.compute.feature.job.viewModel

import com.seldaro.compute.feature.job.model.ComputeJob

internal suspend fun ComputeJobViewModel.emitRetriedJobs(retriedJob: ComputeJob?) {
    repository.emitAllJobs(
        repository.allJobs.value.toMutableList().map { job ->
            if (job.jobId == retriedJob?.jobId) retriedJob!! else job
        }
    )
}
