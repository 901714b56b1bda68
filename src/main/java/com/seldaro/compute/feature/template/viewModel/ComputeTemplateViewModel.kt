/*
 * Drives the compute-template screens by forwarding each user action to the shared
 * ComputeTemplateNetwork client and publishing results through the repository's state flows. Every
 * action method follows the same sequence: it starts the base-class loading state, then in a
 * coroutine marks the repository as loading and clears its error, issues the network call, and in
 * that call's callback stops loading and branches on whether the response carries a payload.
 * Results reach the caller through the boolean or object callback and, for most actions, again
 * through a launched emit aimed at repository state. The view model keeps no state of its own; all
 * observable data lives in the repository obtained from Koin.
 */
package com.seldaro.compute.feature.template.viewModel

import com.seldaro.compute.feature.job.model.ComputeJob
import com.seldaro.compute.feature.template.model.ComputeTemplate
import com.seldaro.compute.feature.template.model.CreateComputeTemplateRequest
import com.seldaro.compute.feature.template.model.InstallComputeTemplateRequest
import com.seldaro.compute.feature.template.model.ListComputeTemplatesRequest
import com.seldaro.compute.feature.template.model.ListMarketplaceComputeTemplatesRequest
import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateRequest
import com.seldaro.compute.feature.template.model.ReviewComputeTemplateRequest
import com.seldaro.compute.feature.template.model.SubmitFromTemplateRequest
import com.seldaro.compute.feature.template.model.SubmitTemplateForReviewRequest
import com.seldaro.compute.feature.template.network.ComputeTemplateNetwork
import com.seldaro.compute.feature.template.repository.ComputeTemplateRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * Extends AppViewModel for startLoading, stopLoading and the coroutine scope that every method
 * uses.
 */
class ComputeTemplateViewModel : AppViewModel() {
    /**
     * Resolved from the global Koin instance when the view model is constructed, so Koin must
     * already be started with a ComputeTemplateRepository definition or construction fails.
     */
    val repository: ComputeTemplateRepository =
        KoinPlatform.getKoin().get<ComputeTemplateRepository>()

    /**
     * These getters read through to the repository on each access, so any other holder of the same
     * repository sees and drives the same values.
     */
    val allTemplates: StateFlow<List<ComputeTemplate>?> get() = repository.allTemplates
    val currentTemplate: StateFlow<ComputeTemplate?> get() = repository.currentTemplate
    val marketplaceTemplates: StateFlow<List<ComputeTemplate>?> get() = repository.marketplaceTemplates
    /**
     * Set to true at the start of every action; this class never calls emitIsLoading(false)
     * itself, and the callbacks instead launch the loading-stopped emit for their action.
     */
    val templateIsLoading: StateFlow<Boolean> get() = repository.isLoading
    val error: StateFlow<String?> get() = repository.error

    /**
     * A payload counts as success; a null response and a response with a null payload both take
     * the failure branch.
     */
    fun listTemplates(request: ListComputeTemplatesRequest, callBack: (Boolean) -> Unit) {
        startLoading()
        scope.launch {
            // Runs inside the launched coroutine, so it lands after startLoading has already
            // returned; clearing the error here means a new request hides a previous failure
            // message.
            repository.emitIsLoading(true)
            repository.emitError(null)
            // The lambda is invoked by the network client, so everything below it runs whenever
            // and wherever the client delivers the response.
            ComputeTemplateNetwork.shared().listTemplates(request) { response ->
                stopLoading()
                scope.launch { emitListTemplatesLoadingStopped(this@ComputeTemplateViewModel) }
                val payload = response?.payload
                if (payload != null) {
                    // The caller is told of success before the payload emit is launched, so
                    // reading allTemplates inside the callback can still return the previous list.
                    callBack(true)
                    scope.launch { emitAllTemplates(this@ComputeTemplateViewModel, payload) }
                } else {
                    SeldaroLogger.e(TAG, "listTemplates: null response")
                    // A null response or message falls back to the fixed list error text.
                    // callBack(false) may run before this emit lands.
                    scope.launch { emitTemplatesError(this@ComputeTemplateViewModel, response) }
                    callBack(false)
                }
            }
        }
    }

