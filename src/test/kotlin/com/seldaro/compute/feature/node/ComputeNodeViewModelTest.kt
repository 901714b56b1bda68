/*
 * Tests the compute-node view model: paging by label, status actions, key rotation and client-side
 * search. Each test registers nodes under its own random label, so listing by that label yields
 * only that test's nodes, in registration order. Several waits rely on the order in which the view
 * model publishes its flows, so one await stands for every list being written. Unknown or deleted
 * nodes are expected to fail and set the error text.
 */
package com.seldaro.compute.feature.node

import com.seldaro.compute.StandIn
import com.seldaro.compute.await
import com.seldaro.compute.feature.job.repository.PaginationState
import com.seldaro.compute.feature.node.model.HeartbeatRequest
import com.seldaro.compute.feature.node.model.ListComputeNodesRequest
import com.seldaro.compute.feature.node.model.NodeActionRequest
import com.seldaro.compute.feature.node.model.RegisterComputeNodeRequest
import com.seldaro.compute.feature.node.model.RegisterComputeNodeResponse
import com.seldaro.compute.feature.node.model.RotateNodeKeyRequest
import com.seldaro.compute.feature.node.viewModel.ComputeNodeViewModel
import org.koin.mp.KoinPlatform
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class ComputeNodeViewModelTest {

    private fun viewModel(): ComputeNodeViewModel {
        StandIn.baseUrl
        return KoinPlatform.getKoin().get()
    }

    /** Registers a node through the agent route with [label], so a list by that label holds only this test's nodes. */
    private fun register(name: String, label: String): String =
        StandIn.agent<RegisterComputeNodeRequest, RegisterComputeNodeResponse>("", "/nodes/register",
            RegisterComputeNodeRequest(name = name, labels = listOf(label))).payload!!.nodeId

    @Test
    fun listNodesPagesTheNodesOfALabel() {
        val vm = viewModel()
        val label = "lbl-${UUID.randomUUID()}"
        // ids holds the node ids in registration order, which the paging checks expect as the
        // listed order.
        val ids = (1..3).map { register("n$it-$label", label) }

        // The pagination is emitted after both lists, so once it holds this answer the lists do too.
        assertTrue(StandIn.call { vm.listNodes(ListComputeNodesRequest(label = label, page = 1, limit = 2), it) })
        // With three nodes and limit 2, page 1 holds the first two and hasMore is true. Page 2
        // holds the third and hasMore is false.
        assertEquals(PaginationState(page = 1, limit = 2, total = 3, hasMore = true), vm.pagination.await { it.limit == 2 && it.total == 3L })
        assertEquals(ids.take(2), vm.allNodes.value.map { it.nodeId })
        assertEquals(ids.take(2), vm.allUnFilteredNodes.value.map { it.nodeId })

        assertTrue(StandIn.call { vm.listNodes(ListComputeNodesRequest(label = label, page = 2, limit = 2), it) })
        assertEquals(PaginationState(page = 2, limit = 2, total = 3, hasMore = false), vm.pagination.await { it.page == 2 })
        assertEquals("ONLINE", vm.allNodes.value.single { it.nodeId == ids[2] }.status)
    }

    @Test
    fun drainPauseResumeAndDeleteChangeTheListedAndSelectedNode() {
        val vm = viewModel()
        val label = "lbl-${UUID.randomUUID()}"
        val id = register("node-$label", label)
        val other = register("other-$label", label)
        assertTrue(StandIn.call { vm.listNodes(ListComputeNodesRequest(label = label), it) })
        vm.allUnFilteredNodes.await { it.map { node -> node.nodeId } == listOf(id, other) }
        // The node is selected through the repository directly. The first listed node is id, since
        // it was registered first.
        vm.repository.selectNode(vm.allNodes.value.first())
        vm.currentNode.await { it?.nodeId == id }

        // currentNode is emitted after both lists, so awaiting it sees all three written.
        fun statusAfter(status: String) = vm.currentNode.await { it?.status == status }
        // Each status change is awaited before the next action, so the transitions DRAINING,
        // PAUSED and ONLINE are checked in that order.
        assertTrue(StandIn.call { vm.drainNode(NodeActionRequest(id), it) })
        statusAfter("DRAINING")
        assertTrue(StandIn.call { vm.pauseNode(NodeActionRequest(id), it) })
        statusAfter("PAUSED")
        assertTrue(StandIn.call { vm.resumeNode(NodeActionRequest(id), it) })
        statusAfter("ONLINE")
        // Only the acted-on node changes; the other keeps its place.
        assertEquals(listOf(id to "ONLINE", other to "ONLINE"), vm.allNodes.value.map { it.nodeId to it.status })
        // With no search query, the filtered and unfiltered lists are equal.
        assertEquals(vm.allNodes.value, vm.allUnFilteredNodes.value)

        assertTrue(StandIn.call { vm.deleteNode(NodeActionRequest(id), it) })
        // Deleting clears the selected node and removes it from both lists.
        assertEquals(null, vm.currentNode.await { it == null })
        assertEquals(listOf(other), vm.allUnFilteredNodes.value.map { it.nodeId })
        assertEquals(listOf(other), vm.allNodes.value.map { it.nodeId })

        // The server no longer knows the deleted node.
        assertFalse(StandIn.call { vm.drainNode(NodeActionRequest(id), it) })
        assertEquals("Failed to drain node", vm.error.await { it != null })
    }

    @Test
    fun rotateKeyKeepsTheNewKeyAndTheOldOneStopsWorking() {
        val vm = viewModel()
        // registerNode returns the node id and the key issued when the node was registered.
        val (id, oldKey) = StandIn.registerNode("rot-${UUID.randomUUID()}")
        assertTrue(StandIn.call { vm.rotateKey(RotateNodeKeyRequest(id), it) })
        // The predicate also rules out oldKey, so an earlier value left in lastGeneratedApiKey is
        // not taken.
        val newKey = vm.lastGeneratedApiKey.await { it != null && it != oldKey }!!
        assertNotEquals(oldKey, newKey)
        // The first element of agentRaw's pair is checked as the HTTP status. It is 401 for the
        // replaced key and 200 for the new one.
        assertEquals(401, StandIn.agentRaw(oldKey, "/nodes/heartbeat", HeartbeatRequest(nodeId = id)).first)
        assertEquals(200, StandIn.agentRaw(newKey, "/nodes/heartbeat", HeartbeatRequest(nodeId = id)).first)

        assertFalse(StandIn.call { vm.rotateKey(RotateNodeKeyRequest("node_unknown"), it) })
        assertEquals("Failed to rotate node key", vm.error.await { it != null })
    }

    @Test
    fun searchFiltersTheListedNodesAndAnEmptyQueryRestoresThem() {
        val vm = viewModel()
        val label = "lbl-${UUID.randomUUID()}"
        val gpu = register("gpu-$label", label)
        val cpu = register("cpu-$label", label)
        assertTrue(StandIn.call { vm.listNodes(ListComputeNodesRequest(label = label), it) })
        vm.allUnFilteredNodes.await { it.map { node -> node.nodeId } == listOf(gpu, cpu) }

        vm.changeSearchQuery("GPU-$label")
        // The upper-case query matches the lower-case name gpu-<label>, so search ignores case.
        // The unfiltered list still holds both nodes.
        assertEquals(listOf(gpu), vm.allNodes.await { it.size == 1 }.map { it.nodeId })
        assertEquals(listOf(gpu, cpu), vm.allUnFilteredNodes.value.map { it.nodeId })
        // searchQuery keeps the text as typed, upper case included.
        vm.searchQuery.await { it == "GPU-$label" }

        vm.changeSearchQuery("")
        // An empty query brings back both nodes in their listed order.
        assertEquals(listOf(gpu, cpu), vm.allNodes.await { it.size == 2 }.map { it.nodeId })
    }
}
