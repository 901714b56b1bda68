/*
 * Describes one compute volume as a serializable record whose JSON keys match the property names.
 * Every field has a default, so missing keys decode to empty strings, a zero byte size or a zero
 * isDeleted flag.
 */
package com.seldaro.compute.feature.volume.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ComputeVolume(
    @SerialName("volumeId")
    val volumeId: String = "",
    @SerialName("businessId")
    val businessId: String = "",
    @SerialName("userId")
    val userId: String = "",
    @SerialName("name")
    val name: String = "",
    @SerialName("description")
    val description: String = "",
    @SerialName("sizeBytes")
    val sizeBytes: Long = 0L,
    @SerialName("lastAccessedAt")
    val lastAccessedAt: String = "",
    @SerialName("isDeleted")
    val isDeleted: Int = 0
) : BaseDataClass()
