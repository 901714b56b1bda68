/*
 * Serializable reply holding status, message, an optional node payload and a key; absent JSON
 * fields decode as empty strings or null.
 */
package com.seldaro.compute.feature.node.model

import kotlinx.serialization.Serializable

@Serializable
data class RegisterComputeNodeResponse(
    val status: String = "",
    val message: String = "",
    val payload: ComputeNode? = null,
    val apiKey: String = "",
)
