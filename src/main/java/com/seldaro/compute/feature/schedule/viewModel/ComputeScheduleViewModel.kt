/*
 * Wraps each schedule call to ComputeScheduleNetwork with loading and error bookkeeping, then
 * folds the answer into the ComputeScheduleRepository flows that the properties expose. Every
 * public call follows the same order. It calls startLoading, clears the repository error and sets
 * the loading flag, sends the request, and in the answer calls stopLoading and clears the flag. A
 * non-null payload is success: the callBack runs and the list or current schedule is updated in a
 * launched coroutine. Anything else logs, emits the response message or a fixed fallback, and
 * calls callBack with false or null. Because the emits are launched and not awaited, a callBack
 * can run before the flows show the change.
 */
package com.seldaro.compute.feature.schedule.viewModel

import com.seldaro.compute.feature.job.model.ComputeJob
import com.seldaro.compute.feature.schedule.model.ComputeSchedule
import com.seldaro.compute.feature.schedule.model.CreateComputeScheduleRequest
import com.seldaro.compute.feature.schedule.model.ListComputeSchedulesRequest
import com.seldaro.compute.feature.schedule.model.ScheduleActionRequest
import com.seldaro.compute.feature.schedule.model.ScheduleResponse
import com.seldaro.compute.feature.schedule.network.ComputeScheduleNetwork
import com.seldaro.compute.feature.schedule.repository.ComputeScheduleRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * All state lives in the shared repository. These properties only expose its flows.
 */
class ComputeScheduleViewModel : AppViewModel() {
    /**
     * Holds only the log tag used by the failure branches below.
     */
    companion object {
        private val TAG = "ComputeScheduleViewModel"
    }

    /**
     * Resolved from the global Koin container when the view model is built, so Koin must already
     * be started, or getKoin throws.
     */
    val repository: ComputeScheduleRepository = KoinPlatform.getKoin().get()

    /**
     * Each getter reads through to the repository on every access, so collectors see the
     * repository's flow itself, not a copy held here.
     */
    val allSchedules: StateFlow<List<ComputeSchedule>>
        get() = repository.allSchedules
    val currentSchedule: StateFlow<ComputeSchedule?>
        get() = repository.currentSchedule
    val scheduleIsLoading: StateFlow<Boolean>
        get() = repository.isLoading
    val error: StateFlow<String?>
        get() = repository.error

