/*
 * Holds one GPU compute listing from a host as a serializable record. Every property has a
 * default, so kotlinx JSON missing a key still decodes. Each SerialName key matches its property
 * name exactly.
 */
package com.seldaro.compute.feature.host.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults are not uniform: gpuCount starts at 1, the other sizes at 0, and availability at
 * "AVAILABLE". isDeleted is an Int, not a Boolean, so it encodes as a number.
 */
@Serializable
data class MarketplaceListing(
    @SerialName("listingId")
    val listingId: String = "",
    @SerialName("hostId")
    val hostId: String = "",
    @SerialName("title")
    val title: String = "",
    @SerialName("description")
    val description: String = "",
    @SerialName("gpuModel")
    val gpuModel: String = "",
    @SerialName("gpuMemoryGb")
    val gpuMemoryGb: Int = 0,
    @SerialName("gpuCount")
    val gpuCount: Int = 1,
    @SerialName("cpuCores")
    val cpuCores: Int = 0,
    @SerialName("memoryGb")
    val memoryGb: Int = 0,
    @SerialName("diskGb")
    val diskGb: Int = 0,
    @SerialName("networkGbps")
    val networkGbps: Double = 0.0,
    @SerialName("pricePerHourCredits")
    val pricePerHourCredits: Long = 0L,
    @SerialName("availability")
    val availability: String = "AVAILABLE",
    @SerialName("region")
    val region: String = "",
    @SerialName("labels")
    val labels: List<String> = emptyList(),
    @SerialName("isDeleted")
    val isDeleted: Int = 0,
) : BaseDataClass()
