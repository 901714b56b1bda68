/*
 * Lists template categories; @Serializable encodes them by their constant names by default.
 */
package com.seldaro.compute.feature.template.model

import kotlinx.serialization.Serializable

@Serializable
enum class ComputeTemplateCategory {
    BUILD,
    INFERENCE,
    RENDER,
    TEST,
    DATA,
    UTILITY,
}
