package com.seldaro.compute.feature.job.viewModel

import com.seldaro.compute.feature.job.model.ComputeJob

/**
 * Updates the job list with newly created jobs from bulk submission.
 * 
 * @param this The ComputeJobViewModel instance
 * @param createdJobs List of newly created ComputeJob instances
 */
internal suspend fun ComputeJobViewModel.bulkSubmitJobsUpdateList(createdJobs: List<ComputeJob>) {
    // The list is copied first so a new list is emitted. Created jobs go ahead of existing ones in
    // their given order, so [c1,c2] added to [a,b] gives [c1,c2,a,b].
    val updatedList = repository.allJobs.value.toMutableList()
    updatedList.addAll(0, createdJobs) // Add to beginning
    repository.emitAllJobs(updatedList)
}
