/*
 * Serializable request body carrying one API key's identifier under the JSON field keyId.
 */
package com.seldaro.compute.feature.apiKey.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RevokeApiKeyRequest(
    @SerialName("keyId")
    val keyId: String = ""
)
