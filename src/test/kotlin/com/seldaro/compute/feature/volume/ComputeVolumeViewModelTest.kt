/*
 * Checks ComputeVolumeViewModel against the back end. Each test resolves a view model from Koin,
 * acts through it with StandIn.call, and awaits the matching state in allVolumes, currentVolume or
 * error. Volume names carry a random UUID, so each test looks only at its own volumes.
 */
package com.seldaro.compute.feature.volume

import com.seldaro.compute.StandIn
import com.seldaro.compute.await
import com.seldaro.compute.feature.volume.model.CreateVolumeRequest
import com.seldaro.compute.feature.volume.model.ListVolumesRequest
import com.seldaro.compute.feature.volume.model.VolumeActionRequest
import com.seldaro.compute.feature.volume.network.ComputeVolumeNetwork
import com.seldaro.compute.feature.volume.viewModel.ComputeVolumeViewModel
import kotlinx.coroutines.runBlocking
import org.koin.mp.KoinPlatform
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ComputeVolumeViewModelTest {

    private fun viewModel(): ComputeVolumeViewModel {
        // Read for its order alone: its value is dropped before the Koin lookup.
        StandIn.baseUrl
        return KoinPlatform.getKoin().get()
    }

    private fun name() = "vol-${UUID.randomUUID()}"

    @Test
    fun listVolumesHoldsAVolumeTheServerKeeps() {
        val vm = viewModel()
        val name = name()
        // The volume is created through ComputeVolumeNetwork directly, not through the view model,
        // so listVolumes has to fetch it from the server rather than find it in local state.
        // runBlocking waits for the suspend call, and getOrThrow turns an error result into a test
        // failure.
        val id = runBlocking { ComputeVolumeNetwork.shared().createVolumeAsync(CreateVolumeRequest(name)) }.getOrThrow().payload!!.volumeId
        assertTrue(StandIn.call { vm.listVolumes(ListVolumesRequest(), it) })
        val listed = vm.allVolumes.await { volumes -> volumes.any { it.volumeId == id } }
        assertEquals(name, listed.single { it.volumeId == id }.name)
    }

    @Test
    fun createVolumeBecomesCurrentAndFirstInTheList() {
        val vm = viewModel()
        val name = name()
        assertTrue(StandIn.call { vm.createVolume(CreateVolumeRequest(name, "scratch space"), it) })
        val created = vm.currentVolume.await { it?.name == name }!!
        assertEquals("scratch space", created.description)
        assertTrue(created.volumeId.isNotBlank())
        // The awaited condition itself is the check that the new volume heads the list.
        vm.allVolumes.await { it.firstOrNull() == created }
    }

    @Test
    fun deleteVolumeDropsItAndAnUnknownIdFails() {
        val vm = viewModel()
        val name = name()
        assertTrue(StandIn.call { vm.createVolume(CreateVolumeRequest(name), it) })
        val id = vm.currentVolume.await { it?.name == name }!!.volumeId
        // Waiting until the list holds the id first is what gives the later none check meaning.
        vm.allVolumes.await { volumes -> volumes.any { it.volumeId == id } }

        assertTrue(StandIn.call { vm.deleteVolume(VolumeActionRequest(id), it) })
        vm.allVolumes.await { volumes -> volumes.none { it.volumeId == id } }
        // Deleting the current volume must also clear currentVolume to null.
        vm.currentVolume.await { it == null }

        // The server no longer knows the id.
        assertFalse(StandIn.call { vm.deleteVolume(VolumeActionRequest(id), it) })
        assertEquals("Failed to delete volume", vm.error.await { it != null })
    }
}
