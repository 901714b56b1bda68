/*
 * Holds one marketplace host's profile, payout details, trust data and running totals as an
 * immutable kotlinx-serializable record, with every property mapped to the JSON key of the same
 * name. Every property has a default, so keys missing from the JSON decode to an empty string,
 * zero or false.
 */
package com.seldaro.compute.feature.host.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Unlike verified, isDeleted is an Int, so its JSON value must be a number such as 0, not true or
 * false.
 */
@Serializable
data class MarketplaceHost(
    @SerialName("hostId")
    val hostId: String = "",
    @SerialName("userId")
    val userId: String = "",
    @SerialName("displayName")
    val displayName: String = "",
    @SerialName("country")
    val country: String = "",
    @SerialName("region")
    val region: String = "",
    @SerialName("contactEmail")
    val contactEmail: String = "",
    @SerialName("payoutMethod")
    val payoutMethod: String = "",
    @SerialName("payoutAddress")
    val payoutAddress: String = "",
    @SerialName("verified")
    val verified: Boolean = false,
    @SerialName("trustScore")
    val trustScore: Double = 0.0,
    @SerialName("totalListings")
    val totalListings: Int = 0,
    @SerialName("totalJobsRun")
    val totalJobsRun: Long = 0,
    @SerialName("totalEarnings")
    val totalEarnings: Long = 0,
    @SerialName("isDeleted")
    val isDeleted: Int = 0
) : BaseDataClass()
