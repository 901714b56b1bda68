/*
 * Holds in-memory state for compute nodes as MutableStateFlows. Each flow is exposed read-only as
 * a StateFlow and written through an internal suspend emit method, so only code in the same module
 * can change it. The node list is kept twice, as a filtered list and as the full unfiltered
 * dataset, next to the search query, selected node, last generated API key, loading, error and
 * pagination state. selectNode stores the selection asynchronously on the repository's own scope,
 * while clear resets all eight flows synchronously to their initial values.
 */
package com.seldaro.compute.feature.node.repository

import com.seldaro.compute.feature.job.repository.PaginationState
import com.seldaro.compute.feature.node.model.ComputeNode
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ComputeNodeRepository {

    /**
     * SupervisorJob keeps one failed launch from cancelling the whole scope, and the handler logs
     * uncaught exceptions under this tag.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
                Dispatchers.Default +
                SeldaroScope.loggingExceptionHandler("ComputeNodeRepository")
    )

    // Search query for filtering
    private val _searchQueryState = MutableStateFlow("")
    val searchQuery: StateFlow<String> get() = _searchQueryState
    internal suspend fun emitSearchQuery(value: String) {
        _searchQueryState.emit(value)
    }

    // Filtered nodes
    private val _allNodesState = MutableStateFlow<List<ComputeNode>>(arrayListOf())
    val allNodes: StateFlow<List<ComputeNode>> get() = _allNodesState
    internal suspend fun emitAllNodes(value: List<ComputeNode>) {
        _allNodesState.emit(value)
    }

    // Unfiltered nodes (full dataset)
    private val _allUnFilteredNodesState = MutableStateFlow(arrayListOf<ComputeNode>())
    /**
     * Unlike allNodes, this is typed as ArrayList, so emitters must pass an ArrayList rather than
     * any List.
     */
    val allUnFilteredNodes: StateFlow<ArrayList<ComputeNode>> get() = _allUnFilteredNodesState
    internal suspend fun emitAllUnFilteredNodes(value: ArrayList<ComputeNode>) {
        _allUnFilteredNodesState.emit(value)
    }

    // Currently selected node
    private val _currentNodeState = MutableStateFlow<ComputeNode?>(null)
    val currentNode: StateFlow<ComputeNode?> get() = _currentNodeState
    internal suspend fun emitCurrentNode(value: ComputeNode?) {
        _currentNodeState.emit(value)
    }

    /**
     * Returns before the node is stored, so reading currentNode right after this call may still
     * give the previous node; emitCurrentNode from a coroutine avoids that.
     */
    fun selectNode(node: ComputeNode) {
        scope.launch {
            _currentNodeState.emit(node)
        }
    }

    // Last generated API key
    private val _lastGeneratedApiKeyState = MutableStateFlow<String?>(null)
    val lastGeneratedApiKey: StateFlow<String?> get() = _lastGeneratedApiKeyState
    internal suspend fun emitLastGeneratedApiKey(value: String?) {
        _lastGeneratedApiKeyState.emit(value)
    }

    // Loading state
    private val _isLoadingState = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> get() = _isLoadingState
    internal suspend fun emitIsLoading(value: Boolean) {
        _isLoadingState.emit(value)
    }

    // Error state
    private val _errorState = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> get() = _errorState
    internal suspend fun emitError(value: String?) {
        _errorState.emit(value)
    }

    // Pagination state
    private val _paginationState = MutableStateFlow(PaginationState())
    val pagination: StateFlow<PaginationState> get() = _paginationState
    internal suspend fun emitPagination(value: PaginationState) {
        _paginationState.emit(value)
    }

    /**
     * Assigns values directly instead of emitting, so it can be called without a coroutine.
     */
    fun clear() {
        _searchQueryState.value = ""
        _allNodesState.value = arrayListOf()
        _allUnFilteredNodesState.value = arrayListOf()
        _currentNodeState.value = null
        _lastGeneratedApiKeyState.value = null
        _isLoadingState.value = false
        _errorState.value = null
        _paginationState.value = PaginationState()
    }
}
