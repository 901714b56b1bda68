package com.seldaro.compute.feature.job.viewModel

import com.seldaro.compute.feature.job.model.ComputeJob

/**
 * Makes the created job current and puts it first in the all-jobs list, ahead of older jobs.
 */
internal suspend fun ComputeJobViewModel.emitSubmittedJob(createdJob: ComputeJob?) {
    repository.emitCurrentJob(createdJob)
    repository.emitAllJobs(repository.allJobs.value.toMutableList().apply { add(0, createdJob!!) })
}
