/*
 * Keeps the compute job API paths as compile-time constants; jobLogsStream holds a {jobId}
 * placeholder that callers must fill in.
 */
package com.seldaro.compute.feature.job.event

object ComputeJobEvent {
    const val api = "/api/compute"
    const val submitJob = "/jobs/submit"
    const val bulkSubmitJob = "/jobs/bulk"
    const val retrieveJob = "/jobs/retrieve"
    const val cancelJob = "/jobs/cancel"
    const val retryJob = "/jobs/retry"
    const val listJobs = "/jobs/list"
    const val jobLogs = "/jobs/logs"
    const val jobLogsStream = "/jobs/{jobId}/logs/stream"
    const val jobOutput = "/jobs/output"
    const val stats = "/jobs/stats"
}
