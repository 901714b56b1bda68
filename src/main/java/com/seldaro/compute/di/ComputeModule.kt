/*
 * Registers, in one Koin module, the dependencies for ten compute features, each wired the same
 * way as a handler, a repository, a network client and a view model. Handlers, repositories and
 * network clients are singletons shared by every consumer in the Koin container. View models are
 * built fresh on each request. Every repository is hooked to clearOnTenantSwitch with its own
 * clear(), so its data is dropped when the tenant changes. Koin resolves definitions by type when
 * they are requested, so the order of lines inside the module does not change what gets built.
 */
package com.seldaro.compute.di

import com.seldaro.compute.feature.apiKey.handler.ComputeApiKeyHandler
import com.seldaro.compute.feature.apiKey.network.ComputeApiKeyNetwork
import com.seldaro.compute.feature.apiKey.network.IComputeApiKeyNetwork
import com.seldaro.compute.feature.apiKey.repository.ComputeApiKeyRepository
import com.seldaro.compute.feature.apiKey.viewModel.ComputeApiKeyViewModel
import com.seldaro.compute.feature.billing.handler.BillingHandler
import com.seldaro.compute.feature.billing.network.BillingNetwork
import com.seldaro.compute.feature.billing.network.IBillingNetwork
import com.seldaro.compute.feature.billing.repository.BillingRepository
import com.seldaro.compute.feature.billing.viewModel.BillingViewModel
import com.seldaro.compute.feature.credit.handler.ComputeCreditHandler
import com.seldaro.compute.feature.credit.network.ComputeCreditNetwork
import com.seldaro.compute.feature.credit.network.IComputeCreditNetwork
import com.seldaro.compute.feature.credit.repository.ComputeCreditRepository
import com.seldaro.compute.feature.credit.viewModel.ComputeCreditViewModel
import com.seldaro.compute.feature.execution.handler.ComputeExecutionHandler
import com.seldaro.compute.feature.execution.network.ComputeExecutionNetwork
import com.seldaro.compute.feature.execution.network.IComputeExecutionNetwork
import com.seldaro.compute.feature.execution.repository.ComputeExecutionRepository
import com.seldaro.compute.feature.execution.viewModel.ComputeExecutionViewModel
import com.seldaro.compute.feature.host.handler.MarketplaceHandler
import com.seldaro.compute.feature.host.network.ComputeMarketplaceNetwork
import com.seldaro.compute.feature.host.network.IComputeMarketplaceNetwork
import com.seldaro.compute.feature.host.repository.ComputeMarketplaceRepository
import com.seldaro.compute.feature.host.viewModel.MarketplaceViewModel
import com.seldaro.compute.feature.job.handler.ComputeJobHandler
import com.seldaro.compute.feature.job.network.ComputeJobNetwork
import com.seldaro.compute.feature.job.network.IComputeJobNetwork
import com.seldaro.compute.feature.job.repository.ComputeJobRepository
import com.seldaro.compute.feature.job.viewModel.ComputeJobViewModel
import com.seldaro.compute.feature.node.handler.ComputeNodeHandler
import com.seldaro.compute.feature.node.network.ComputeNodeNetwork
import com.seldaro.compute.feature.node.network.IComputeNodeNetwork
import com.seldaro.compute.feature.node.repository.ComputeNodeRepository
import com.seldaro.compute.feature.node.viewModel.ComputeNodeViewModel
import com.seldaro.compute.feature.schedule.handler.ComputeScheduleHandler
import com.seldaro.compute.feature.schedule.network.ComputeScheduleNetwork
import com.seldaro.compute.feature.schedule.network.IComputeScheduleNetwork
import com.seldaro.compute.feature.schedule.repository.ComputeScheduleRepository
import com.seldaro.compute.feature.schedule.viewModel.ComputeScheduleViewModel
import com.seldaro.compute.feature.template.handler.ComputeTemplateHandler
import com.seldaro.compute.feature.template.network.ComputeTemplateNetwork
import com.seldaro.compute.feature.template.network.IComputeTemplateNetwork
import com.seldaro.compute.feature.template.repository.ComputeTemplateRepository
import com.seldaro.compute.feature.template.viewModel.ComputeTemplateViewModel
import com.seldaro.compute.feature.volume.handler.ComputeVolumeHandler
import com.seldaro.compute.feature.volume.network.ComputeVolumeNetwork
import com.seldaro.compute.feature.volume.network.IComputeVolumeNetwork
import com.seldaro.compute.feature.volume.repository.ComputeVolumeRepository
import com.seldaro.compute.feature.volume.viewModel.ComputeVolumeViewModel
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * The module has no effect until it is loaded into a Koin container, for example through startKoin
 * or loadKoinModules.
 */
