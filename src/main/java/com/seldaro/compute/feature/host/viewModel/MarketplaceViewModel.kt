/*
 * Registers and lists hosts, and creates, lists and rents compute listings, keeping results in
 * ComputeMarketplaceRepository's flows. Each method marks loading and clears the error in a
 * launched coroutine, then calls ComputeMarketplaceNetwork. On reply it clears loading, calls
 * callBack, then launches the state change, so callBack runs before the flows update. List calls
 * replace a whole list, register and create prepend the new item and make it current, and rent
 * edits listings in place.
 */
package com.seldaro.compute.feature.host.viewModel

import com.seldaro.compute.feature.host.model.CreateListingRequest
import com.seldaro.compute.feature.host.model.ListHostsRequest
import com.seldaro.compute.feature.host.model.ListListingsRequest
import com.seldaro.compute.feature.host.model.MarketplaceHost
import com.seldaro.compute.feature.host.model.MarketplaceListing
import com.seldaro.compute.feature.host.model.RegisterHostRequest
import com.seldaro.compute.feature.host.model.RentListingRequest
import com.seldaro.compute.feature.host.network.ComputeMarketplaceNetwork
import com.seldaro.compute.feature.host.repository.ComputeMarketplaceRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * All state lives in the shared repository. These properties only expose its flows.
 */
class MarketplaceViewModel : AppViewModel() {
    companion object {
        private const val TAG = "MarketplaceViewModel"
    }

    val repository: ComputeMarketplaceRepository = SeldaroKoin.get()

    val allHosts: StateFlow<List<MarketplaceHost>>
        get() = repository.allHosts
    val currentHost: StateFlow<MarketplaceHost?>
        get() = repository.currentHost
    val allListings: StateFlow<List<MarketplaceListing>>
        get() = repository.allListings
    val currentListing: StateFlow<MarketplaceListing?>
        get() = repository.currentListing
    val marketplaceIsLoading: StateFlow<Boolean>
        get() = repository.isLoading
    val error: StateFlow<String?>
        get() = repository.error

    fun registerHost(request: RegisterHostRequest, callBack: (success: Boolean)-> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeMarketplaceNetwork.shared().registerHost(
                request
            ) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }
                // A reply with a payload counts as success; without one, even a non-null reply is
                // reported as failure with its own message.
                response?.payload?.let { payload ->
                    callBack(true)
                    scope.launch {
                        // The registered host becomes current and is put first, e.g. [A, B]
                        // becomes [N, A, B]; the list is not checked for an entry with the same
                        // id.
                        repository.emitCurrentHost(payload)
                        // toMutableList makes a new list, so the StateFlow's current value is not
                        // changed in place and the emit below registers as a new value.
                        val updatedList = repository.allHosts.value.toMutableList()
                        updatedList.add(0, payload)
                        repository.emitAllHosts(updatedList)
                    }
                } ?: run {
                    SeldaroLogger.e(TAG, "registerHost: null response")
                    scope.launch {
                        repository.emitError(response?.message ?: "Failed to register host")
                    }
                    callBack(false)
                }
            }
        }
    }

    /**
     * Success requires a non-null payload; nothing is prepended or made current here.
     */
    fun listHosts(request: ListHostsRequest, callBack: (success: Boolean)-> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeMarketplaceNetwork.shared().listHosts(
                request
            ) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }
                // Replaces allHosts wholesale; currentHost is left as it was.
                response?.payload?.let { payload ->
                    callBack(true)
                    scope.launch { repository.emitAllHosts(payload) }
                } ?: run {
                    SeldaroLogger.e(TAG, "listHosts: null response")
                    scope.launch {
                        repository.emitError(response?.message ?: "Failed to list hosts")
                    }
                    callBack(false)
                }
            }
        }
    }

    /**
     * Only a non-null payload counts as success.
     */
    fun createListing(request: CreateListingRequest, callBack: (success: Boolean)-> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeMarketplaceNetwork.shared().createListing(
                request
            ) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }
                response?.payload?.let { payload ->
                    callBack(true)
                    scope.launch {
                        // As in registerHost, the new listing becomes current and goes to index 0
                        // of a copied list.
                        repository.emitCurrentListing(payload)
                        val updatedList = repository.allListings.value.toMutableList()
                        updatedList.add(0, payload)
                        repository.emitAllListings(updatedList)
                    }
                } ?: run {
                    SeldaroLogger.e(TAG, "createListing: null response")
                    scope.launch {
                        repository.emitError(response?.message ?: "Failed to create listing")
                    }
                    callBack(false)
                }
            }
        }
    }

    fun listListings(request: ListListingsRequest, callBack: (success: Boolean)-> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeMarketplaceNetwork.shared().listListings(
                request
            ) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }
                // ListListingsResponse.payload is non-nullable with an empty-list default, so any
                // non-null reply succeeds. A reply with no listings then replaces allListings with
                // an empty list.
                response?.payload?.let { payload ->
                    callBack(true)
                    scope.launch { repository.emitAllListings(payload) }
                } ?: run {
                    SeldaroLogger.e(TAG, "listListings: null response")
                    scope.launch {
                        repository.emitError(response?.message ?: "Failed to list listings")
                    }
                    callBack(false)
                }
            }
        }
    }

    /**
     * Success is judged only by a non-empty listingId in the reply; the reply's id, not the
     * request's, picks which listing is marked.
     */
    fun rentListing(request: RentListingRequest, callBack: (success: Boolean)-> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeMarketplaceNetwork.shared().rentListing(
                request
            ) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }
                // The reply carries no listing, so the rented one is marked in the held flows.
                if (!response?.listingId.isNullOrEmpty()) {
                    callBack(true)
                    scope.launch {
                        val updatedList = repository.allListings.value.map {
                            // Listings are matched by id and given availability "RENTED"; if none
                            // matches, the mapped list equals the old one and collectors see no
                            // change.
                            if (it.listingId == response?.listingId) it.copy(availability = "RENTED") else it
                        }
                        repository.emitAllListings(updatedList)
                        // currentListing is replaced only when it is the rented listing; a
                        // different current listing, or none, is left alone.
                        repository.currentListing.value?.takeIf { it.listingId == response?.listingId }?.let {
                            repository.emitCurrentListing(it.copy(availability = "RENTED"))
                        }
                    }
                } else {
                    SeldaroLogger.e(TAG, "rentListing: null response")
                    scope.launch {
                        // A null reply stores the fixed text; a reply with an empty listingId
                        // stores its own message.
                        repository.emitError(response?.message ?: "Failed to rent listing")
                    }
                    callBack(false)
                }
            }
        }
    }
}
