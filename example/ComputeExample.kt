// An example caller of this library. Start the stand-in server first (README), then run this.
package example

import com.seldaro.compute.di.computeModule
import com.seldaro.compute.feature.job.handler.ComputeJobHandler
import com.seldaro.compute.feature.job.model.ListComputeJobsRequest
import com.seldaro.compute.feature.job.model.SubmitComputeJobRequest
import com.seldaro.compute.feature.job.viewModel.ComputeJobViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.context.startKoin
import org.koin.mp.KoinPlatform
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * Koin has to be started with computeModule before the get below, because that get resolves from
 * the global Koin instance started here.
 */
fun main() {
    startKoin { modules(computeModule) }
    val viewModel = KoinPlatform.getKoin().get<ComputeJobViewModel>()
    ComputeJobHandler.shared().setup(viewModel)

    // Each callback completes a future so main can block on it; get waits at most 10 seconds and
    // throws TimeoutException if the callback never fires.
    val submitted = CompletableFuture<Boolean>()
    viewModel.submitJob(
        SubmitComputeJobRequest(command = "python3", args = listOf("train.py", "--epochs", "3"), tags = listOf("example"))
    ) { submitted.complete(it) }
    // The error flow is read only when the callback reported false.
    println("submitJob: ${if (submitted.get(10, TimeUnit.SECONDS)) "ok" else viewModel.error.value}")

    val listed = CompletableFuture<Boolean>()
    viewModel.listJobs(ListComputeJobsRequest(page = 1, limit = 10)) { listed.complete(it) }
    println("listJobs: ${if (listed.get(10, TimeUnit.SECONDS)) "ok" else viewModel.error.value}")

    runBlocking {
        // Suspends until pagination leaves null; withTimeout cancels with
        // TimeoutCancellationException after 10 000 ms.
        withTimeout(10_000) { viewModel.pagination.first { it != null } }
        // The callBack fires before the repository is written, so wait for the current job too.
        val job = withTimeout(10_000) { viewModel.currentJob.first { it != null } }!!
        println("current job: ${job.jobId} ${job.status} ${job.command} ${job.args.joinToString(" ")}")
    }
    viewModel.allJobs.value.forEach { println("listed: ${it?.jobId} ${it?.status} ${it?.queuedAt} ${it?.command}") }
    println("page: ${viewModel.pagination.value}")
    // exitProcess stops the JVM with status 0 even while coroutine or Koin-held threads are still
    // running.
    exitProcess(0)
}
