/*
 * Compile-time constants for a base path plus list, create and revoke sub-paths used to route API
 * key requests.
 */
package com.seldaro.compute.feature.apiKey.event

object ComputeApiKeyEvent {
    const val api = "/api/compute"
    const val listApiKeys = "/api-keys/list"
    const val createApiKey = "/api-keys/create"
    const val revokeApiKey = "/api-keys/revoke"
}
