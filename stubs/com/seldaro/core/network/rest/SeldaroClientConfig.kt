// Stand-in for the maker's core library (com.seldaro.core), which no registry serves.
package com.seldaro.core.network.rest

object SeldaroClientConfig {
    /** The app id (tenant) the client works for; a tenant switch changes it. */
    @Volatile
    var appId: String = ""
}
