/*
 * Checks the computeModule wiring that the app relies on. The first test resolves every network
 * interface and confirms that the interface and the class of a network give one instance while
 * view models are built anew. It then hands each view model to its handler's shared instance and
 * confirms the handler keeps that exact object. The second test marks every repository's error
 * with "stale" and announces tenant switches through TenantSwitchBroadcast. The current app id
 * must leave every error in place, and any other id must clear all ten. Both tests touch
 * StandIn.baseUrl first, because its lazy initialiser is what starts the server and Koin.
 */
package com.seldaro.compute.di

import com.seldaro.compute.StandIn
import com.seldaro.compute.feature.apiKey.handler.ComputeApiKeyHandler
import com.seldaro.compute.feature.apiKey.network.IComputeApiKeyNetwork
import com.seldaro.compute.feature.apiKey.repository.ComputeApiKeyRepository
import com.seldaro.compute.feature.apiKey.viewModel.ComputeApiKeyViewModel
import com.seldaro.compute.feature.billing.handler.BillingHandler
import com.seldaro.compute.feature.billing.network.IBillingNetwork
import com.seldaro.compute.feature.billing.repository.BillingRepository
import com.seldaro.compute.feature.billing.viewModel.BillingViewModel
import com.seldaro.compute.feature.credit.handler.ComputeCreditHandler
import com.seldaro.compute.feature.credit.network.IComputeCreditNetwork
import com.seldaro.compute.feature.credit.repository.ComputeCreditRepository
import com.seldaro.compute.feature.credit.viewModel.ComputeCreditViewModel
import com.seldaro.compute.feature.execution.handler.ComputeExecutionHandler
import com.seldaro.compute.feature.execution.network.IComputeExecutionNetwork
import com.seldaro.compute.feature.execution.repository.ComputeExecutionRepository
import com.seldaro.compute.feature.execution.viewModel.ComputeExecutionViewModel
import com.seldaro.compute.feature.host.handler.MarketplaceHandler
import com.seldaro.compute.feature.host.network.IComputeMarketplaceNetwork
import com.seldaro.compute.feature.host.repository.ComputeMarketplaceRepository
import com.seldaro.compute.feature.host.viewModel.MarketplaceViewModel
import com.seldaro.compute.feature.job.handler.ComputeJobHandler
import com.seldaro.compute.feature.job.network.ComputeJobNetwork
import com.seldaro.compute.feature.job.network.IComputeJobNetwork
import com.seldaro.compute.feature.job.repository.ComputeJobRepository
import com.seldaro.compute.feature.job.viewModel.ComputeJobViewModel
import com.seldaro.compute.feature.node.handler.ComputeNodeHandler
import com.seldaro.compute.feature.node.network.IComputeNodeNetwork
import com.seldaro.compute.feature.node.repository.ComputeNodeRepository
import com.seldaro.compute.feature.node.viewModel.ComputeNodeViewModel
import com.seldaro.compute.feature.schedule.handler.ComputeScheduleHandler
import com.seldaro.compute.feature.schedule.network.IComputeScheduleNetwork
import com.seldaro.compute.feature.schedule.repository.ComputeScheduleRepository
import com.seldaro.compute.feature.schedule.viewModel.ComputeScheduleViewModel
import com.seldaro.compute.feature.template.handler.ComputeTemplateHandler
import com.seldaro.compute.feature.template.network.IComputeTemplateNetwork
import com.seldaro.compute.feature.template.repository.ComputeTemplateRepository
import com.seldaro.compute.feature.template.viewModel.ComputeTemplateViewModel
import com.seldaro.compute.feature.volume.handler.ComputeVolumeHandler
import com.seldaro.compute.feature.volume.network.IComputeVolumeNetwork
import com.seldaro.compute.feature.volume.repository.ComputeVolumeRepository
import com.seldaro.compute.feature.volume.viewModel.ComputeVolumeViewModel
import com.seldaro.core.multitenant.TenantSwitchBroadcast
import com.seldaro.core.network.rest.SeldaroClientConfig
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.koin.mp.KoinPlatform
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotSame
import kotlin.test.assertNull
import kotlin.test.assertSame

class ComputeModuleTest {

