/*
 * Declares the marketplace calls for hosts: registering hosts, listing hosts, creating and listing
 * listings, and renting a listing. Each one suspends and passes its response to a callback instead
 * of returning it.
 */
package com.seldaro.compute.feature.host.network

import com.seldaro.compute.feature.host.model.CreateListingRequest
import com.seldaro.compute.feature.host.model.CreateListingResponse
import com.seldaro.compute.feature.host.model.ListHostsRequest
import com.seldaro.compute.feature.host.model.ListHostsResponse
import com.seldaro.compute.feature.host.model.ListListingsRequest
import com.seldaro.compute.feature.host.model.ListListingsResponse
import com.seldaro.compute.feature.host.model.RegisterHostRequest
import com.seldaro.compute.feature.host.model.RegisterHostResponse
import com.seldaro.compute.feature.host.model.RentListingRequest
import com.seldaro.compute.feature.host.model.RentListingResponse

interface IComputeMarketplaceNetwork {
    /**
     * onResult takes a nullable response, so every caller must handle null as well as a decoded
     * reply.
     */
    suspend fun registerHost(request: RegisterHostRequest, onResult: (RegisterHostResponse?) -> Unit)
    suspend fun listHosts(request: ListHostsRequest, onResult: (ListHostsResponse?) -> Unit)
    suspend fun createListing(request: CreateListingRequest, onResult: (CreateListingResponse?) -> Unit)
    suspend fun listListings(request: ListListingsRequest, onResult: (ListListingsResponse?) -> Unit)
    /**
     * The reply decodes into RentListingResponse, whose fields stay empty when the server leaves
     * them out.
     */
    suspend fun rentListing(request: RentListingRequest, onResult: (RentListingResponse?) -> Unit)
}
