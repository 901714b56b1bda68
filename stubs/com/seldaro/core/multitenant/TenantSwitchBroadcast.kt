// Stand-in for the maker's core library (com.seldaro.core), which no registry serves.
package com.seldaro.core.multitenant

import com.seldaro.core.network.rest.SeldaroClientConfig
import java.util.concurrent.CopyOnWriteArrayList

/** Tells every subscriber when the client switches to another app id. */
object TenantSwitchBroadcast {
    private val subscribers = CopyOnWriteArrayList<(String) -> Unit>()

    fun subscribe(onSwitch: (appId: String) -> Unit) {
        subscribers.add(onSwitch)
    }

    /** Switches the client to [appId] and tells every subscriber. */
    fun announce(appId: String) {
        SeldaroClientConfig.appId = appId
        subscribers.forEach { it(appId) }
    }
}
