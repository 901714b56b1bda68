/*
 * Tests credit balances and the credit ledger through the credit view model. A brand-new business
 * id is expected to start with a grant of 1,000 credits. Charges go to the default business, the
 * request with no business id, by running a real job. chargedJob submits through the network layer
 * directly and has a registered node poll the job and report success. The tests then re-read the
 * balance or ledger and compare it with earlier values.
 */
package com.seldaro.compute.feature.credit

import com.seldaro.compute.StandIn
import com.seldaro.compute.await
import com.seldaro.compute.feature.credit.model.ListCreditLedgerRequest
import com.seldaro.compute.feature.credit.model.RetrieveCreditBalanceRequest
import com.seldaro.compute.feature.credit.viewModel.ComputeCreditViewModel
import com.seldaro.compute.feature.job.model.SubmitComputeJobRequest
import com.seldaro.compute.feature.job.network.ComputeJobNetwork
import kotlinx.coroutines.runBlocking
import org.koin.mp.KoinPlatform
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ComputeCreditViewModelTest {

    private fun viewModel(): ComputeCreditViewModel {
        StandIn.baseUrl
        return KoinPlatform.getKoin().get()
    }

    /** A job needing [cpu] CPUs that a node runs for a second: [cpu] credits charged to the default business. */
    private fun chargedJob(cpu: Int): String {
        StandIn.baseUrl
        val request = SubmitComputeJobRequest(command = "echo credit", requiredCpu = cpu)
        val jobId = runBlocking { ComputeJobNetwork.shared().submitJobAsync(request) }.getOrThrow().payload!!.jobId
        val (nodeId, key) = StandIn.registerNode("credit-${UUID.randomUUID()}", maxConcurrentJobs = 1_000)
        // check stops the test if this node's poll did not hand out the job, because the charge
        // depends on the job running. The large maxConcurrentJobs lets one poll take this job
        // along with others still queued.
        check(StandIn.poll(nodeId, key).any { it.jobId == jobId })
        StandIn.submitResult(nodeId, key, jobId, exitCode = 0)
        return jobId
    }

    @Test
    fun balanceIsTheGrantOfANewBusinessAndFallsByAChargedJob() {
        val vm = viewModel()
        val business = "biz-${UUID.randomUUID()}"
        assertTrue(StandIn.call { vm.retrieveBalance(RetrieveCreditBalanceRequest(business, "user-1"), it) })
        val fresh = vm.balance.await { it?.businessId == business }!!
        assertEquals(1_000, fresh.balance)
        assertEquals(0, fresh.lifetimeUsed)

        assertTrue(StandIn.call { vm.retrieveBalance(RetrieveCreditBalanceRequest(), it) })
        // Waiting for a businessId other than the new one makes sure the default business's answer
        // has replaced the earlier value before it is used as the baseline.
        val before = vm.balance.await { it?.businessId != business }!!
        chargedJob(cpu = 3)
        assertTrue(StandIn.call { vm.retrieveBalance(RetrieveCreditBalanceRequest(), it) })
        // The test waits for lifetimeUsed to move, so it does not read a stale answer. With cpu =
        // 3, the balance falls by 3 and lifetimeUsed rises by 3, for example from 990/10 to
        // 987/13.
        val after = vm.balance.await { it?.lifetimeUsed != before.lifetimeUsed }!!
        assertEquals(before.balance - 3, after.balance)
        assertEquals(before.lifetimeUsed + 3, after.lifetimeUsed)
    }

    @Test
    fun ledgerHoldsTheGrantOfANewBusinessAndTheUseOfAChargedJob() {
        val vm = viewModel()
        val business = "biz-${UUID.randomUUID()}"
        assertTrue(StandIn.call { vm.listLedger(ListCreditLedgerRequest(business), it) })
        // A new business's ledger is expected to hold exactly one entry, the opening grant, so the
        // balance after it equals its amount.
        val grant = vm.ledger.await { entries -> entries.any { it.businessId == business } }.single()
        assertEquals("GRANT", grant.entryType)
        assertEquals(1_000, grant.amount)
        assertEquals(1_000, grant.balanceAfter)

        val jobId = chargedJob(cpu = 2)
        assertTrue(StandIn.call { vm.listLedger(ListCreditLedgerRequest(), it) })
        val use = vm.ledger.await { entries -> entries.any { it.relatedJobId == jobId } }.single { it.relatedJobId == jobId }
        assertEquals("USE", use.entryType)
        assertEquals(-2, use.amount)
    }
}
