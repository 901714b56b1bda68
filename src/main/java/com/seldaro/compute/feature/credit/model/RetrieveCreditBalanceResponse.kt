/*
 * Serializable reply holding status and message strings and a nullable ComputeCreditBalance
 * payload.
 */
package com.seldaro.compute.feature.credit.model

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveCreditBalanceResponse(
    val status: String = "",
    val message: String = "",
    val payload: ComputeCreditBalance? = null,
)
