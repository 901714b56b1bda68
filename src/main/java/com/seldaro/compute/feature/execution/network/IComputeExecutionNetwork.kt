/*
 * Declares two execution listings, by job and by node, that both reply with
 * ListExecutionsResponse, or null, through onResult.
 */
package com.seldaro.compute.feature.execution.network

import com.seldaro.compute.feature.execution.model.ListExecutionsByJobRequest
import com.seldaro.compute.feature.execution.model.ListExecutionsByNodeRequest
import com.seldaro.compute.feature.execution.model.ListExecutionsResponse

interface IComputeExecutionNetwork {
    suspend fun listByJob(request: ListExecutionsByJobRequest, onResult: (ListExecutionsResponse?) -> Unit)
    suspend fun listByNode(request: ListExecutionsByNodeRequest, onResult: (ListExecutionsResponse?) -> Unit)
}
