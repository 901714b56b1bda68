/*
 * Holds billing state as five read-only StateFlows: plans, current subscription, checkout URL,
 * loading flag and error message. Each is backed by a private MutableStateFlow. Code in the same
 * module updates it through an internal suspend emit function, and other callers can only collect
 * it. clear() returns all five to their starting values.
 */
package com.seldaro.compute.feature.billing.repository

import com.seldaro.compute.feature.billing.model.BillingPlan
import com.seldaro.compute.feature.billing.model.BillingSubscription
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class BillingRepository {

    private val _plansState = MutableStateFlow<List<BillingPlan>>(emptyList())
    val plans: StateFlow<List<BillingPlan>> = _plansState

    internal suspend fun emitPlans(value: List<BillingPlan>) {
        // Emitting into a MutableStateFlow never suspends, and a value equal to the current list
        // does not notify collectors again.
        _plansState.emit(value)
    }

    private val _currentSubscriptionState = MutableStateFlow<BillingSubscription?>(null)
    val currentSubscription: StateFlow<BillingSubscription?> = _currentSubscriptionState

    internal suspend fun emitCurrentSubscription(value: BillingSubscription?) {
        _currentSubscriptionState.emit(value)
    }

    private val _checkoutUrlState = MutableStateFlow<String?>(null)
    val checkoutUrl: StateFlow<String?> = _checkoutUrlState

    internal suspend fun emitCheckoutUrl(value: String?) {
        _checkoutUrlState.emit(value)
    }

    private val _isLoadingState = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoadingState

    internal suspend fun emitIsLoading(value: Boolean) {
        _isLoadingState.emit(value)
    }

    private val _errorState = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _errorState

    internal suspend fun emitError(value: String?) {
        _errorState.emit(value)
    }

    /**
     * Assigns value directly, so it can run outside a coroutine, and each flow goes back to its
     * starting value.
     */
    fun clear() {
        _plansState.value = emptyList()
        _currentSubscriptionState.value = null
        _checkoutUrlState.value = null
        _isLoadingState.value = false
        _errorState.value = null
    }
}
