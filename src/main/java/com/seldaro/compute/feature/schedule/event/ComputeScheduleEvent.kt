/*
 * Defines path strings for compute schedule actions as compile-time constants: one API base path
 * and six action paths under /schedules.
 */
package com.seldaro.compute.feature.schedule.event

/**
 * Path constants for schedule actions.
 */
object ComputeScheduleEvent {
    const val api = "/api/compute"

    // Schedule Actions
    const val listSchedules = "/schedules/list"
    const val createSchedule = "/schedules/create"
    const val pauseSchedule = "/schedules/pause"
    const val resumeSchedule = "/schedules/resume"
    const val deleteSchedule = "/schedules/delete"
    const val runNow = "/schedules/run-now"
}
