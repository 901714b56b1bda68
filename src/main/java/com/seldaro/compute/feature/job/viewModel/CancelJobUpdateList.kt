package com.seldaro.compute.feature.job.viewModel

import com.seldaro.compute.feature.job.model.ComputeJob

/**
 * Updates the jobs list after successfully cancelling a job.
 * 
 * @param this The ComputeJobViewModel instance
 * @param cancelledJob The cancelled ComputeJob instance
 */
internal suspend fun ComputeJobViewModel.cancelJobUpdateList(cancelledJob: ComputeJob?) {
    val updatedList = repository.allJobs.value.toMutableList()
    // Entries whose jobId matches are replaced in place, so list order and size stay the same.
    val updatedJobs = updatedList.map { job ->
        if (job.jobId == cancelledJob?.jobId) cancelledJob!! else job
    }
    repository.emitAllJobs(updatedJobs)
    
    // Update current job if it was the one cancelled
    if (repository.currentJob.value?.jobId == cancelledJob?.jobId) {
        repository.emitCurrentJob(cancelledJob)
    }
}
