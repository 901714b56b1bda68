/*
 * Sends a successful job-list result to the view model's repository as three emissions: the jobs,
 * a second list of the same jobs as the unfiltered base, and the page metadata.
 */
package com.seldaro.compute.feature.job.viewModel

import com.seldaro.compute.feature.job.model.ComputeJob
import com.seldaro.compute.feature.job.model.ListComputeJobsResponse
import com.seldaro.compute.feature.job.repository.PaginationState

internal class ListJobsEmitResults(
    private val viewModel: ComputeJobViewModel,
    private val jobs: List<ComputeJob>,
    private val response: ListComputeJobsResponse
) {
    suspend operator fun invoke() {
        viewModel.repository.emitAllJobs(jobs)
        // ArrayList(jobs) makes a new list object, so this emission does not share the list
        // instance passed to emitAllJobs.
        viewModel.repository.emitAllUnFilteredJobs(ArrayList(jobs))

        viewModel.repository.emitPagination(
            PaginationState(
                page = response.page,
                limit = response.limit,
                total = response.total,
                hasMore = response.hasMore
            )
        )
    }
}
