/*
 * Serializable set of the five kinds of credit ledger movement.
 */
package com.seldaro.compute.feature.credit.model

import kotlinx.serialization.Serializable

@Serializable
enum class ComputeCreditLedgerEntryType {
    GRANT,
    USE,
    TOPUP,
    REFUND,
    EXPIRE
}
