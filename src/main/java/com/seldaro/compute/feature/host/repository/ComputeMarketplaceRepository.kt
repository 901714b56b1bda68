/*
 * Holds the marketplace's hosts, listings, selected host and listing, loading flag and error
 * message as six StateFlows that callers can observe but not write. Writes go through the internal
 * suspend emit functions, so only code in the same module can change the state, and clear resets
 * all six to their starting values.
 */
package com.seldaro.compute.feature.host.repository

import com.seldaro.compute.feature.host.model.MarketplaceHost
import com.seldaro.compute.feature.host.model.MarketplaceListing
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ComputeMarketplaceRepository() {

    private val _allHostsState = MutableStateFlow<List<MarketplaceHost>>(emptyList())

    val allHosts: StateFlow<List<MarketplaceHost>> = _allHostsState

    /**
     * Emit on a MutableStateFlow never actually suspends, so this returns at once; a value equal
     * to the current one is dropped, and collectors get no new update.
     */
    internal suspend fun emitAllHosts(value: List<MarketplaceHost>) {
        _allHostsState.emit(value)
    }

    private val _currentHostState = MutableStateFlow<MarketplaceHost?>(null)

    val currentHost: StateFlow<MarketplaceHost?> = _currentHostState

    internal suspend fun emitCurrentHost(value: MarketplaceHost?) {
        _currentHostState.emit(value)
    }

    private val _allListingsState = MutableStateFlow<List<MarketplaceListing>>(emptyList())

    val allListings: StateFlow<List<MarketplaceListing>> = _allListingsState

    internal suspend fun emitAllListings(value: List<MarketplaceListing>) {
        _allListingsState.emit(value)
    }

    private val _currentListingState = MutableStateFlow<MarketplaceListing?>(null)

    val currentListing: StateFlow<MarketplaceListing?> = _currentListingState

    internal suspend fun emitCurrentListing(value: MarketplaceListing?) {
        _currentListingState.emit(value)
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
     * Assigns each value directly instead of emitting, so it can be called outside a coroutine; a
     * slow collector may see only the final reset values.
     */
    fun clear() {
        _allHostsState.value = emptyList()
        _currentHostState.value = null
        _allListingsState.value = emptyList()
        _currentListingState.value = null
        _isLoadingState.value = false
        _errorState.value = null
    }
}
