/*
 * Holds the credit feature's state as four StateFlows: the balance, the ledger entries, a loading
 * flag and an error message. Outside the module the flows are read-only, and the internal emit
 * functions and clear are the only writers here.
 */
package com.seldaro.compute.feature.credit.repository

import com.seldaro.compute.feature.credit.model.ComputeCreditBalance
import com.seldaro.compute.feature.credit.model.ComputeCreditLedgerEntry

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ComputeCreditRepository {
    /**
     * Starts null and returns to null on clear.
     */
    private val _balanceState = MutableStateFlow<ComputeCreditBalance?>(null)
    val balance: StateFlow<ComputeCreditBalance?> = _balanceState
    /**
     * MutableStateFlow.emit never suspends, and emitting a value equal to the current one leaves
     * collectors unnotified.
     */
    internal suspend fun emitBalance(value: ComputeCreditBalance?) { _balanceState.emit(value) }

    private val _ledgerState = MutableStateFlow<List<ComputeCreditLedgerEntry>>(emptyList())
    val ledger: StateFlow<List<ComputeCreditLedgerEntry>> = _ledgerState
    internal suspend fun emitLedger(value: List<ComputeCreditLedgerEntry>) { _ledgerState.emit(value) }

    private val _isLoadingState = MutableStateFlow<Boolean>(false)
    val isLoading: StateFlow<Boolean> = _isLoadingState
    internal suspend fun emitIsLoading(value: Boolean) { _isLoadingState.emit(value) }

    private val _errorState = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _errorState
    internal suspend fun emitError(value: String?) { _errorState.emit(value) }

    /**
     * Assigns value directly, so it works outside a coroutine, and resets every flow to its
     * initial state.
     */
    fun clear() {
        _balanceState.value = null
        _ledgerState.value = emptyList()
        _isLoadingState.value = false
        _errorState.value = null
    }
}
