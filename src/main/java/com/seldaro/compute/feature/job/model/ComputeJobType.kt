/*
 * Four compute job kinds, each serialized by kotlinx.serialization under its constant name.
 */
package com.seldaro.compute.feature.job.model

import kotlinx.serialization.Serializable

@Serializable
enum class ComputeJobType {
    COMMAND,
    DOCKER,
    GITHUB_ACTION,
    AI_TOOL
}
