/*
 * Exercises ComputeApiKeyViewModel against the StandIn server. Keys are created, read back through
 * listKeys, revoked, and an unknown id is rejected. Each test uses a UUID-based name, so keys left
 * by other tests on the shared server do not match.
 */
package com.seldaro.compute.feature.apiKey

import com.seldaro.compute.StandIn
import com.seldaro.compute.await
import com.seldaro.compute.feature.apiKey.model.ComputeApiKey
import com.seldaro.compute.feature.apiKey.model.CreateApiKeyRequest
import com.seldaro.compute.feature.apiKey.model.ListApiKeysRequest
import com.seldaro.compute.feature.apiKey.model.RevokeApiKeyRequest
import com.seldaro.compute.feature.apiKey.viewModel.ComputeApiKeyViewModel
import org.koin.mp.KoinPlatform
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ComputeApiKeyViewModelTest {
    /**
     * Touching baseUrl first starts the server and Koin before the view model is resolved.
     */
    private val viewModel: ComputeApiKeyViewModel by lazy { StandIn.baseUrl; KoinPlatform.getKoin().get() }

    /** Creates a key named [name] and answers the raw key the view model kept. */
    private fun create(name: String): String {
        // The earlier raw key is remembered, so the await waits for this call's key rather than
        // one left from an earlier test.
        val before = viewModel.lastCreatedKeyRaw.value
        assertTrue(StandIn.call { viewModel.createKey(CreateApiKeyRequest(name = name, maxJobsPerHour = 7), it) })
        return viewModel.lastCreatedKeyRaw.await { it != null && it != before }!!
    }

    private fun listed(name: String, accept: (ComputeApiKey) -> Boolean = { true }): ComputeApiKey {
        assertTrue(StandIn.call { viewModel.listKeys(ListApiKeysRequest(), it) })
        // The flow can lag behind the callBack, so it waits until the named key appears and passes
        // accept. Then it picks that key out of the list.
        return viewModel.allKeys.await { keys -> keys.any { it.nameLabel == name && accept(it) } }.first { it.nameLabel == name }
    }

    @Test
    fun listHoldsTheCreatedKeyWithoutItsRawValue() {
        val name = "ci-${UUID.randomUUID()}"
        val raw = create(name)
        val key = listed(name)
        // The listed key exposes only a prefix, which must equal the first ten characters of the
        // raw key from creation.
        assertEquals(raw.take(10), key.prefix)
        assertEquals(7, key.maxJobsPerHour)
        assertFalse(key.isRevoked)
    }

    @Test
    fun revokeMarksTheKeyRevoked() {
        val name = "ci-${UUID.randomUUID()}"
        create(name)
        val keyId = listed(name).keyId
        assertTrue(StandIn.call { viewModel.revokeKey(RevokeApiKeyRequest(keyId), it) })
        viewModel.allKeys.await { keys -> keys.any { it.keyId == keyId && it.isRevoked } }
        assertEquals(keyId, listed(name) { it.isRevoked }.keyId)
    }

    @Test
    fun revokingAnUnknownKeyFails() {
        assertFalse(StandIn.call { viewModel.revokeKey(RevokeApiKeyRequest("key_missing_${UUID.randomUUID()}"), it) })
        // The error is awaited rather than read, since it can be emitted after the callBack has
        // already returned false.
        assertEquals("Failed to revoke API key", viewModel.error.await { it != null })
    }
}
