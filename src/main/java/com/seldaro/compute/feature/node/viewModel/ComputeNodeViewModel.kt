/*
 * Manages compute nodes through ComputeNodeRepository: paged listing, a client-side search, the
 * drain, pause and resume actions, deletion and node key rotation. Two node lists are kept:
 * allUnFilteredNodes holds the last fetched page, and allNodes holds what the search lets through.
 * Each network call first sets loading and clears the error in a launched coroutine, then sends
 * the request. On reply it clears loading, calls callBack and launches the state write, so
 * callBack runs before the flows change. Drain, pause and resume share nodeActionFinished for
 * their replies.
 */
package com.seldaro.compute.feature.node.viewModel

import com.seldaro.compute.feature.job.repository.PaginationState
import com.seldaro.compute.feature.node.model.ComputeNode
import com.seldaro.compute.feature.node.model.ListComputeNodesRequest
import com.seldaro.compute.feature.node.model.NodeActionRequest
import com.seldaro.compute.feature.node.model.NodeActionResponse
import com.seldaro.compute.feature.node.model.RotateNodeKeyRequest
import com.seldaro.compute.feature.node.network.ComputeNodeNetwork
import com.seldaro.compute.feature.node.repository.ComputeNodeRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ComputeNodeViewModel : AppViewModel() {
    companion object {
        private const val TAG = "ComputeNodeViewModel"
    }

    val repository: ComputeNodeRepository = SeldaroKoin.get()

    val allNodes: StateFlow<List<ComputeNode>> get() = repository.allNodes
    /**
     * Kept as its own ArrayList copy of the fetched page, so narrowing allNodes by search never
     * changes it.
     */
    val allUnFilteredNodes: StateFlow<ArrayList<ComputeNode>> get() = repository.allUnFilteredNodes
    val currentNode: StateFlow<ComputeNode?> get() = repository.currentNode
    val searchQuery: StateFlow<String> get() = repository.searchQuery
    val lastGeneratedApiKey: StateFlow<String?> get() = repository.lastGeneratedApiKey
    val nodeIsLoading: StateFlow<Boolean> get() = repository.isLoading
    val error: StateFlow<String?> get() = repository.error
    val pagination: StateFlow<PaginationState> get() = repository.pagination

    /**
     * The query is stored and the search run in two separate launches; performSearch gets value
     * directly, so it does not wait for searchQuery to update.
     */
    override fun changeSearchQuery(value: String) {
        scope.launch { repository.emitSearchQuery(value) }
        performSearch(value)
    }

    /**
     * Always filters allUnFilteredNodes, not allNodes, so searches do not compound: after "a",
     * typing "ab" still starts from the whole page. Matching is a case-insensitive substring test
     * on id, name, status, platform, fleet or any label; e.g. "east" matches fleet "US-East".
     */
    override fun performSearch(value: String) {
        scope.launch {
            // An empty query restores the full list directly; filtering would give the same
            // result, since every string contains the empty string.
            if (value.isEmpty()) {
                // Reset to all nodes
                repository.emitAllNodes(allUnFilteredNodes.value)
            } else {
                // Filter nodes based on query
                val filtered = allUnFilteredNodes.value.filter { node ->
                    node.nodeId.contains(value, ignoreCase = true) ||
                            node.name.contains(value, ignoreCase = true) ||
                            node.status.contains(value, ignoreCase = true) ||
                            node.platform.contains(value, ignoreCase = true) ||
                            node.fleet.contains(value, ignoreCase = true) ||
                            node.labels.any { it.contains(value, ignoreCase = true) }
                }
                repository.emitAllNodes(filtered)
            }
        }
    }

    fun listNodes(request: ListComputeNodesRequest, callBack: (Boolean) -> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeNodeNetwork.shared().listNodes(request) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }
                // payload is non-nullable in ListComputeNodesResponse, so it is null only when the
                // whole response is; an empty page still counts as success.
                val payload = response?.payload
                if (payload != null) {
                    callBack(true)
                    scope.launch {
                        // allNodes gets the whole page even while searchQuery is set; the query is
                        // not reapplied until performSearch runs again.
                        repository.emitAllNodes(payload)
                        repository.emitAllUnFilteredNodes(ArrayList(payload))
                        // Pagination is copied from the reply, whose defaults are page 1, limit
                        // 50, total 0 and hasMore false when keys are missing.
                        repository.emitPagination(
                            PaginationState(
                                page = response.page,
                                limit = response.limit,
                                total = response.total,
                                hasMore = response.hasMore
                            )
                        )
                    }
                } else {
                    SeldaroLogger.e(TAG, "listNodes: null response")
                    scope.launch { repository.emitError(response?.message ?: "Failed to list nodes") }
                    callBack(false)
                }
            }
        }
    }

    /**
     * Drain, pause and resume differ only in the network call and in the log and failure texts
     * handed to nodeActionFinished.
     */
    fun drainNode(request: NodeActionRequest, callBack: (Boolean) -> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeNodeNetwork.shared().drainNode(request) { response ->
                nodeActionFinished("drainNode", "Failed to drain node", response, callBack)
            }
        }
    }

    fun pauseNode(request: NodeActionRequest, callBack: (Boolean) -> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeNodeNetwork.shared().pauseNode(request) { response ->
                nodeActionFinished("pauseNode", "Failed to pause node", response, callBack)
            }
        }
    }

    fun resumeNode(request: NodeActionRequest, callBack: (Boolean) -> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeNodeNetwork.shared().resumeNode(request) { response ->
                nodeActionFinished("resumeNode", "Failed to resume node", response, callBack)
            }
        }
    }

    /**
     * The node in both lists, and the current node when it is this one, is replaced by the one the
     * server answered with.
     */
    private fun nodeActionFinished(
        label: String,
        failure: String,
        response: NodeActionResponse?,
        callBack: (Boolean) -> Unit,
    ) {
        stopLoading()
        scope.launch { repository.emitIsLoading(false) }
        // Success needs the updated node in payload; it replaces the entry with the same nodeId in
        // both lists, and a node that was not loaded is not added.
        response?.payload?.let { payload ->
            callBack(true)
            scope.launch {
                repository.emitAllNodes(
                    repository.allNodes.value.map { if (it.nodeId == payload.nodeId) payload else it }
                )
                // A fresh ArrayList is built so allUnFilteredNodes stays a distinct list from
                // allNodes.
                repository.emitAllUnFilteredNodes(
                    ArrayList(repository.allUnFilteredNodes.value.map { if (it.nodeId == payload.nodeId) payload else it })
                )
                if (repository.currentNode.value?.nodeId == payload.nodeId) {
                    repository.emitCurrentNode(payload)
                }
            }
        } ?: run {
            SeldaroLogger.e(TAG, "$label: null response")
            // failure is used only for a null response; a reply without payload stores its
            // message, which defaults to an empty string.
            scope.launch { repository.emitError(response?.message ?: failure) }
            callBack(false)
        }
    }

    /**
     * Only the presence of a payload is checked, and its content is not used. A deleted current
     * node is reset to null.
     */
    fun deleteNode(request: NodeActionRequest, callBack: (Boolean) -> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeNodeNetwork.shared().deleteNode(request) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }
                // The lists are filtered by the request's id.
                response?.payload?.let {
                    callBack(true)
                    scope.launch {
                        repository.emitAllNodes(repository.allNodes.value.filter { it.nodeId != request.nodeId })
                        repository.emitAllUnFilteredNodes(
                            ArrayList(repository.allUnFilteredNodes.value.filter { it.nodeId != request.nodeId })
                        )
                        if (repository.currentNode.value?.nodeId == request.nodeId) {
                            repository.emitCurrentNode(null)
                        }
                    }
                } ?: run {
                    SeldaroLogger.e(TAG, "deleteNode: null response")
                    scope.launch { repository.emitError(response?.message ?: "Failed to delete node") }
                    callBack(false)
                }
            }
        }
    }

    /**
     * A reply whose apiKey is null or empty takes the failure branch; a successful key is kept in
     * lastGeneratedApiKey for the caller to read.
     */
    fun rotateKey(request: RotateNodeKeyRequest, callBack: (Boolean) -> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeNodeNetwork.shared().rotateKey(request) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }
                val apiKey = response?.apiKey
                if (!apiKey.isNullOrEmpty()) {
                    callBack(true)
                    scope.launch { repository.emitLastGeneratedApiKey(apiKey) }
                } else {
                    SeldaroLogger.e(TAG, "rotateKey: null response")
                    scope.launch { repository.emitError(response?.message ?: "Failed to rotate node key") }
                    callBack(false)
                }
            }
        }
    }
}
