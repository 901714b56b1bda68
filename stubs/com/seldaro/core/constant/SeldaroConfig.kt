// Stand-in for the maker's core library (com.seldaro.core), which no registry serves.
package com.seldaro.core.constant

/**
 * Builds REST URLs from the back end's base URL: the environment variable SELDARO_API_URL, else
 * the system property seldaro.api.url, else http://127.0.0.1:8080.
 */
class SeldaroConfig private constructor() {

    private fun baseUrl(): String =
        (System.getenv("SELDARO_API_URL") ?: System.getProperty("seldaro.api.url") ?: DEFAULT_BASE_URL)
            .trimEnd('/')

    fun getRestApiEndPointFor(api: String, path: String): String = baseUrl() + api + path

    companion object {
        private const val DEFAULT_BASE_URL = "http://127.0.0.1:8080"
        private val instance = SeldaroConfig()

        fun shared(): SeldaroConfig = instance
    }
}
