/*
 * Declares the four billing calls: plan listing, subscription lookup, checkout session creation
 * and cancellation. Each pairs a request model with its response model.
 */
package com.seldaro.compute.feature.billing.network

import com.seldaro.compute.feature.billing.model.CancelSubscriptionRequest
import com.seldaro.compute.feature.billing.model.CancelSubscriptionResponse
import com.seldaro.compute.feature.billing.model.CreateCheckoutSessionRequest
import com.seldaro.compute.feature.billing.model.CreateCheckoutSessionResponse
import com.seldaro.compute.feature.billing.model.ListPlansRequest
import com.seldaro.compute.feature.billing.model.ListPlansResponse
import com.seldaro.compute.feature.billing.model.RetrieveSubscriptionRequest
import com.seldaro.compute.feature.billing.model.RetrieveSubscriptionResponse

/**
 * Each call suspends and hands its response to onResult instead of returning it.
 */
interface IBillingNetwork {
    /**
     * Takes a field-less request; plans arrive as ListPlansResponse, whose payload defaults to an
     * empty list.
     */
    suspend fun listPlans(request: ListPlansRequest, onResult: (ListPlansResponse?) -> Unit)
    suspend fun retrieveSubscription(request: RetrieveSubscriptionRequest, onResult: (RetrieveSubscriptionResponse?) -> Unit)
    suspend fun createCheckoutSession(request: CreateCheckoutSessionRequest, onResult: (CreateCheckoutSessionResponse?) -> Unit)
    /**
     * onResult takes a nullable response, so every caller has to handle null.
     */
    suspend fun cancelSubscription(request: CancelSubscriptionRequest, onResult: (CancelSubscriptionResponse?) -> Unit)
}