    /**
     * Same flow as listTemplates, but the single payload goes to emitRetrievedTemplate instead of
     * a list emit.
     */
    fun retrieveTemplate(request: RetrieveComputeTemplateRequest, callBack: (Boolean) -> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeTemplateNetwork.shared().retrieveTemplate(request) { response ->
                stopLoading()
                scope.launch { emitRetrieveTemplateLoadingStopped(this@ComputeTemplateViewModel) }
                val payload = response?.payload
                if (payload != null) {
                    callBack(true)
                    scope.launch { emitRetrievedTemplate(this@ComputeTemplateViewModel, payload) }
                } else {
                    SeldaroLogger.e(TAG, "retrieveTemplate: null response")
                    scope.launch { emitRetrieveTemplateError(this@ComputeTemplateViewModel, response) }
                    callBack(false)
                }
            }
        }
    }

    /**
     * The emits here are called without the view model argument that the list and retrieve emits
     * take.
     */
    fun createTemplate(request: CreateComputeTemplateRequest, callBack: (Boolean) -> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeTemplateNetwork.shared().createTemplate(request) { response ->
                stopLoading()
                scope.launch { emitCreateTemplateLoadingStopped() }
                val payload = response?.payload
                if (payload != null) {
                    callBack(true)
                    scope.launch { emitCreateTemplateSuccess(payload) }
                } else {
                    SeldaroLogger.e(TAG, "createTemplate: null response")
                    scope.launch { emitCreateTemplateError(response) }
                    callBack(false)
                }
            }
        }
    }

    /**
     * Unlike the other actions, success publishes no payload to the repository: the ComputeJob is
     * handed only to the callback, and null stands for failure.
     */
    fun submitFromTemplate(request: SubmitFromTemplateRequest, callBack: (ComputeJob?) -> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeTemplateNetwork.shared().submitFromTemplate(request) { response ->
                stopLoading()
                scope.launch { emitSubmitFromTemplateLoadingStopped() }
                val payload = response?.payload
                if (payload != null) {
                    // Only stopLoading and the loading-stopped emit above run on success, so the
                    // repository receives nothing about the job here.
                    callBack(payload)
                } else {
                    SeldaroLogger.e(TAG, "submitFromTemplate: null response")
                    scope.launch { emitSubmitFromTemplateFailure(response) }
                    callBack(null)
                }
            }
        }
    }

    /**
     * Boolean-result flow like createTemplate; the successful payload goes to
     * emitSubmitForReviewTemplate after the callback has run.
     */
    fun submitForReview(request: SubmitTemplateForReviewRequest, callBack: (Boolean) -> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeTemplateNetwork.shared().submitForReview(request) { response ->
                stopLoading()
                scope.launch { emitSubmitForReviewLoadingStopped() }
                val payload = response?.payload
                if (payload != null) {
                    callBack(true)
                    scope.launch { emitSubmitForReviewTemplate(payload) }
                } else {
                    SeldaroLogger.e(TAG, "submitForReview: null response")
                    scope.launch { emitSubmitForReviewFailure(response) }
                    callBack(false)
                }
            }
        }
    }

    /**
     * Same request, callback and emit sequence as submitForReview, applied to a review of a
     * template.
     */
    fun reviewTemplate(request: ReviewComputeTemplateRequest, callBack: (Boolean) -> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeTemplateNetwork.shared().reviewTemplate(request) { response ->
                stopLoading()
                scope.launch { emitReviewTemplateLoadingStopped(this@ComputeTemplateViewModel) }
                val payload = response?.payload
                if (payload != null) {
                    callBack(true)
                    scope.launch { emitReviewedTemplate(this@ComputeTemplateViewModel, payload) }
                } else {
                    SeldaroLogger.e(TAG, "reviewTemplate: null response")
                    scope.launch { emitReviewTemplateFailure(response) }
                    callBack(false)
                }
            }
        }
    }

    /**
     * Uses its own marketplace emits, separate from those that listTemplates calls, with the same
     * success-first callback order.
     */
    fun listMarketplaceTemplates(
        request: ListMarketplaceComputeTemplatesRequest,
        callBack: (Boolean) -> Unit,
    ) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeTemplateNetwork.shared().listMarketplaceTemplates(request) { response ->
                stopLoading()
                scope.launch { emitMarketplaceTemplatesLoadingStopped() }
                val payload = response?.payload
                if (payload != null) {
                    callBack(true)
                    scope.launch { emitMarketplaceTemplatesSuccess(payload) }
                } else {
                    SeldaroLogger.e(TAG, "listMarketplaceTemplates: null response")
                    scope.launch { emitMarketplaceTemplatesError(this@ComputeTemplateViewModel, response) }
                    callBack(false)
                }
            }
        }
    }

    /**
     * Passes the installed template straight to the callback as well as to the success emit; null
     * in the callback means there was no payload.
     */
    fun installTemplate(request: InstallComputeTemplateRequest, callBack: (ComputeTemplate?) -> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeTemplateNetwork.shared().installTemplate(request) { response ->
                stopLoading()
                scope.launch { emitInstallTemplateLoadingStopped() }
                val payload = response?.payload
                if (payload != null) {
                    // As with the other actions, the callback runs before the launched emit, so
                    // the caller holds the template before repository state reflects the install.
                    callBack(payload)
                    scope.launch { emitInstallTemplateSuccess(payload) }
                } else {
                    SeldaroLogger.e(TAG, "installTemplate: null response")
                    scope.launch { emitInstallTemplateError(response) }
                    callBack(null)
                }
            }
        }
    }

    companion object {
        /**
         * Log tag for every failure branch; each message also names the action that failed.
         */
        private const val TAG = "ComputeTemplateViewModel"
    }
}
