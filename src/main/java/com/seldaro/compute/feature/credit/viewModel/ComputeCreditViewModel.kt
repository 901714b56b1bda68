/*
 * Fetches the credit balance and ledger through ComputeCreditNetwork and stores the results in
 * ComputeCreditRepository's flows. Before each request, a launched coroutine sets loading and
 * clears the error. The reply clears loading, calls callBack, then launches the write of the
 * payload or of an error message, so callBack runs before the flows change.
 */
package com.seldaro.compute.feature.credit.viewModel

import com.seldaro.compute.feature.credit.model.ComputeCreditBalance
import com.seldaro.compute.feature.credit.model.ComputeCreditLedgerEntry
import com.seldaro.compute.feature.credit.model.ListCreditLedgerRequest
import com.seldaro.compute.feature.credit.model.RetrieveCreditBalanceRequest
import com.seldaro.compute.feature.credit.network.ComputeCreditNetwork
import com.seldaro.compute.feature.credit.repository.ComputeCreditRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * All state lives in the shared repository. These properties only expose its flows.
 */
class ComputeCreditViewModel : AppViewModel() {
    companion object {
        private val TAG = "ComputeCreditViewModel"
    }

    val repository: ComputeCreditRepository = SeldaroKoin.get()

    val balance: StateFlow<ComputeCreditBalance?>
        get() = repository.balance
    val ledger: StateFlow<List<ComputeCreditLedgerEntry>>
        get() = repository.ledger
    val creditIsLoading: StateFlow<Boolean>
        get() = repository.isLoading
    val error: StateFlow<String?>
        get() = repository.error

    fun retrieveBalance(request: RetrieveCreditBalanceRequest, callBack: (success: Boolean)-> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            // The error is cleared up front so a message from a previous failed call does not
            // linger during this one.
            repository.emitError(null)
            ComputeCreditNetwork.shared().retrieveBalance(
                request
            ) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }
                // Success requires a non-null payload; the balance then replaces the stored one.
                response?.payload?.let { payload ->
                    callBack(true)
                    scope.launch { repository.emitBalance(payload) }
                } ?: run {
                    SeldaroLogger.e(TAG, "retrieveBalance: null response")
                    scope.launch {
                        // The fixed text is used only when response is null; a reply without
                        // payload keeps its own message.
                        repository.emitError(response?.message ?: "Failed to retrieve balance")
                    }
                    callBack(false)
                }
            }
        }
    }

    fun listLedger(request: ListCreditLedgerRequest, callBack: (success: Boolean)-> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeCreditNetwork.shared().listLedger(
                request
            ) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }
                // ListCreditLedgerResponse.payload is non-nullable and defaults to an empty list,
                // so any non-null reply succeeds, and an empty list replaces the stored ledger.
                response?.payload?.let { payload ->
                    callBack(true)
                    scope.launch { repository.emitLedger(payload) }
                } ?: run {
                    SeldaroLogger.e(TAG, "listLedger: null response")
                    scope.launch {
                        repository.emitError(response?.message ?: "Failed to list ledger")
                    }
                    callBack(false)
                }
            }
        }
    }
}
