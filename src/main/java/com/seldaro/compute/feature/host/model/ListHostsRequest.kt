/*
 * Serializable filter of region, verified-only flag and limit, defaulting to empty, false and 50.
 */
package com.seldaro.compute.feature.host.model

import kotlinx.serialization.Serializable

@Serializable
data class ListHostsRequest(
    val region: String = "",
    val verifiedOnly: Boolean = false,
    val limit: Int = 50
)
