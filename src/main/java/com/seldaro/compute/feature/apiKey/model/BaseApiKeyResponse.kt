/*
 * Serializable status-and-message reply; both fields have defaults, so JSON missing either key
 * still decodes.
 */
package com.seldaro.compute.feature.apiKey.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BaseApiKeyResponse(
    @SerialName("status")
    val status: String = "",
    @SerialName("message")
    val message: String = ""
)
