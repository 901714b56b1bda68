package com.seldaro.compute

import com.seldaro.compute.di.computeModule
import com.seldaro.compute.feature.job.model.ComputeJob
import com.seldaro.compute.feature.node.model.HeartbeatRequest
import com.seldaro.compute.feature.node.model.PollJobsResponse
import com.seldaro.compute.feature.node.model.PushLogsRequest
import com.seldaro.compute.feature.node.model.RegisterComputeNodeRequest
import com.seldaro.compute.feature.node.model.RegisterComputeNodeResponse
import com.seldaro.compute.feature.node.model.SubmitJobResultRequest
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.context.startKoin
import org.koin.mp.KoinPlatform
import standin.startComputeServer
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * One stand-in server per test JVM on a free loopback port, the setting pointed at it, and Koin
 * started with [computeModule], as a caller of the library starts it.
 */
object StandIn {
    val baseUrl: String by lazy {
        val port = ServerSocket(0).use { it.localPort }
        startComputeServer(port)
        System.setProperty("seldaro.api.url", "http://127.0.0.1:$port")
        if (KoinPlatform.getKoinOrNull() == null) startKoin { modules(computeModule) }
        "http://127.0.0.1:$port"
    }

    /** Runs a view model call and answers what it passed to its callBack. */
    fun <T> answer(start: ((T) -> Unit) -> Unit): T {
        baseUrl
        val answer = CompletableFuture<T>()
        start { answer.complete(it) }
        return answer.get(10, TimeUnit.SECONDS)
    }

    fun call(start: ((Boolean) -> Unit) -> Unit): Boolean = answer(start)

    /** A compute node's agent side: registers a node and answers its id and raw key. */
    fun registerNode(name: String, maxConcurrentJobs: Int = 2): Pair<String, String> {
        val answer = agent<RegisterComputeNodeRequest, RegisterComputeNodeResponse>("", "/nodes/register", RegisterComputeNodeRequest(name = name, maxConcurrentJobs = maxConcurrentJobs))
        return answer.payload!!.nodeId to answer.apiKey
    }

    fun poll(nodeId: String, key: String): List<ComputeJob> =
        agent<HeartbeatRequest, PollJobsResponse>(key, "/nodes/poll", HeartbeatRequest(nodeId = nodeId)).payload

    fun pushLogs(nodeId: String, key: String, jobId: String, lines: List<String>) {
        agentRaw(key, "/nodes/logs", PushLogsRequest(jobId = jobId, nodeId = nodeId, logLines = lines))
    }

    fun submitResult(nodeId: String, key: String, jobId: String, exitCode: Int) {
        agentRaw(key, "/nodes/result", SubmitJobResultRequest(jobId = jobId, nodeId = nodeId, exitCode = exitCode, durationMs = 1_000))
    }

    /** Posts an agent request with the node's key; answers the HTTP status and body. */
    inline fun <reified REQ> agentRaw(key: String, path: String, request: REQ): Pair<Int, String> = runBlocking {
        val response = seldaroClient.post("$baseUrl/api/compute$path") {
            contentType(ContentType.Application.Json)
            header("X-Node-Key", key)
            setBody(request)
        }
        response.status.value to response.bodyAsText()
    }

    inline fun <reified REQ, reified RESP> agent(key: String, path: String, request: REQ): RESP {
        val (status, body) = agentRaw(key, path, request)
        check(status == 200) { "$path answered $status: $body" }
        return AppJson.json.decodeFromString<RESP>(body)
    }
}

/** Waits until the flow holds a value that [accept] takes, and answers it. */
fun <T> StateFlow<T>.await(accept: (T) -> Boolean): T = runBlocking { withTimeout(10_000) { first(accept) } }
