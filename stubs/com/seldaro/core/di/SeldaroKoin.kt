// Stand-in for the maker's core library (com.seldaro.core), which no registry serves.
package com.seldaro.core.di

import org.koin.mp.KoinPlatform

object SeldaroKoin {
    /** Resolves T from the started Koin. */
    inline fun <reified T : Any> get(): T = KoinPlatform.getKoin().get()
}
