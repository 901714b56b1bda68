/*
 * Holds the compute API base path and the route suffixes for listing, creating and deleting
 * volumes.
 */
package com.seldaro.compute.feature.volume.event

object ComputeVolumeEvent {
    const val api = "/api/compute"
    const val listVolumes = "/volumes/list"
    const val createVolume = "/volumes/create"
    const val deleteVolume = "/volumes/delete"
}
