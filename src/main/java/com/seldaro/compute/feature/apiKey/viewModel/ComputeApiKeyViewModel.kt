/*
 * Runs the API key list, create and revoke calls and mirrors each outcome into
 * ComputeApiKeyRepository's flows. Every call follows the same order. First comes startLoading,
 * then a launched coroutine sets loading and clears the error, then the network call runs. Its
 * reply clears loading, invokes callBack with the result and writes the payload or an error
 * message in a further launched coroutine. Because that write is launched after callBack runs, a
 * callBack that reads a flow's value right away may still see the old state.
 */
package com.seldaro.compute.feature.apiKey.viewModel

import com.seldaro.compute.feature.apiKey.model.ComputeApiKey
import com.seldaro.compute.feature.apiKey.model.CreateApiKeyRequest
import com.seldaro.compute.feature.apiKey.model.ListApiKeysRequest
import com.seldaro.compute.feature.apiKey.model.RevokeApiKeyRequest
import com.seldaro.compute.feature.apiKey.network.ComputeApiKeyNetwork
import com.seldaro.compute.feature.apiKey.repository.ComputeApiKeyRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * All state lives in the shared repository. These properties only expose its flows.
 */
class ComputeApiKeyViewModel : AppViewModel() {
    companion object {
        private val TAG = "ComputeApiKeyViewModel"
    }

    val repository: ComputeApiKeyRepository = SeldaroKoin.get()

    val allKeys: StateFlow<List<ComputeApiKey>>
        get() = repository.allKeys
    val lastCreatedKeyRaw: StateFlow<String?>
        get() = repository.lastCreatedKeyRaw
    val apiKeyIsLoading: StateFlow<Boolean>
        get() = repository.isLoading
    val error: StateFlow<String?>
        get() = repository.error

    fun listKeys(request: ListApiKeysRequest, callBack: (success: Boolean)-> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            // Clearing the error before the request keeps a message from an earlier failed call
            // from showing while this one runs.
            repository.emitError(null)
            ComputeApiKeyNetwork.shared().listKeys(
                request
            ) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }
                // Success needs both a non-null response and a non-null payload; the payload then
                // replaces the whole allKeys list.
                response?.payload?.let { payload ->
                    callBack(true)
                    scope.launch { repository.emitAllKeys(payload) }
                } ?: run {
                    SeldaroLogger.e(TAG, "listKeys: null response")
                    scope.launch {
                        // The fallback text applies only when response is null; a reply that lacks
                        // a payload stores its own message instead.
                        repository.emitError(response?.message ?: "Failed to list API keys")
                    }
                    callBack(false)
                }
            }
        }
    }

    /**
     * Success needs a non-blank apiKey, so "  " fails; only lastCreatedKeyRaw changes, and allKeys
     * is not refreshed by this call.
     */
    fun createKey(request: CreateApiKeyRequest, callBack: (success: Boolean)-> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeApiKeyNetwork.shared().createKey(
                request
            ) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }
                // The raw key is returned only once, so it is kept for the caller to show.
                response?.apiKey?.takeIf { it.isNotBlank() }?.let { apiKey ->
                    callBack(true)
                    scope.launch { repository.emitLastCreatedKeyRaw(apiKey) }
                } ?: run {
                    SeldaroLogger.e(TAG, "createKey: null response")
                    scope.launch {
                        repository.emitError(response?.message ?: "Failed to create API key")
                    }
                    callBack(false)
                }
            }
        }
    }

    /**
     * Success needs status exactly "SUCCESS", compared case-sensitively, so "success" takes the
     * failure branch.
     */
    fun revokeKey(request: RevokeApiKeyRequest, callBack: (success: Boolean)-> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeApiKeyNetwork.shared().revokeKey(
                request
            ) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }
                // The revoked key stays in the list, marked revoked, as the back end keeps it.
                response?.takeIf { it.status == "SUCCESS" }?.let {
                    callBack(true)
                    scope.launch {
                        // If no key has request.keyId, map returns an equal list, and the
                        // StateFlow notifies no collector because it drops values equal to its
                        // current one.
                        val updatedList = repository.allKeys.value.map {
                            if (it.keyId == request.keyId) it.copy(isRevoked = true) else it
                        }
                        repository.emitAllKeys(updatedList)
                    }
                } ?: run {
                    SeldaroLogger.e(TAG, "revokeKey: null response")
                    scope.launch {
                        repository.emitError(response?.message ?: "Failed to revoke API key")
                    }
                    callBack(false)
                }
            }
        }
    }
}
