/*
 * Filters the view model's unfiltered jobs by a search query, skipping null entries, and emits the
 * result through the repository as the job list.
 */
package com.seldaro.compute.feature.job.viewModel

class PerformSearchEmit(
    private val viewModel: ComputeJobViewModel,
    private val query: String
) {
    suspend operator fun invoke() {
        // Only the exact empty string resets; a query of spaces still goes through the filter.
        if (query.isEmpty()) {
            // Reset to all jobs
            viewModel.repository.emitAllJobs(viewModel.allUnFilteredJobs.value.filterNotNull())
        } else {
            // Filter jobs based on query
            val filtered = viewModel.allUnFilteredJobs.value.filterNotNull().filter { job ->
                job.jobId.contains(query, ignoreCase = true) ||
                        job.command.contains(query, ignoreCase = true) ||
                        job.status.contains(query, ignoreCase = true) ||
                        job.type.contains(query, ignoreCase = true) ||
                        job.tags.any { it.contains(query, ignoreCase = true) }
            }
            // A job is kept if its id, command, status, type or any tag contains the query
            // ignoring case, so "RUN" keeps a status of "running".
            viewModel.repository.emitAllJobs(filtered)
        }
    }
}
