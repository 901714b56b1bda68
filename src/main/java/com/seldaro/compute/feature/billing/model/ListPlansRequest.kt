package com.seldaro.compute.feature.billing.model

import kotlinx.serialization.Serializable

/**
 * The plan table is the same for every caller, so the request carries no fields and encodes as {}.
 */
@Serializable
class ListPlansRequest
