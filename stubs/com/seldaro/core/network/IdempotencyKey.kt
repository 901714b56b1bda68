// Stand-in for the maker's core library (com.seldaro.core), which no registry serves.
package com.seldaro.core.network

import java.util.UUID

object IdempotencyKey {
    /** A new random key on every call. */
    fun fresh(): String = UUID.randomUUID().toString()
}
