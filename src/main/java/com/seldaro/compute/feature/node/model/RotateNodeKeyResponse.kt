/*
 * Carries the rotated key; an empty apiKey is treated as failure.
 */
package com.seldaro.compute.feature.node.model

import kotlinx.serialization.Serializable

@Serializable
data class RotateNodeKeyResponse(
    val status: String = "",
    val message: String = "",
    val apiKey: String = "",
)
