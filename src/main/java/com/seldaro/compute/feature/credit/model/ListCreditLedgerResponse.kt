package com.seldaro.compute.feature.credit.model

import kotlinx.serialization.Serializable

/**
 * Defaults let partial replies decode; payload stays empty when no entries are sent.
 */
@Serializable
data class ListCreditLedgerResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<ComputeCreditLedgerEntry> = emptyList(),
)
