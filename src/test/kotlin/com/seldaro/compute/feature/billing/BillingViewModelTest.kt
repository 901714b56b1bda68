/*
 * Checks the billing view model against the back end behind StandIn. Each action runs through
 * StandIn.call, whose Boolean counts as success, and the test then waits on the matching state
 * flow until a predicate holds. Every test uses a fresh random business id, so subscriptions from
 * different tests stay apart, and the subscription helper both fetches and waits for one
 * business's state.
 */
package com.seldaro.compute.feature.billing

import com.seldaro.compute.StandIn
import com.seldaro.compute.await
import com.seldaro.compute.feature.billing.model.BillingSubscription
import com.seldaro.compute.feature.billing.model.CancelSubscriptionRequest
import com.seldaro.compute.feature.billing.model.CreateCheckoutSessionRequest
import com.seldaro.compute.feature.billing.model.RetrieveSubscriptionRequest
import com.seldaro.compute.feature.billing.viewModel.BillingViewModel
import org.koin.mp.KoinPlatform
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class BillingViewModelTest {
    /**
     * The property is lazy, so the lookup happens on first use. StandIn.baseUrl is read and its
     * value dropped, so whatever its getter sets up runs before Koin resolves the view model.
     */
    private val viewModel: BillingViewModel by lazy { StandIn.baseUrl; KoinPlatform.getKoin().get() }

    private fun subscription(businessId: String, accept: (BillingSubscription) -> Boolean = { true }): BillingSubscription {
        assertTrue(StandIn.call { viewModel.retrieveSubscription(RetrieveSubscriptionRequest(businessId = businessId), it) })
        // The businessId check means a value left over from another business's fetch is not taken.
        // The accept predicate lets a caller wait for a later change, such as cancelAtPeriodEnd
        // turning true after a cancel.
        return viewModel.currentSubscription.await { it?.businessId == businessId && accept(it) }!!
    }

    @Test
    fun listPlansHoldsThePlanTable() {
        assertTrue(StandIn.call { viewModel.listPlans(it) })
        val plans = viewModel.allPlans.await { it.isNotEmpty() }
        assertEquals(listOf("FREE", "PRO", "TEAM"), plans.map { it.tier })
    }

    @Test
    fun retrieveSubscriptionIsTheFreePlan() {
        val subscription = subscription("biz-${UUID.randomUUID()}")
        assertEquals("FREE" to "plan_free", subscription.tier to subscription.planId)
        assertEquals("ACTIVE", subscription.status)
        assertFalse(subscription.cancelAtPeriodEnd)
    }

    @Test
    fun checkoutGivesAUrlAndTheSubscriptionStaysFree() {
        val businessId = "biz-${UUID.randomUUID()}"
        val subscriptionId = subscription(businessId).subscriptionId
        // This is the URL before checkout. The await below waits for a new URL instead of
        // returning one left by an earlier test.
        val before = viewModel.checkoutUrl.value
        assertTrue(StandIn.call { viewModel.createCheckoutSession(CreateCheckoutSessionRequest(planId = "plan_pro"), it) })
        val url = viewModel.checkoutUrl.await { it != null && it != before }!!
        assertTrue(url.startsWith("${StandIn.baseUrl}/billing/checkout/cs"), url)
        // Re-fetching after checkout shows that the same subscription is still on the FREE tier;
        // starting a checkout does not change the plan.
        assertEquals(subscriptionId to "FREE", subscription(businessId).let { it.subscriptionId to it.tier })
    }

    @Test
    fun cancelSetsCancelAtPeriodEnd() {
        val businessId = "biz-${UUID.randomUUID()}"
        val subscriptionId = subscription(businessId).subscriptionId
        assertTrue(StandIn.call { viewModel.cancelSubscription(CancelSubscriptionRequest(subscriptionId), it) })
        assertEquals(subscriptionId, subscription(businessId) { it.cancelAtPeriodEnd }.subscriptionId)
    }

    @Test
    fun checkoutForAnUnknownPlanFails() {
        assertFalse(StandIn.call { viewModel.createCheckoutSession(CreateCheckoutSessionRequest(planId = "plan_missing_${UUID.randomUUID()}"), it) })
        assertEquals("Failed to create checkout session", viewModel.error.await { it != null })
    }
}
