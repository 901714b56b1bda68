/*
 * Serializable set of six job origin values, encoded by constant name.
 */
package com.seldaro.compute.feature.job.model

import kotlinx.serialization.Serializable

@Serializable
enum class ComputeJobSource {
    API,
    UI,
    WEBHOOK,
    SCHEDULE,
    CLI,
    SDK
}