val computeModule = module {
    // Handler singletons get no interface binding and no tenant hook. One instance lives as long
    // as the container and keeps whatever state it holds across tenant switches.
    single { ComputeJobHandler() }
    // Koin creates singles lazily, so clearOnTenantSwitch runs only when the repository is first
    // resolved, and a repository that is never requested is never hooked. The definition is keyed
    // by the type that clearOnTenantSwitch returns. That call must therefore hand back the
    // repository itself, or get<ComputeJobRepository>() will not resolve.
    single { ComputeJobRepository().clearOnTenantSwitch { clear() } }
    // bind also registers this same single instance under IComputeJobNetwork. Callers asking for
    // the interface and callers asking for the concrete class therefore share one client rather
    // than getting two.
    single { ComputeJobNetwork() } bind IComputeJobNetwork::class
    // factory builds a new view model on every get or inject call. Two screens never share
    // view-model state, and Koin keeps no reference to the instances it hands out.
    factory { ComputeJobViewModel() }

    single { ComputeNodeHandler() }
    single { ComputeNodeRepository().clearOnTenantSwitch { clear() } }
    single { ComputeNodeNetwork() } bind IComputeNodeNetwork::class
    factory { ComputeNodeViewModel() }

    single { ComputeExecutionHandler() }
    single { ComputeExecutionRepository().clearOnTenantSwitch { clear() } }
    single { ComputeExecutionNetwork() } bind IComputeExecutionNetwork::class
    factory { ComputeExecutionViewModel() }

    single { ComputeTemplateHandler() }
    single { ComputeTemplateRepository().clearOnTenantSwitch { clear() } }
    single { ComputeTemplateNetwork() } bind IComputeTemplateNetwork::class
    factory { ComputeTemplateViewModel() }

    single { ComputeCreditHandler() }
    single { ComputeCreditRepository().clearOnTenantSwitch { clear() } }
    single { ComputeCreditNetwork() } bind IComputeCreditNetwork::class
    factory { ComputeCreditViewModel() }

    single { ComputeScheduleHandler() }
    single { ComputeScheduleRepository().clearOnTenantSwitch { clear() } }
    single { ComputeScheduleNetwork() } bind IComputeScheduleNetwork::class
    factory { ComputeScheduleViewModel() }

    single { ComputeVolumeHandler() }
    single { ComputeVolumeRepository().clearOnTenantSwitch { clear() } }
    single { ComputeVolumeNetwork() } bind IComputeVolumeNetwork::class
    factory { ComputeVolumeViewModel() }

    single { ComputeApiKeyHandler() }
    single { ComputeApiKeyRepository().clearOnTenantSwitch { clear() } }
    single { ComputeApiKeyNetwork() } bind IComputeApiKeyNetwork::class
    factory { ComputeApiKeyViewModel() }

    single { MarketplaceHandler() }
    single { ComputeMarketplaceRepository().clearOnTenantSwitch { clear() } }
    single { ComputeMarketplaceNetwork() } bind IComputeMarketplaceNetwork::class
    factory { MarketplaceViewModel() }

    // Billing follows the same four-part pattern as the groups above. A new feature added here
    // needs the clearOnTenantSwitch hook on its repository too, or that repository will not be
    // cleared on a tenant switch.
    single { BillingHandler() }
    single { BillingRepository().clearOnTenantSwitch { clear() } }
    single { BillingNetwork() } bind IBillingNetwork::class
    // Because Koin does not track factory instances, releasing a billing view model is up to
    // whoever obtained it.
    factory { BillingViewModel() }
}