    /**
     * On success the payload replaces the whole allSchedules list. callBack(true) runs before that
     * emit is launched, so reading allSchedules inside the callBack may still show the previous
     * list.
     */
    fun listSchedules(request: ListComputeSchedulesRequest, callBack: (success: Boolean)-> Unit) {
        startLoading()
        scope.launch {
            // The error is cleared before the request so a failure from an earlier call does not
            // linger while this one is in flight.
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeScheduleNetwork.shared().listSchedules(
                request
            ) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }
                // Success hinges on payload alone. A response that arrives with a null payload
                // goes to the failure branch, and its message is preferred over the fixed text.
                response?.payload?.let { payload ->
                    callBack(true)
                    scope.launch { repository.emitAllSchedules(payload) }
                } ?: run {
                    SeldaroLogger.e(TAG, "listSchedules: null response")
                    scope.launch {
                        repository.emitError(response?.message ?: "Failed to list schedules")
                    }
                    callBack(false)
                }
            }
        }
    }

    /**
     * The created schedule becomes currentSchedule and is put at the head of the list, so [A, B]
     * becomes [C, A, B].
     */
    fun createSchedule(request: CreateComputeScheduleRequest, callBack: (success: Boolean)-> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeScheduleNetwork.shared().createSchedule(
                request
            ) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }
                response?.payload?.let { payload ->
                    callBack(true)
                    scope.launch {
                        repository.emitCurrentSchedule(payload)
                        // The list is read from the repository's current value at the moment the
                        // coroutine runs, not when the request was sent.
                        val updatedList = repository.allSchedules.value.toMutableList()
                        updatedList.add(0, payload)
                        repository.emitAllSchedules(updatedList)
                    }
                } ?: run {
                    SeldaroLogger.e(TAG, "createSchedule: null response")
                    scope.launch {
                        repository.emitError(response?.message ?: "Failed to create schedule")
                    }
                    callBack(false)
                }
            }
        }
    }

    /**
     * Pause and resume differ only in the network call and the failure text; both hand the answer
     * to updateSchedule.
     */
    fun pauseSchedule(request: ScheduleActionRequest, callBack: (success: Boolean)-> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeScheduleNetwork.shared().pauseSchedule(
                request
            ) { response ->
                updateSchedule("pauseSchedule", response, "Failed to pause schedule", callBack)
            }
        }
    }

    fun resumeSchedule(request: ScheduleActionRequest, callBack: (success: Boolean)-> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeScheduleNetwork.shared().resumeSchedule(
                request
            ) { response ->
                updateSchedule("resumeSchedule", response, "Failed to resume schedule", callBack)
            }
        }
    }

    /**
     * Removal keys on request.scheduleId, and the payload is only checked for null. Deleting B
     * from [A, B, C] emits [A, C].
     */
    fun deleteSchedule(request: ScheduleActionRequest, callBack: (success: Boolean)-> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeScheduleNetwork.shared().deleteSchedule(
                request
            ) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }
                response?.payload?.let { payload ->
                    callBack(true)
                    scope.launch {
                        val updatedList = repository.allSchedules.value.filter { it.scheduleId != request.scheduleId }
                        repository.emitAllSchedules(updatedList)
                        // currentSchedule is cleared only when it is the deleted one; any other
                        // current schedule is kept.
                        if (repository.currentSchedule.value?.scheduleId == request.scheduleId) {
                            repository.emitCurrentSchedule(null)
                        }
                    }
                } ?: run {
                    SeldaroLogger.e(TAG, "deleteSchedule: null response")
                    scope.launch {
                        repository.emitError(response?.message ?: "Failed to delete schedule")
                    }
                    callBack(false)
                }
            }
        }
    }

    /**
     * The answer carries the submitted job, not the schedule: the job is handed to callBack (null on
     * failure), and the schedule's lastRunAt, lastJobId and totalRuns show on the next listSchedules.
     */
    fun runNow(request: ScheduleActionRequest, callBack: (ComputeJob?) -> Unit) {
        // Unlike the other calls, success writes nothing to the repository. Only isLoading and
        // error change here.
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeScheduleNetwork.shared().runNow(
                request
            ) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }
                response?.payload?.let { payload ->
                    callBack(payload)
                } ?: run {
                    SeldaroLogger.e(TAG, "runNow: null response")
                    scope.launch {
                        repository.emitError(response?.message ?: "Failed to run schedule")
                    }
                    callBack(null)
                }
            }
        }
    }

    // Pause and resume both answer the schedule in its new state: it replaces the listed one.
    private fun updateSchedule(
        label: String,
        response: ScheduleResponse?,
        failure: String,
        callBack: (success: Boolean)-> Unit,
    ) {
        stopLoading()
        scope.launch { repository.emitIsLoading(false) }
        response?.payload?.let { payload ->
            callBack(true)
            scope.launch {
                repository.emitAllSchedules(
                    repository.allSchedules.value.map { if (it.scheduleId == payload.scheduleId) payload else it }
                )
                if (repository.currentSchedule.value?.scheduleId == payload.scheduleId) {
                    repository.emitCurrentSchedule(payload)
                }
            }
        } ?: run {
            // label names the calling operation in the log, since both callers share this branch.
            SeldaroLogger.e(TAG, "$label: null response")
            scope.launch {
                repository.emitError(response?.message ?: failure)
            }
            callBack(false)
        }
    }
}
