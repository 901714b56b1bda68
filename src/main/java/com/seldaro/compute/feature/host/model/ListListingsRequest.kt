/*
 * Listing query model whose Kotlin defaults, limit 50 and zero or empty otherwise, fill any field
 * a caller or decoded JSON leaves out.
 */
package com.seldaro.compute.feature.host.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ListListingsRequest(
    @SerialName("region")
    val region: String = "",
    @SerialName("minMemoryGb")
    val minMemoryGb: Int = 0,
    @SerialName("maxPricePerHour")
    val maxPricePerHour: Long = 0L,
    @SerialName("limit")
    val limit: Int = 50,
)
