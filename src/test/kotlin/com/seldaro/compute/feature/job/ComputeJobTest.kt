/*
 * Tests the compute-job view model and, in the last test, ComputeJobNetwork directly. Each action
 * goes through StandIn.call, and its effect is read from currentJob, allJobs, allUnFilteredJobs,
 * pagination, stats, liveLogs or error. The per-instance suffix u keeps commands distinct, so
 * predicates match only this test's jobs. The log test has a registered node push lines and submit
 * a result. It uses unreachable to point the API setting at a closed port, so a read fails and the
 * view model has to reconnect.
 */
package com.seldaro.compute.feature.job

import com.seldaro.compute.StandIn
import com.seldaro.compute.await
import com.seldaro.compute.feature.job.model.BulkSubmitComputeJobRequest
import com.seldaro.compute.feature.job.model.CancelComputeJobRequest
import com.seldaro.compute.feature.job.model.ComputeJob
import com.seldaro.compute.feature.job.model.ListComputeJobsRequest
import com.seldaro.compute.feature.job.model.RetrieveComputeJobRequest
import com.seldaro.compute.feature.job.model.RetryComputeJobRequest
import com.seldaro.compute.feature.job.model.SubmitComputeJobRequest
import com.seldaro.compute.feature.job.network.ComputeJobNetwork
import com.seldaro.compute.feature.job.viewModel.ComputeJobViewModel
import com.seldaro.core.error.ApiError
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.mp.KoinPlatform
import java.net.ServerSocket
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class ComputeJobTest {
    private val u = UUID.randomUUID().toString().take(8)
    /**
     * The view model is built when the test instance is created. StandIn.baseUrl is read and
     * dropped, so its getter runs before Koin resolves the view model.
     */
    private val vm: ComputeJobViewModel = StandIn.baseUrl.let { KoinPlatform.getKoin().get() }

    private fun submit(command: String): ComputeJob {
        assertTrue(StandIn.call { vm.submitJob(SubmitComputeJobRequest(command = command), it) })
        return vm.currentJob.await { it?.command == command }!!
    }

    /** Runs [block] with the setting pointed at a closed local port. */
    private fun <T> unreachable(block: () -> T): T {
        val url = System.getProperty("seldaro.api.url")
        // ServerSocket(0) binds a free port and use closes it straight away, so nothing listens on
        // that port and connecting to it is refused.
        System.setProperty("seldaro.api.url", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        // The old value is restored in finally, so later calls reach the real address even when
        // block throws.
        try { return block() } finally { System.setProperty("seldaro.api.url", url) }
    }

    @Test
    fun submitJob() {
        val request = SubmitComputeJobRequest(command = "train-$u", args = listOf("--epochs", "3"), priority = 7, tags = listOf("t-$u"))
        assertTrue(StandIn.call { vm.submitJob(request, it) })
        val job = vm.currentJob.await { it?.command == "train-$u" }!!
        assertEquals(listOf("QUEUED", listOf("--epochs", "3"), 7, listOf("t-$u")), listOf(job.status, job.args, job.priority, job.tags))
        assertTrue(job.jobId.isNotEmpty())
        // A submitted job is expected first in allJobs and equal to currentJob.
        assertEquals(job, vm.allJobs.await { it.firstOrNull()?.jobId == job.jobId }.first())
    }

    @Test
    fun bulkSubmitJobs() {
        val commands = listOf("bulk-a-$u", "bulk-b-$u")
        assertTrue(StandIn.call { vm.bulkSubmitJobs(BulkSubmitComputeJobRequest(commands.map { SubmitComputeJobRequest(command = it) }), it) })
        // The bulk jobs are expected at the head of allJobs, in request order, each with its own
        // id.
        val head = vm.allJobs.await { it.take(2).map { job -> job?.command } == commands }.take(2)
        assertEquals(listOf("QUEUED", "QUEUED"), head.map { it?.status })
        assertEquals(2, head.map { it?.jobId }.distinct().size)
    }

    @Test
    fun retrieveJob() {
        val first = submit("retrieve-a-$u")
        submit("retrieve-b-$u")
        assertTrue(StandIn.call { vm.retrieveJob(RetrieveComputeJobRequest(first.jobId), it) })
        assertEquals(first, vm.currentJob.await { it?.jobId == first.jobId })
        assertFalse(StandIn.call { vm.retrieveJob(RetrieveComputeJobRequest("job_missing_$u"), it) })
        assertEquals("Failed to retrieve job", vm.error.await { it != null })
    }

    @Test
    fun cancelJob() {
        val job = submit("cancel-$u")
        assertTrue(StandIn.call { vm.cancelJob(CancelComputeJobRequest(job.jobId), it) })
        vm.allJobs.await { jobs -> jobs.any { it?.jobId == job.jobId && it.status == "CANCELLED" } }
        assertEquals("CANCELLED", vm.currentJob.await { it?.status == "CANCELLED" }?.status)
        // A finished job can't be cancelled again.
        assertFalse(StandIn.call { vm.cancelJob(CancelComputeJobRequest(job.jobId), it) })
        assertEquals("Failed to cancel job", vm.error.await { it != null })
    }

    @Test
    fun retryJob() {
        val job = submit("retry-$u")
        assertFalse(StandIn.call { vm.retryJob(RetryComputeJobRequest(job.jobId), it) }) // still QUEUED
        assertTrue(StandIn.call { vm.cancelJob(CancelComputeJobRequest(job.jobId), it) })
        vm.allJobs.await { jobs -> jobs.any { it?.jobId == job.jobId && it.status == "CANCELLED" } }
        assertTrue(StandIn.call { vm.retryJob(RetryComputeJobRequest(job.jobId), it) })
        // Retrying the cancelled job puts it back to QUEUED with retryCount raised to 1.
        vm.allJobs.await { jobs -> jobs.any { it?.jobId == job.jobId && it.status == "QUEUED" && it.retryCount == 1 } }
    }

    @Test
    fun listJobsWithPaging() {
        val commands = (1..3).map { "list-$it-$u" }
        commands.forEach { submit(it) }
        assertTrue(StandIn.call { vm.listJobs(ListComputeJobsRequest(page = 1, limit = 2), it) })
        // The list is newest first. Page 1 of size 2 holds commands 3 and 2, and page 2 starts
        // with command 1. This assumes no other job was submitted in between.
        assertEquals(listOf(commands[2], commands[1]), vm.allJobs.await { it.size == 2 }.map { it?.command })
        assertTrue(StandIn.call { vm.listJobs(ListComputeJobsRequest(page = 2, limit = 2), it) })
        val page = vm.pagination.await { it?.page == 2 }!!
        assertEquals(commands[0], vm.allJobs.value.first()?.command)
        assertEquals(vm.allJobs.value, vm.allUnFilteredJobs.value)
        assertEquals(2, page.limit)
        // hasMore must be true exactly when more than page × limit = 4 jobs exist.
        assertTrue(page.total >= 3 && page.hasMore == page.total > 4)
    }

    @Test
    fun refreshStats() {
        assertTrue(StandIn.call { vm.refreshStats(it) })
        val before = vm.stats.await { it != null }!!
        submit("stats-$u")
        assertTrue(StandIn.call { vm.refreshStats(it) })
        val after = vm.stats.await { it!!.totalJobs == before.totalJobs + 1 }!!
        assertEquals(before.queuedJobs + 1, after.queuedJobs)
    }

    @Test
    fun searchListedJobs() {
        submit("search-$u-alpha")
        submit("search-$u-beta")
        assertTrue(StandIn.call { vm.listJobs(ListComputeJobsRequest(page = 1, limit = 50), it) })
        vm.allUnFilteredJobs.await { jobs -> jobs.any { it?.command == "search-$u-beta" } }
        vm.changeSearchQuery("$u-BETA")
        // Search ignores case: the query $u-BETA finds only the lower-case beta command. The wait
        // predicate only accepts lists made of this test's commands.
        assertEquals(listOf("search-$u-beta"), vm.allJobs.await { jobs -> jobs.all { it?.command?.contains(u) == true } }.map { it?.command })
        vm.changeSearchQuery("")
        // An empty query makes allJobs equal the unfiltered list again.
        assertEquals(vm.allUnFilteredJobs.value, vm.allJobs.await { it.size > 1 })
        vm.searchQuery.await { it == "" }
    }

    @Test
    fun streamLogsInOrderReconnectingUntilTheResult() {
        val job = submit("logs-$u")
        val (node, key) = StandIn.registerNode("node-$u", maxConcurrentJobs = 10_000)
        assertTrue(StandIn.poll(node, key).any { it.jobId == job.jobId })
        // Streaming starts after the node has taken the job but before any line is pushed, so the
        // view model has to pick up lines that arrive later.
        vm.streamLogs(job.jobId)
        StandIn.pushLogs(node, key, job.jobId, listOf("one", "two", "three"))
        assertEquals(listOf("one", "two", "three"), vm.liveLogs.await { it.size >= 3 })
        // A failed read is reported and retried after a backoff.
        unreachable { assertEquals("Log stream disconnected — reconnecting…", vm.error.await { it != null }) }
        StandIn.pushLogs(node, key, job.jobId, listOf("four"))
        // Back on the real address, the reconnected stream adds the new line after the three
        // already seen. The exact four-line match shows that none were repeated.
        assertEquals(listOf("one", "two", "three", "four"), vm.liveLogs.await { it.size >= 4 })
        // A successful reconnect clears error back to null.
        assertEquals(null, vm.error.await { it == null })
        // Once the result is in, the stream ends.
        StandIn.submitResult(node, key, job.jobId, exitCode = 0)
        // A new stream from the network layer must end by itself once the result is in, and it
        // yields the whole log from the start. withTimeout fails the test after 10 seconds.
        val lines = runBlocking { withTimeout(10_000) { ComputeJobNetwork.shared().streamJobLogs(job.jobId).toList() } }
        assertEquals(listOf("one", "two", "three", "four"), lines)
        // Streaming is stopped first, so the stream cannot add lines while the appends below run.
        vm.stopStreaming()
        // Lines appended in quick succession all land, in their order.
        val many = (1..2_000).map { "line $it" }
        many.forEach { vm.appendLiveLogs(listOf(it)) }
        assertEquals(lines + many, vm.liveLogs.await { it.size >= lines.size + many.size })
    }

    @Test
    fun asyncMembersAnswerResponsesOrTypedErrors() = runBlocking<Unit> {
        val network = ComputeJobNetwork.shared()
        val job = network.submitJobAsync(SubmitComputeJobRequest(command = "async-$u")).getOrThrow().payload!!
        // Two requests with only default fields still create two jobs.
        assertEquals(2, network.bulkSubmitJobAsync(BulkSubmitComputeJobRequest(List(2) { SubmitComputeJobRequest() })).getOrThrow().payload.size)
        assertEquals(job, network.retrieveJobAsync(RetrieveComputeJobRequest(job.jobId)).getOrThrow().payload)
        assertEquals("CANCELLED", network.cancelJobAsync(CancelComputeJobRequest(job.jobId)).getOrThrow().payload?.status)
        // The job was just cancelled, so it can be retried and its retryCount becomes 1.
        assertEquals(1, network.retryJobAsync(RetryComputeJobRequest(job.jobId)).getOrThrow().payload?.retryCount)
        // Index 2 is the job from the start, because the two bulk jobs came after it and the list
        // is newest first. This assumes no other job was submitted in between.
        assertEquals(job.jobId, network.listJobsAsync(ListComputeJobsRequest(limit = 3)).getOrThrow().payload[2].jobId)
        assertTrue(network.getStatsAsync().getOrThrow().totalJobs >= 3)
        val missing = network.retrieveJobAsync(RetrieveComputeJobRequest("job_missing_$u")).exceptionOrNull()
        // A missing job comes back as ApiError.Server with status 404 and a message naming the id.
        assertEquals(404, assertIs<ApiError.Server>(missing).statusCode)
        assertTrue(missing.message.contains("job_missing_$u"))
        // With the closed port the call gets no response, and the failure arrives as
        // ApiError.Network.
        assertIs<ApiError.Network>(unreachable { runBlocking { network.getStatsAsync() } }.exceptionOrNull())
    }
}
