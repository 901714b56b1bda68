/*
 * Network contract for listing, creating and revoking API keys. Each call is a suspend function
 * that hands its outcome to a callback rather than returning it, and the callback's parameter is
 * nullable.
 */
package com.seldaro.compute.feature.apiKey.network

import com.seldaro.compute.feature.apiKey.model.BaseApiKeyResponse
import com.seldaro.compute.feature.apiKey.model.CreateApiKeyRequest
import com.seldaro.compute.feature.apiKey.model.CreateApiKeyResponse
import com.seldaro.compute.feature.apiKey.model.ListApiKeysRequest
import com.seldaro.compute.feature.apiKey.model.ListApiKeysResponse
import com.seldaro.compute.feature.apiKey.model.RevokeApiKeyRequest

interface IComputeApiKeyNetwork {
    suspend fun listKeys(request: ListApiKeysRequest, onResult: (ListApiKeysResponse?) -> Unit)
    suspend fun createKey(request: CreateApiKeyRequest, onResult: (CreateApiKeyResponse?) -> Unit)
    /**
     * Revoking reports back with the shared base response type, not a revoke-specific one.
     */
    suspend fun revokeKey(request: RevokeApiKeyRequest, onResult: (BaseApiKeyResponse?) -> Unit)
}
