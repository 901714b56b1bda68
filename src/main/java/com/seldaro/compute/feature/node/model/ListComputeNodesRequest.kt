package com.seldaro.compute.feature.node.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request parameters for listing compute nodes.
 *
 * @property businessId Owning business (empty by default)
 * @property status Filter by node status (empty for all)
 * @property fleet Filter by fleet name (empty for all)
 * @property label Filter by node label (empty for all)
 * @property page Page number (default 1)
 * @property limit Items per page (default 50)
 */
@Serializable
data class ListComputeNodesRequest(
    @SerialName("businessId")
    val businessId: String = "",
    @SerialName("status")
    val status: String = "",
    @SerialName("fleet")
    val fleet: String = "",
    @SerialName("label")
    val label: String = "",
    @SerialName("page")
    val page: Int = 1,
    @SerialName("limit")
    val limit: Int = 50
)
