package com.seldaro.compute.di

import com.seldaro.core.multitenant.TenantSwitchBroadcast
import com.seldaro.core.network.rest.SeldaroClientConfig

/**
 * Runs [clear] on the receiver whenever [TenantSwitchBroadcast] announces an app id that differs from
 * the last one seen (starting from [SeldaroClientConfig.appId]). Returns the receiver.
 */
fun <T> T.clearOnTenantSwitch(clear: T.() -> Unit): T {
    // Seeded from config, so announcing the current id does nothing.
    var lastAppId = SeldaroClientConfig.appId
    TenantSwitchBroadcast.subscribe { newAppId ->
        if (newAppId != lastAppId) {
            // Updated before clear runs, so repeat announcements of this id clear nothing.
            lastAppId = newAppId
            this.clear()
        }
    }
    return this
}
