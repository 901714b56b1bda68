/*
 * Tests the marketplace view model: registering hosts, and creating, filtering and renting
 * listings. Names, titles and regions get a short random suffix from unique, so filters and waits
 * only match this test's records. The host and listing helpers each make the create call, wait
 * until the current host or listing carries the new name or title, and return that copy for later
 * checks. Failures are checked through the Boolean from StandIn.call together with the text that
 * appears in error.
 */
package com.seldaro.compute.feature.host

import com.seldaro.compute.StandIn
import com.seldaro.compute.await
import com.seldaro.compute.feature.host.model.CreateListingRequest
import com.seldaro.compute.feature.host.model.ListHostsRequest
import com.seldaro.compute.feature.host.model.ListListingsRequest
import com.seldaro.compute.feature.host.model.MarketplaceHost
import com.seldaro.compute.feature.host.model.MarketplaceListing
import com.seldaro.compute.feature.host.model.RegisterHostRequest
import com.seldaro.compute.feature.host.model.RentListingRequest
import com.seldaro.compute.feature.host.viewModel.MarketplaceViewModel
import org.koin.mp.KoinPlatform
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class MarketplaceViewModelTest {
    private val vm: MarketplaceViewModel by lazy { StandIn.baseUrl; KoinPlatform.getKoin().get() }

    /**
     * This uses the first eight characters of a random UUID, so values from different tests
     * differ.
     */
    private fun unique(prefix: String) = prefix + "-" + UUID.randomUUID().toString().take(8)

    private fun host(region: String): MarketplaceHost {
        val name = unique("host")
        assertTrue(StandIn.call { vm.registerHost(RegisterHostRequest(displayName = name, country = "DE", region = region,
            contactEmail = "$name@example.org", payoutMethod = "IBAN", payoutAddress = "DE00"), it) })
        // Waiting on displayName, not just a non-null value, skips a host left in currentHost by
        // an earlier call.
        return vm.currentHost.await { it?.displayName == name }!!
    }

    private fun listing(hostId: String, region: String, memoryGb: Int = 64, price: Long = 10): MarketplaceListing {
        val title = unique("gpu")
        assertTrue(StandIn.call { vm.createListing(CreateListingRequest(hostId = hostId, title = title, gpuModel = "A100",
            memoryGb = memoryGb, pricePerHourCredits = price, region = region), it) })
        return vm.currentListing.await { it?.title == title }!!
    }

    @Test
    fun registerHostKeepsTheServersHost() {
        val host = host("eu-west")
        assertEquals(listOf("DE", "eu-west", "IBAN", "DE00"), listOf(host.country, host.region, host.payoutMethod, host.payoutAddress))
        // The host from registration must equal its entry in allHosts, so both states hold the
        // same fields.
        assertEquals(host, vm.allHosts.await { list -> list.any { it.hostId == host.hostId } }.first { it.hostId == host.hostId })
    }

    @Test
    fun listHostsHoldsOnlyTheRegionAskedFor() {
        val region = unique("region")
        val inRegion = host(region)
        host(unique("region"))
        assertTrue(StandIn.call { vm.listHosts(ListHostsRequest(region = region), it) })
        // The second host is in a different region, so only inRegion is expected. The predicate
        // waits until no host from another region is left in the list.
        assertEquals(listOf(inRegion.hostId), vm.allHosts.await { list -> list.all { it.region == region } }.map { it.hostId })
    }

    @Test
    fun createListingForKnownHostAndRefuseUnknownHost() {
        val host = host("us-east")
        val listing = listing(host.hostId, "us-east", memoryGb = 32, price = 25)
        assertEquals(listOf(host.hostId, "AVAILABLE", "A100", "32", "25"),
            listOf(listing.hostId, listing.availability, listing.gpuModel, "${listing.memoryGb}", "${listing.pricePerHourCredits}"))
        // The new listing is expected at the head of allListings and equal to currentListing.
        assertEquals(listing, vm.allListings.await { it.firstOrNull()?.listingId == listing.listingId }.first())

        // An unknown hostId is refused, and the error text names the create action.
        assertFalse(StandIn.call { vm.createListing(CreateListingRequest(hostId = "host_unknown", title = "x"), it) })
        assertEquals("Failed to create listing", vm.error.await { it != null })
    }

    @Test
    fun listListingsAppliesRegionMemoryAndPriceFilters() {
        val region = unique("region")
        val host = host(region)
        val wanted = listing(host.hostId, region, memoryGb = 64, price = 10)
        listing(host.hostId, region, memoryGb = 16, price = 10)
        listing(host.hostId, region, memoryGb = 64, price = 100)
        listing(host.hostId, unique("region"), memoryGb = 64, price = 10)
        assertTrue(StandIn.call { vm.listListings(ListListingsRequest(region = region, minMemoryGb = 32, maxPricePerHour = 50), it) })
        // Of the four listings, only wanted passes all three filters. One has 16 GB, below
        // minMemoryGb 32. One costs 100, above maxPricePerHour 50. One is in another region.
        assertEquals(listOf(wanted), vm.allListings.await { list -> list.all { it.region == region } })
    }

    @Test
    fun rentListingOnceThenRefuseTheSecondRent() {
        val region = unique("region")
        val listing = listing(host(region).hostId, region)
        assertTrue(StandIn.call { vm.rentListing(RentListingRequest(listingId = listing.listingId), it) })
        vm.currentListing.await { it?.listingId == listing.listingId && it.availability == "RENTED" }
        // allListings is read without waiting. This assumes its entry is updated no later than
        // currentListing.
        assertEquals("RENTED", vm.allListings.value.first { it.listingId == listing.listingId }.availability)

        // A listing already RENTED cannot be rented a second time.
        assertFalse(StandIn.call { vm.rentListing(RentListingRequest(listingId = listing.listingId), it) })
        assertEquals("Failed to rent listing", vm.error.await { it != null })
    }
}
