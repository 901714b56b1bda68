package com.seldaro.compute.feature.node.network

import com.seldaro.compute.feature.node.model.NodeActionRequest
import com.seldaro.compute.feature.node.model.NodeActionResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.network.rest.BaseNetwork

/**
 * Live `compute` network implementation. Resolves paths against the compute API via
 * [SeldaroConfig].
 *
 * Endpoint contracts:
 *  POST /nodes/resume         → NodeActionResponse
 */
class ComputeNodeNetwork : BaseNetwork(), IComputeNodeNetwork {

    /**
     * The outcome arrives through onResult rather than the return value, and the response is
     * nullable, so callers must handle null.
     */
    override suspend fun resumeNode(
        request: NodeActionRequest, onResult: (NodeActionResponse?) -> Unit,
    ) = post("resumeNode", "/nodes/resume", request, onResult)
}
