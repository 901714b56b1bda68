// Stand-in for the maker's core library (com.seldaro.core), which no registry serves.
package com.seldaro.core.network

import kotlinx.serialization.json.Json

object AppJson {
    /** The one Json for request bodies and decoding; keys the models don't know are ignored. */
    val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
}
