/*
 * Serializable set of eight job states, encoded by constant name.
 */
package com.seldaro.compute.feature.job.model

import kotlinx.serialization.Serializable

@Serializable
enum class ComputeJobStatus {
    QUEUED,
    ASSIGNED,
    RUNNING,
    SUCCESS,
    FAILED,
    CANCELLED,
    TIMEOUT,
    BLOCKED
}
