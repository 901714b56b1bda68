/*
 * Names the business and user whose credit ledger is listed.
 */
package com.seldaro.compute.feature.credit.model

import kotlinx.serialization.Serializable

@Serializable
data class ListCreditLedgerRequest(
    val businessId: String = "",
    val userId: String = "",
)
