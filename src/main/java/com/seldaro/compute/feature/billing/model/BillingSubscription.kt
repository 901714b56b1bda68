/*
 * Holds one billing subscription record for kotlinx serialization, with JSON keys matching the
 * property names; every property has a default, so missing keys decode to empty strings, tier
 * "FREE", status "ACTIVE", cancelAtPeriodEnd false and isDeleted 0.
 */
package com.seldaro.compute.feature.billing.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Tier, status and the period bounds are plain strings with no parsing or checks here, so any
 * value decodes without error; isDeleted is an Int flag, not a Boolean.
 */
@Serializable
data class BillingSubscription(
    @SerialName("subscriptionId") val subscriptionId:String=""  ,
    @SerialName("businessId") val businessId:String=""  ,
    @SerialName("userId") val userId:String=""  ,
    @SerialName("planId") val planId:String=""  ,
    @SerialName("tier") val tier:String="FREE"  ,
    @SerialName("stripeCustomerId") val stripeCustomerId:String=""  ,
    @SerialName("stripeSubscriptionId") val stripeSubscriptionId:String=""  ,
    @SerialName("status") val status:String="ACTIVE"  ,
    @SerialName("currentPeriodStart") val currentPeriodStart:String=""  ,
    @SerialName("currentPeriodEnd") val currentPeriodEnd:String=""  ,
    @SerialName("cancelAtPeriodEnd") val cancelAtPeriodEnd:Boolean=false  ,
    @SerialName("isDeleted") val isDeleted:Int=0  ,
) : BaseDataClass()
