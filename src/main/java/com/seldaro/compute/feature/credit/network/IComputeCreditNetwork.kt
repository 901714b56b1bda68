package com.seldaro.compute.feature.credit.network

import com.seldaro.compute.feature.credit.model.ListCreditLedgerRequest
import com.seldaro.compute.feature.credit.model.ListCreditLedgerResponse
import com.seldaro.compute.feature.credit.model.RetrieveCreditBalanceRequest
import com.seldaro.compute.feature.credit.model.RetrieveCreditBalanceResponse

/**
 * Each call suspends and hands its response, or null on any failure, to onResult instead of
 * returning it.
 */
interface IComputeCreditNetwork {
    suspend fun retrieveBalance(
        request: RetrieveCreditBalanceRequest,
        onResult: (RetrieveCreditBalanceResponse?) -> Unit
    )

    suspend fun listLedger(
        request: ListCreditLedgerRequest,
        onResult: (ListCreditLedgerResponse?) -> Unit
    )
}