    @Test
    fun everyPartResolvesAndEachHandlerKeepsItsViewModel() {
        // Reading baseUrl runs StandIn's lazy setup, which starts Koin with computeModule if no
        // Koin is running yet, so getKoin below has a container.
        StandIn.baseUrl
        val koin = KoinPlatform.getKoin()
        // get with a KClass throws when no definition matches, so this loop fails the test on the
        // first interface that the module does not bind.
        listOf(
            IComputeJobNetwork::class, IComputeNodeNetwork::class, IComputeExecutionNetwork::class,
            IComputeTemplateNetwork::class, IComputeCreditNetwork::class, IComputeScheduleNetwork::class,
            IComputeVolumeNetwork::class, IComputeApiKeyNetwork::class, IComputeMarketplaceNetwork::class,
            IBillingNetwork::class,
        ).forEach { koin.get<Any>(it) }
        // The interface and the class resolve to one network; a view model is new on each resolve.
        assertSame(koin.get<ComputeJobNetwork>(), koin.get<IComputeJobNetwork>())
        // Because each resolve yields a new view model, each handler below receives its own
        // instance, and assertSame can prove the handler kept that one.
        assertNotSame(koin.get<ComputeJobViewModel>(), koin.get<ComputeJobViewModel>())

        // also keeps the resolved instance in a local while passing it to setup, so the same
        // object can be compared with the handler's viewModel afterwards.
        val jobs = koin.get<ComputeJobViewModel>().also { ComputeJobHandler.shared().setup(it) }
        val nodes = koin.get<ComputeNodeViewModel>().also { ComputeNodeHandler.shared().setup(it) }
        val executions = koin.get<ComputeExecutionViewModel>().also { ComputeExecutionHandler.shared().setup(it) }
        val templates = koin.get<ComputeTemplateViewModel>().also { ComputeTemplateHandler.shared().setup(it) }
        val credits = koin.get<ComputeCreditViewModel>().also { ComputeCreditHandler.shared().setup(it) }
        val schedules = koin.get<ComputeScheduleViewModel>().also { ComputeScheduleHandler.shared().setup(it) }
        val volumes = koin.get<ComputeVolumeViewModel>().also { ComputeVolumeHandler.shared().setup(it) }
        val apiKeys = koin.get<ComputeApiKeyViewModel>().also { ComputeApiKeyHandler.shared().setup(it) }
        val marketplace = koin.get<MarketplaceViewModel>().also { MarketplaceHandler.shared().setup(it) }
        val billing = koin.get<BillingViewModel>().also { BillingHandler.shared().setup(it) }
        assertSame(jobs, ComputeJobHandler.shared().viewModel)
        assertSame(nodes, ComputeNodeHandler.shared().viewModel)
        assertSame(executions, ComputeExecutionHandler.shared().viewModel)
        assertSame(templates, ComputeTemplateHandler.shared().viewModel)
        assertSame(credits, ComputeCreditHandler.shared().viewModel)
        assertSame(schedules, ComputeScheduleHandler.shared().viewModel)
        assertSame(volumes, ComputeVolumeHandler.shared().viewModel)
        assertSame(apiKeys, ComputeApiKeyHandler.shared().viewModel)
        assertSame(marketplace, MarketplaceHandler.shared().viewModel)
        assertSame(billing, BillingHandler.shared().viewModel)
        // A handler holds the repository its view model writes to.
        assertSame(jobs.repository, ComputeJobHandler.shared().repository)
    }

    @Test
    fun anotherAppIdClearsEveryRepositoryAndTheCurrentOneClearsNone() = runBlocking {
        StandIn.baseUrl
        val koin = KoinPlatform.getKoin()
        val job = koin.get<ComputeJobRepository>()
        val node = koin.get<ComputeNodeRepository>()
        val execution = koin.get<ComputeExecutionRepository>()
        val template = koin.get<ComputeTemplateRepository>()
        val credit = koin.get<ComputeCreditRepository>()
        val schedule = koin.get<ComputeScheduleRepository>()
        val volume = koin.get<ComputeVolumeRepository>()
        val apiKey = koin.get<ComputeApiKeyRepository>()
        val marketplace = koin.get<ComputeMarketplaceRepository>()
        val billing = koin.get<BillingRepository>()
        val errors: List<StateFlow<String?>> = listOf(
            job.error, node.error, execution.error, template.error, credit.error,
            schedule.error, volume.error, apiKey.error, marketplace.error, billing.error,
        )
        // Every error is set to a non-null marker first, so that a clear shows up as null and a
        // skipped repository keeps "stale".
        suspend fun markAll() {
            job.emitError("stale"); node.emitError("stale"); execution.emitError("stale")
            template.emitError("stale"); credit.emitError("stale"); schedule.emitError("stale")
            volume.emitError("stale"); apiKey.emitError("stale"); marketplace.emitError("stale")
            billing.emitError("stale")
        }

        markAll()
        // The same-id case runs first, while the markers are still set. The assertion follows with
        // no wait, so the test expects announce to finish its work before it returns.
        TenantSwitchBroadcast.announce(SeldaroClientConfig.appId)
        errors.forEach { assertEquals("stale", it.value) }

        // A random UUID guarantees an id different from SeldaroClientConfig.appId, so every
        // repository must treat it as a switch. Again the nulls are checked at once.
        TenantSwitchBroadcast.announce("tenant-${UUID.randomUUID()}")
        errors.forEach { assertNull(it.value) }
    }
}
