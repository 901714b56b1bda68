/*
 * Holds one API key record as a serializable value, with fields for ownership, usage limits,
 * allowed job types, timestamps and lifecycle flags.
 */
package com.seldaro.compute.feature.apiKey.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing a key still decodes, for example an absent
 * maxJobsPerHour becomes 100 and an absent scope becomes user; isDeleted is an Int, unlike the
 * Boolean isRevoked, so it decodes from a number.
 */
@Serializable
data class ComputeApiKey(
    @SerialName("keyId")
    val keyId: String = "",
    @SerialName("businessId")
    val businessId: String = "",
    @SerialName("userId")
    val userId: String = "",
    @SerialName("scope")
    val scope: String = "user",
    @SerialName("nameLabel")
    val nameLabel: String = "",
    @SerialName("prefix")
    val prefix: String = "",
    @SerialName("maxJobsPerHour")
    val maxJobsPerHour: Int = 100,
    @SerialName("maxConcurrentJobs")
    val maxConcurrentJobs: Int = 10,
    @SerialName("allowedJobTypes")
    val allowedJobTypes: List<String> = emptyList(),
    @SerialName("lastUsedAt")
    val lastUsedAt: String = "",
    @SerialName("expiresAt")
    val expiresAt: String = "",
    @SerialName("isRevoked")
    val isRevoked: Boolean = false,
    @SerialName("isDeleted")
    val isDeleted: Int = 0
) : BaseDataClass()
