/*
 * Holds a host's offer of a GPU machine for hourly rent, with hardware specs, a credit price, a
 * region and labels, as a serializable payload whose JSON keys match the property names.
 */
package com.seldaro.compute.feature.host.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys decode to empty strings, zeros, no labels and one
 * GPU.
 */
@Serializable
data class CreateListingRequest(
    @SerialName("hostId") val hostId: String = "",
    @SerialName("title") val title: String = "",
    @SerialName("description") val description: String = "",
    @SerialName("gpuModel") val gpuModel: String = "",
    @SerialName("gpuMemoryGb") val gpuMemoryGb: Int = 0,
    @SerialName("gpuCount") val gpuCount: Int = 1,
    @SerialName("cpuCores") val cpuCores: Int = 0,
    @SerialName("memoryGb") val memoryGb: Int = 0,
    @SerialName("diskGb") val diskGb: Int = 0,
    @SerialName("networkGbps") val networkGbps: Double = 0.0,
    @SerialName("pricePerHourCredits") val pricePerHourCredits: Long = 0,
    @SerialName("region") val region: String = "",
    @SerialName("labels") val labels: List<String> = emptyList(),
)
