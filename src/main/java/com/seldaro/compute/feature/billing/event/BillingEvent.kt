/*
 * Holds request path strings: a shared API prefix plus four billing endpoint paths.
 */
package com.seldaro.compute.feature.billing.event

object BillingEvent {
    const val api = "/api/compute"

    const val plans = "/billing/plans"
    const val subscription = "/billing/subscription"
    const val checkout = "/billing/checkout"
    const val cancel = "/billing/cancel"
}
