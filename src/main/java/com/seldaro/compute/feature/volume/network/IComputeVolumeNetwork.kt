/*
 * Network contract for listing, creating and deleting compute volumes. Each suspend call hands its
 * result to an onResult callback instead of returning it, and that result may be null.
 */
package com.seldaro.compute.feature.volume.network

import com.seldaro.compute.feature.volume.model.CreateVolumeRequest
import com.seldaro.compute.feature.volume.model.ListVolumesRequest
import com.seldaro.compute.feature.volume.model.ListVolumesResponse
import com.seldaro.compute.feature.volume.model.VolumeActionRequest
import com.seldaro.compute.feature.volume.model.VolumeResponse

interface IComputeVolumeNetwork {
    suspend fun listVolumes(
        request: ListVolumesRequest,
        onResult: (ListVolumesResponse?) -> Unit
    )

    suspend fun createVolume(
        request: CreateVolumeRequest,
        onResult: (VolumeResponse?) -> Unit
    )

    /**
     * Deletion takes a generic action request and answers with the same single-volume response
     * type as creation.
     */
    suspend fun deleteVolume(
        request: VolumeActionRequest,
        onResult: (VolumeResponse?) -> Unit
    )
}
