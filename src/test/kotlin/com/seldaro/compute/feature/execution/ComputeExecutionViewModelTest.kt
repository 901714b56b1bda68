/*
 * Tests listing executions by job and by node through the execution view model. Jobs get a random
 * command through StandIn.agent and are then driven by a node registered per test. The node polls,
 * pushes one log line and reports a result with a chosen exit code. A retry between two runs makes
 * a second attempt of the same job. Unknown ids are expected to fail and set the view model's
 * error text.
 */
package com.seldaro.compute.feature.execution

import com.seldaro.compute.StandIn
import com.seldaro.compute.await
import com.seldaro.compute.feature.execution.model.ListExecutionsByJobRequest
import com.seldaro.compute.feature.execution.model.ListExecutionsByNodeRequest
import com.seldaro.compute.feature.execution.viewModel.ComputeExecutionViewModel
import com.seldaro.compute.feature.job.model.RetryComputeJobRequest
import com.seldaro.compute.feature.job.model.SubmitComputeJobRequest
import com.seldaro.compute.feature.job.model.SubmitComputeJobResponse
import org.koin.mp.KoinPlatform
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ComputeExecutionViewModelTest {

    private fun viewModel(): ComputeExecutionViewModel {
        StandIn.baseUrl
        return KoinPlatform.getKoin().get()
    }

    private fun submit(): String =
        StandIn.agent<SubmitComputeJobRequest, SubmitComputeJobResponse>("", "/jobs/submit",
            SubmitComputeJobRequest(command = "echo ${UUID.randomUUID()}")).payload!!.jobId

    /** A node that takes every queued job on a poll (older jobs of other tests included), so [jobId] is surely among them. */
    private fun run(node: Pair<String, String>, jobId: String, exitCode: Int) {
        val (nodeId, key) = node
        // The test fails at once if this poll did not hand out the job; the steps below need the
        // node to hold it.
        assertTrue(StandIn.poll(nodeId, key).any { it.jobId == jobId })
        StandIn.pushLogs(nodeId, key, jobId, listOf("working"))
        StandIn.submitResult(nodeId, key, jobId, exitCode)
    }

    @Test
    fun listByJobHoldsEachAttemptOfTheJob() {
        val vm = viewModel()
        val node = StandIn.registerNode("exec-${UUID.randomUUID()}", maxConcurrentJobs = 10_000)
        val jobId = submit()
        run(node, jobId, exitCode = 3)
        // The retry only succeeds because the first run left the job FAILED. That gives the second
        // poll a new attempt of the same job.
        StandIn.agentRaw("", "/jobs/retry", RetryComputeJobRequest(jobId))
        run(node, jobId, exitCode = 0)

        assertTrue(StandIn.call { vm.listByJob(ListExecutionsByJobRequest(jobId), it) })
        // The predicate waits until every entry belongs to this job, so a list left from an
        // earlier call is not read.
        val executions = vm.allExecutions.await { list -> list.isNotEmpty() && list.all { it.jobId == jobId } }
        // Attempt 1 ended with exit code 3 and is FAILED. The retry made attempt 2, which ended
        // with 0 and is SUCCESS.
        assertEquals(listOf(1 to "FAILED", 2 to "SUCCESS"), executions.map { it.attemptNumber to it.status })
        assertEquals(listOf(3, 0), executions.map { it.exitCode })
        assertTrue(executions.all { it.nodeId == node.first && it.durationMs == 1_000L })

        assertFalse(StandIn.call { vm.listByJob(ListExecutionsByJobRequest("job_unknown"), it) })
        assertEquals("Failed to list executions", vm.error.await { it != null })
    }

    @Test
    fun listByNodeHoldsTheNodesNewestExecutionsUpToTheLimit() {
        val vm = viewModel()
        val node = StandIn.registerNode("exec-${UUID.randomUUID()}", maxConcurrentJobs = 10_000)
        val first = submit()
        run(node, first, exitCode = 0)
        val second = submit()
        run(node, second, exitCode = 1)

        assertTrue(StandIn.call { vm.listByNode(ListExecutionsByNodeRequest(node.first, limit = 2), it) })
        // The newest execution comes first, so the list is ready once its head is the second job.
        // The node is new to this test, so with limit = 2 the list holds exactly its two runs.
        val executions = vm.allExecutions.await { list -> list.firstOrNull()?.jobId == second }
        assertEquals(listOf(second to "FAILED", first to "SUCCESS"), executions.map { it.jobId to it.status })
        assertTrue(executions.all { it.nodeId == node.first })

        assertFalse(StandIn.call { vm.listByNode(ListExecutionsByNodeRequest("node_unknown"), it) })
        assertEquals("Failed to list executions", vm.error.await { it != null })
    }
}
