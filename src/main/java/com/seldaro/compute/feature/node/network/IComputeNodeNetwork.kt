/*
 * Declares the network calls for compute nodes: listing, four per-node actions, and API key
 * rotation. Each is a suspend function that hands its outcome to a callback instead of returning
 * it, and every callback takes a nullable response, so callers must handle null.
 */
package com.seldaro.compute.feature.node.network

import com.seldaro.compute.feature.node.model.ListComputeNodesRequest
import com.seldaro.compute.feature.node.model.ListComputeNodesResponse
import com.seldaro.compute.feature.node.model.NodeActionRequest
import com.seldaro.compute.feature.node.model.NodeActionResponse
import com.seldaro.compute.feature.node.model.RotateNodeKeyRequest
import com.seldaro.compute.feature.node.model.RotateNodeKeyResponse

interface IComputeNodeNetwork {
    suspend fun listNodes(request: ListComputeNodesRequest, onResult: (ListComputeNodesResponse?) -> Unit)
    /**
     * Drain, pause, resume and delete share NodeActionRequest and NodeActionResponse and differ
     * only by method.
     */
    suspend fun drainNode(request: NodeActionRequest, onResult: (NodeActionResponse?) -> Unit)
    suspend fun pauseNode(request: NodeActionRequest, onResult: (NodeActionResponse?) -> Unit)
    suspend fun resumeNode(request: NodeActionRequest, onResult: (NodeActionResponse?) -> Unit)
    suspend fun deleteNode(request: NodeActionRequest, onResult: (NodeActionResponse?) -> Unit)

    /**
     * Rotates the API key for a compute node.
     */
    suspend fun rotateKey(request: RotateNodeKeyRequest, onResult: (RotateNodeKeyResponse?) -> Unit)
}
