/*
 * Describes the JSON body of an API key creation request.
 */
package com.seldaro.compute.feature.apiKey.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing JSON fields decode to their defaults, such as 100 jobs per hour and 10 concurrent jobs.
 */
@Serializable
data class CreateApiKeyRequest(
    @SerialName("name")
    val name: String = "",
    @SerialName("maxJobsPerHour")
    val maxJobsPerHour: Int = 100,
    @SerialName("maxConcurrentJobs")
    val maxConcurrentJobs: Int = 10,
    @SerialName("allowedJobTypes")
    val allowedJobTypes: List<String> = emptyList()
)
