/*
 * Holds fixed endpoint path strings for marketplace host and listing calls.
 */
package com.seldaro.compute.feature.host.event

object MarketplaceEvent {

    /**
     * None of the other paths below contain this prefix.
     */
    const val api = "/api/compute"

    const val registerHost = "/marketplace/hosts/register"

    const val listHosts = "/marketplace/hosts/list"

    const val createListing = "/marketplace/listings/create"

    const val listListings = "/marketplace/listings/list"

    const val rentListing = "/marketplace/listings/rent"

}
