/*
 * Holds one compute-credit ledger movement for a business and user: its type, amount, resulting
 * balance and related job.
 */
package com.seldaro.compute.feature.credit.model

import com.seldaro.core.extension.BaseDataClass

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys, and entryType stays a plain
 * String.
 */
@Serializable
data class ComputeCreditLedgerEntry(
    val entryId: String = "",
    val businessId: String = "",
    val userId: String = "",
    val entryType: String = "USE", // GRANT, USE, TOPUP, REFUND, EXPIRE
    val amount: Long = 0,
    val balanceAfter: Long = 0,
    val relatedJobId: String = "",
    val description: String = "",
    val isDeleted: Int = 0
) : BaseDataClass()
