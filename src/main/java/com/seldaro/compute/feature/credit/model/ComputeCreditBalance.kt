/*
 * Holds one compute credit balance record as an immutable serializable value, with each serialized
 * key named the same as its property.
 */
package com.seldaro.compute.feature.credit.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization decoding accepts input missing any key
 * and fills in an empty string or zero instead.
 */
@Serializable
data class ComputeCreditBalance(
    @SerialName("businessId")
    val businessId: String = "",
    @SerialName("userId")
    val userId: String = "",
    @SerialName("balance")
    val balance: Long = 0L,
    @SerialName("freeTierBalance")
    val freeTierBalance: Long = 0L,
    @SerialName("paidBalance")
    val paidBalance: Long = 0L,
    @SerialName("lifetimeUsed")
    val lifetimeUsed: Long = 0L,
    @SerialName("freeTierResetsAt")
    val freeTierResetsAt: String = "",
    @SerialName("isDeleted")
    val isDeleted: Int = 0,
) : BaseDataClass()
