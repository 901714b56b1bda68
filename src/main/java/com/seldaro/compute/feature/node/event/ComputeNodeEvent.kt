/*
 * Holds string constants for the compute node API: a base path, plus relative paths for
 * registration, heartbeats, polling, results, logs, listing and node management operations.
 */
package com.seldaro.compute.feature.node.event

/**
 * Compute Node API endpoint definitions.
 */
object ComputeNodeEvent {
    /**
     * The base path; the other constants start at /nodes and do not include it.
     */
    const val api = "/api/compute"

    const val registerNode  = "/nodes/register"
    const val heartbeat     = "/nodes/heartbeat"
    const val pollJobs      = "/nodes/poll"
    const val submitResult  = "/nodes/result"
    const val pushLogs      = "/nodes/logs"
    const val listNodes     = "/nodes/list"

    // Operations
    const val drainNode     = "/nodes/drain"
    const val pauseNode     = "/nodes/pause"
    const val resumeNode    = "/nodes/resume"
    const val deleteNode    = "/nodes/delete"
    const val rotateKey     = "/nodes/rotate-key"
}
