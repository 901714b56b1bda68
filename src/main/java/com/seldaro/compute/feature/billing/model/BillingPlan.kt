/*
 * Holds a billing plan's tier, price, included credits and job limits as serializable data.
 */
package com.seldaro.compute.feature.billing.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * All fields have defaults, so decoding succeeds when any are absent; price is stored in whole US
 * cents.
 */
@Serializable
data class BillingPlan(
    val planId: String = "",
    val tier: String = "FREE",
    val displayName: String = "",
    val monthlyPriceUsdCents: Long = 0L,
    val includedCredits: Long = 0L,
    val maxConcurrentJobs: Int = 2,
    val maxJobsPerHour: Int = 100,
    val priorityQueueing: Boolean = false,
    val stripePriceId: String = "",
    val isDeleted: Int = 0,
) : BaseDataClass()
