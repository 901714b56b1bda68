package com.seldaro.compute.feature.agentVersion.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Latest agent release metadata. */
@Serializable
data class AgentVersionInfo(
    @SerialName("latestVersion") val latestVersion: String = "",
    @SerialName("releaseNotesUrl") val releaseNotesUrl: String = "",
    @SerialName("downloads") val downloads: Map<String, String> = emptyMap(),
    @SerialName("publishedAt") val publishedAt: String = "",
)
