/*
 * Describes the JSON reply to an API key creation request.
 */
package com.seldaro.compute.feature.apiKey.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent fields decode to empty strings.
 */
@Serializable
data class CreateApiKeyResponse(
    @SerialName("status")
    val status: String = "",
    @SerialName("message")
    val message: String = "",
    @SerialName("apiKey")
    val apiKey: String = ""
)
