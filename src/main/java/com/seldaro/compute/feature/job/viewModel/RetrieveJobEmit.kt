/*
 * Emits one retrieved job through the view model's repository as the current job.
 */
package com.seldaro.compute.feature.job.viewModel

import com.seldaro.compute.feature.job.model.ComputeJob

internal class RetrieveJobEmit(
    private val viewModel: ComputeJobViewModel,
    private val job: ComputeJob
) {
    suspend operator fun invoke() {
        viewModel.repository.emitCurrentJob(job)
    }
}
