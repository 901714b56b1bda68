/*
 * Runs four billing requests (list plans, retrieve, create checkout, cancel) and republishes their
 * results through the repository's flows, so the view model holds no billing data of its own. Each
 * method follows the same order: it starts loading, sets the repository loading flag and clears
 * the old error, calls a BillingNetwork method, and in that callback stops loading and then
 * publishes either the result or an error message. The caller learns the outcome only through the
 * Boolean callback, while observers read the StateFlow getters.
 */
package com.seldaro.compute.feature.billing.viewModel

import com.seldaro.compute.feature.billing.model.BillingPlan
import com.seldaro.compute.feature.billing.model.BillingSubscription
import com.seldaro.compute.feature.billing.model.CancelSubscriptionRequest
import com.seldaro.compute.feature.billing.model.CreateCheckoutSessionRequest
import com.seldaro.compute.feature.billing.model.ListPlansRequest
import com.seldaro.compute.feature.billing.model.RetrieveSubscriptionRequest
import com.seldaro.compute.feature.billing.network.BillingNetwork
import com.seldaro.compute.feature.billing.repository.BillingRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class BillingViewModel : AppViewModel() {
    /**
     * Resolved from SeldaroKoin at construction; every getter and emit below goes through this one
     * instance.
     */
    val repository: BillingRepository = SeldaroKoin.get()

    /**
     * Custom getters with no backing field, so collectors read the repository's flows directly.
     */
    val allPlans: StateFlow<List<BillingPlan>> get() = repository.plans
    val currentSubscription: StateFlow<BillingSubscription?> get() = repository.currentSubscription
    val checkoutUrl: StateFlow<String?> get() = repository.checkoutUrl
    val billingIsLoading: StateFlow<Boolean?> get() = repository.isLoading
    val error: StateFlow<String?> get() = repository.error

    companion object {
        private const val TAG = "BillingViewModel"
    }

    fun listPlans(callBack: (Boolean) -> Unit) {
        startLoading()
        scope.launch {
            // Runs inside the launched coroutine before the network call, so observers see the
            // stale error cleared before any new result arrives.
            repository.emitIsLoading(true)
            repository.emitError(null)

            BillingNetwork.shared().listPlans(ListPlansRequest()) { response ->
                stopLoading()
                // The network callback is a plain lambda, not a coroutine, so each repository emit
                // is relaunched on scope.
                scope.launch { repository.emitIsLoading(false) }
                // Success here needs only a non-null payload, and status is not checked. The
                // callback fires before the launched emit may have run, so allPlans can still hold
                // the previous list inside callBack.
                response?.payload?.let {
                    callBack(true)
                    scope.launch { repository.emitPlans(it) }
                } ?: run {
                    SeldaroLogger.e(TAG, "listPlans: null response")
                    scope.launch {
                        // A non-null response with a null payload surfaces its own message; the
                        // default text is used only when that is null too.
                        repository.emitError(response?.message ?: "Failed to list plans")
                    }
                    callBack(false)
                }
            }
        }
    }

    fun retrieveSubscription(
        request: RetrieveSubscriptionRequest,
        callBack: (Boolean) -> Unit
    ) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)

            BillingNetwork.shared().retrieveSubscription(request) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }
                // A response whose status is anything but "SUCCESS" takes the error branch even if
                // it carries a payload. The payload is emitted as-is, whether or not it is null.
                response?.takeIf { it.status == "SUCCESS" }?.let {
                    callBack(true)
                    scope.launch { repository.emitCurrentSubscription(it.payload) }
                } ?: run {
                    SeldaroLogger.e(TAG, "retrieveSubscription: null response")
                    scope.launch {
                        repository.emitError(response?.message ?: "Failed to retrieve subscription")
                    }
                    callBack(false)
                }
            }
        }
    }

    fun createCheckoutSession(
        request: CreateCheckoutSessionRequest,
        callBack: (Boolean) -> Unit
    ) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)

            BillingNetwork.shared().createCheckoutSession(request) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }
                // Both checks must pass, so a "SUCCESS" response with a blank or null checkoutUrl
                // is treated as a failure.
                response?.takeIf { it.status == "SUCCESS" && !it.checkoutUrl.isNullOrBlank() }
                    ?.let {
                        scope.launch { repository.emitCheckoutUrl(it.checkoutUrl) }
                        callBack(true)
                    } ?: run {
                    SeldaroLogger.e(TAG, "createCheckoutSession: null response")
                    scope.launch {
                        repository.emitError(
                            response?.message ?: "Failed to create checkout session"
                        )
                    }
                    callBack(false)
                }
            }
        }
    }

    fun cancelSubscription(request: CancelSubscriptionRequest, callBack: (Boolean) -> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)

            BillingNetwork.shared().cancelSubscription(request) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }
                // currentSubscription is left unchanged here; it changes only through
                // retrieveSubscription.
                response?.takeIf { it.status == "SUCCESS" }?.let {
                    callBack(true)
                } ?: run {
                    // The same log text is written for a non-success status as for a null
                    // response.
                    SeldaroLogger.e(TAG, "cancelSubscription: null response")
                    scope.launch {
                        repository.emitError(response?.message ?: "Failed to cancel subscription")
                    }
                    callBack(false)
                }
            }
        }
    }
}
