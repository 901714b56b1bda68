/*
 * Tests the schedule view model: listing, creating, pausing, resuming, deleting and running a
 * schedule now. request builds each schedule with a random name that also appears in args and env,
 * so values can be traced from schedule to job. created waits for currentSchedule to carry that
 * name. listed waits until allSchedules holds the entry with that id meeting a given condition,
 * then returns that single entry. runNow goes through StandIn.answer, which returns the value
 * handed to the callback: the job, or null on failure.
 */
package com.seldaro.compute.feature.schedule

import com.seldaro.compute.StandIn
import com.seldaro.compute.await
import com.seldaro.compute.feature.job.model.ComputeJob
import com.seldaro.compute.feature.schedule.model.ComputeSchedule
import com.seldaro.compute.feature.schedule.model.CreateComputeScheduleRequest
import com.seldaro.compute.feature.schedule.model.ListComputeSchedulesRequest
import com.seldaro.compute.feature.schedule.model.ScheduleActionRequest
import com.seldaro.compute.feature.schedule.model.ScheduleResponse
import com.seldaro.compute.feature.schedule.viewModel.ComputeScheduleViewModel
import org.koin.mp.KoinPlatform
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ComputeScheduleViewModelTest {

    private val vm: ComputeScheduleViewModel = StandIn.baseUrl.let { KoinPlatform.getKoin().get() }

    /**
     * Every field is set to a non-default value, such as priority 7 and label gpu, so the job made
     * by runNow can be compared field by field.
     */
    private fun request(name: String = "sch-${UUID.randomUUID()}") = CreateComputeScheduleRequest(
        name = name, cronExpression = "*/5 * * * *", command = "echo", args = listOf(name),
        dockerImage = "alpine:3", env = mapOf("RUN" to name), priority = 7, labels = listOf("gpu"),
    )

    /** Creates a schedule through the view model and answers it as the repository holds it. */
    private fun created(): ComputeSchedule {
        val req = request()
        assertTrue(StandIn.call { vm.createSchedule(req, it) })
        return vm.currentSchedule.await { it?.name == req.name }!!
    }

    private fun listed(id: String, accept: (ComputeSchedule) -> Boolean = { true }): ComputeSchedule =
        vm.allSchedules.await { list -> list.any { it.scheduleId == id && accept(it) } }.single { it.scheduleId == id }

    @Test
    fun listSchedulesHoldsSchedulesCreatedOnTheBackEnd() {
        val req = request()
        // This schedule is created through StandIn.agent, not the view model, so only
        // listSchedules can bring it into allSchedules.
        val stored = StandIn.agent<CreateComputeScheduleRequest, ScheduleResponse>("", "/schedules/create", req).payload!!
        assertTrue(StandIn.call { vm.listSchedules(ListComputeSchedulesRequest(), it) })
        assertEquals(req.cronExpression, listed(stored.scheduleId).cronExpression)
    }

    @Test
    fun createScheduleIsActiveCurrentAndFirstInTheList() {
        val schedule = created()
        assertEquals("ACTIVE", schedule.status)
        assertEquals(schedule, vm.allSchedules.await { it.firstOrNull()?.scheduleId == schedule.scheduleId }.first())
    }

    @Test
    fun pauseResumeDeleteReplaceAndRemoveTheSchedule() {
        val id = created().scheduleId
        assertTrue(StandIn.call { vm.pauseSchedule(ScheduleActionRequest(id), it) })
        listed(id) { it.status == "PAUSED" }
        assertTrue(StandIn.call { vm.resumeSchedule(ScheduleActionRequest(id), it) })
        listed(id) { it.status == "ACTIVE" }
        assertTrue(StandIn.call { vm.deleteSchedule(ScheduleActionRequest(id), it) })
        // Deleting removes the entry from allSchedules rather than marking it with a status.
        vm.allSchedules.await { list -> list.none { it.scheduleId == id } }
        assertFalse(StandIn.call { vm.deleteSchedule(ScheduleActionRequest("sch-unknown-$id"), it) })
        assertEquals("Failed to delete schedule", vm.error.await { it != null })
    }

    @Test
    fun runNowHandsOverTheJobSubmittedFromTheScheduleSpec() {
        val schedule = created()
        val job = StandIn.answer<ComputeJob?> { vm.runNow(ScheduleActionRequest(schedule.scheduleId), it) }!!
        assertTrue(StandIn.call { vm.listSchedules(ListComputeSchedulesRequest(), it) })
        // After one run, the listed schedule shows totalRuns 1 and lastJobId set to the job's id.
        val ran = listed(schedule.scheduleId) { it.totalRuns == 1L }
        assertEquals(job.jobId, ran.lastJobId)
        // The job copies the schedule's spec and is marked with source SCHEDULE. Its queuedAt
        // equals the schedule's lastRunAt.
        assertEquals(
            listOf(schedule.command, schedule.args, schedule.dockerImage, schedule.env, 7, schedule.labels, "SCHEDULE", job.queuedAt),
            listOf(job.command, job.args, job.dockerImage, job.environmentVariables, job.priority, job.labels, job.source, ran.lastRunAt),
        )
        // An unknown schedule hands null to the callback and sets the error text.
        assertEquals(null, StandIn.answer<ComputeJob?> { vm.runNow(ScheduleActionRequest("sch-unknown-${schedule.scheduleId}"), it) })
        assertEquals("Failed to run schedule", vm.error.await { it != null })
    }
}
