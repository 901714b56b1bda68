// Stand-in for the compute back end (the server that hands jobs to compute nodes and keeps templates,
// schedules, credits and billing), which can't be had here, and for the Firestore documents that hold
// a running job's log lines. A plain in-memory server on the routes the library calls: every answer is
// computed from what earlier requests stored. `main` listens on 127.0.0.1 at PORT (default 8080);
// `startComputeServer(port)` starts one in-process with empty state.
package standin

import com.seldaro.compute.feature.apiKey.model.BaseApiKeyResponse
import com.seldaro.compute.feature.apiKey.model.ComputeApiKey
import com.seldaro.compute.feature.apiKey.model.CreateApiKeyRequest
import com.seldaro.compute.feature.apiKey.model.CreateApiKeyResponse
import com.seldaro.compute.feature.apiKey.model.ListApiKeysRequest
import com.seldaro.compute.feature.apiKey.model.ListApiKeysResponse
import com.seldaro.compute.feature.apiKey.model.RevokeApiKeyRequest
import com.seldaro.compute.feature.billing.model.BillingPlan
import com.seldaro.compute.feature.billing.model.BillingSubscription
import com.seldaro.compute.feature.billing.model.CancelSubscriptionRequest
import com.seldaro.compute.feature.billing.model.CancelSubscriptionResponse
import com.seldaro.compute.feature.billing.model.CreateCheckoutSessionRequest
import com.seldaro.compute.feature.billing.model.CreateCheckoutSessionResponse
import com.seldaro.compute.feature.billing.model.ListPlansRequest
import com.seldaro.compute.feature.billing.model.ListPlansResponse
import com.seldaro.compute.feature.billing.model.RetrieveSubscriptionRequest
import com.seldaro.compute.feature.billing.model.RetrieveSubscriptionResponse
import com.seldaro.compute.feature.credit.model.ComputeCreditBalance
import com.seldaro.compute.feature.credit.model.ComputeCreditLedgerEntry
import com.seldaro.compute.feature.credit.model.ListCreditLedgerRequest
import com.seldaro.compute.feature.credit.model.ListCreditLedgerResponse
import com.seldaro.compute.feature.credit.model.RetrieveCreditBalanceRequest
import com.seldaro.compute.feature.credit.model.RetrieveCreditBalanceResponse
import com.seldaro.compute.feature.execution.model.ComputeExecution
import com.seldaro.compute.feature.execution.model.ListExecutionsByJobRequest
import com.seldaro.compute.feature.execution.model.ListExecutionsByNodeRequest
import com.seldaro.compute.feature.execution.model.ListExecutionsResponse
import com.seldaro.compute.feature.host.model.CreateListingRequest
import com.seldaro.compute.feature.host.model.CreateListingResponse
import com.seldaro.compute.feature.host.model.ListHostsRequest
import com.seldaro.compute.feature.host.model.ListHostsResponse
import com.seldaro.compute.feature.host.model.ListListingsRequest
import com.seldaro.compute.feature.host.model.ListListingsResponse
import com.seldaro.compute.feature.host.model.MarketplaceHost
import com.seldaro.compute.feature.host.model.MarketplaceListing
import com.seldaro.compute.feature.host.model.RegisterHostRequest
import com.seldaro.compute.feature.host.model.RegisterHostResponse
import com.seldaro.compute.feature.host.model.RentListingRequest
import com.seldaro.compute.feature.host.model.RentListingResponse
import com.seldaro.compute.feature.job.model.BulkSubmitComputeJobRequest
import com.seldaro.compute.feature.job.model.BulkSubmitComputeJobResponse
import com.seldaro.compute.feature.job.model.CancelComputeJobRequest
import com.seldaro.compute.feature.job.model.ComputeJob
import com.seldaro.compute.feature.job.model.ComputeStatsResponse
import com.seldaro.compute.feature.job.model.ListComputeJobsRequest
import com.seldaro.compute.feature.job.model.ListComputeJobsResponse
import com.seldaro.compute.feature.job.model.RetrieveComputeJobRequest
import com.seldaro.compute.feature.job.model.RetrieveComputeJobResponse
import com.seldaro.compute.feature.job.model.RetryComputeJobRequest
import com.seldaro.compute.feature.job.model.SubmitComputeJobRequest
import com.seldaro.compute.feature.job.model.SubmitComputeJobResponse
import com.seldaro.compute.feature.node.model.BaseNodeResponse
import com.seldaro.compute.feature.node.model.ComputeNode
import com.seldaro.compute.feature.node.model.HeartbeatRequest
import com.seldaro.compute.feature.node.model.HeartbeatResponse
import com.seldaro.compute.feature.node.model.ListComputeNodesRequest
import com.seldaro.compute.feature.node.model.ListComputeNodesResponse
import com.seldaro.compute.feature.node.model.NodeActionRequest
import com.seldaro.compute.feature.node.model.NodeActionResponse
import com.seldaro.compute.feature.node.model.PollJobsResponse
import com.seldaro.compute.feature.node.model.PushLogsRequest
import com.seldaro.compute.feature.node.model.RegisterComputeNodeRequest
import com.seldaro.compute.feature.node.model.RegisterComputeNodeResponse
import com.seldaro.compute.feature.node.model.RotateNodeKeyRequest
import com.seldaro.compute.feature.node.model.RotateNodeKeyResponse
import com.seldaro.compute.feature.node.model.SubmitJobResultRequest
import com.seldaro.compute.feature.schedule.model.ComputeSchedule
import com.seldaro.compute.feature.schedule.model.CreateComputeScheduleRequest
import com.seldaro.compute.feature.schedule.model.ListComputeSchedulesRequest
import com.seldaro.compute.feature.schedule.model.ListComputeSchedulesResponse
import com.seldaro.compute.feature.schedule.model.RunNowResponse
import com.seldaro.compute.feature.schedule.model.ScheduleActionRequest
import com.seldaro.compute.feature.schedule.model.ScheduleResponse
import com.seldaro.compute.feature.template.model.ComputeTemplate
import com.seldaro.compute.feature.template.model.CreateComputeTemplateRequest
import com.seldaro.compute.feature.template.model.InstallComputeTemplateRequest
import com.seldaro.compute.feature.template.model.ListComputeTemplatesRequest
import com.seldaro.compute.feature.template.model.ListComputeTemplatesResponse
import com.seldaro.compute.feature.template.model.ListMarketplaceComputeTemplatesRequest
import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateRequest
import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateResponse
import com.seldaro.compute.feature.template.model.ReviewComputeTemplateRequest
import com.seldaro.compute.feature.template.model.SubmitFromTemplateRequest
import com.seldaro.compute.feature.template.model.SubmitFromTemplateResponse
import com.seldaro.compute.feature.template.model.SubmitTemplateForReviewRequest
import com.seldaro.compute.feature.volume.model.ComputeVolume
import com.seldaro.compute.feature.volume.model.CreateVolumeRequest
import com.seldaro.compute.feature.volume.model.ListVolumesRequest
import com.seldaro.compute.feature.volume.model.ListVolumesResponse
import com.seldaro.compute.feature.volume.model.VolumeActionRequest
import com.seldaro.compute.feature.volume.model.VolumeResponse
import com.seldaro.core.network.AppJson
import io.ktor.http.HttpStatusCode
import io.ktor.http.HttpStatusCode.Companion.Conflict
import io.ktor.http.HttpStatusCode.Companion.NotFound
import io.ktor.http.HttpStatusCode.Companion.Unauthorized
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

private const val OK = "SUCCESS"
private const val API = "/api/compute"
private const val NODE_KEY_HEADER = "X-Node-Key"
private const val LOGS = "compute_job_logs"

/** The business of a request that names none (the requests of jobs, nodes, templates... carry no business). */
private const val DEFAULT_BUSINESS = "business_default"

/** The stand-in's plan table. Checkout never pays, so every business stays on FREE. */
private val PLANS = listOf(
    BillingPlan("plan_free", "FREE", "Free", 0, 1_000, 2, 100, false, ""),
    BillingPlan("plan_pro", "PRO", "Pro", 2_900, 20_000, 10, 1_000, true, "price_pro"),
    BillingPlan("plan_team", "TEAM", "Team", 9_900, 100_000, 50, 10_000, true, "price_team"),
)
private val FREE = PLANS.first()

private val FINISHED = setOf("SUCCESS", "FAILED", "CANCELLED", "TIMEOUT")

fun main() {
    server(System.getenv("PORT")?.toIntOrNull() ?: 8080).start(wait = true)
}

/** Starts a stand-in with empty state on 127.0.0.1:[port] and returns at once. */
fun startComputeServer(port: Int): EmbeddedServer<*, *> = server(port).start(wait = false)

private fun server(port: Int) = embeddedServer(CIO, host = "127.0.0.1", port = port) {
    install(ContentNegotiation) { json(AppJson.json) }
    routing { with(ComputeStandIn(port)) { routes() } }
}

/** A request that ends in an error answer: `{"status":"ERROR","message":...}` with [status]. */
private class Refused(val status: HttpStatusCode, override val message: String) : RuntimeException(message)

private fun fail(status: HttpStatusCode, message: String): Nothing = throw Refused(status, message)

private fun body(status: String, message: String) =
    JsonObject(mapOf("status" to JsonPrimitive(status), "message" to JsonPrimitive(message)))

private fun now(): String = Instant.now().toString()

/** A new random id (or raw key) with [prefix]. */
private fun newId(prefix: String): String = prefix + "_" + UUID.randomUUID().toString().replace("-", "")

private fun sha256(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

private fun <T> Map<String, T>.find(id: String, what: String): T =
    this[id] ?: fail(NotFound, "$what '$id' not found")

/** Stores [value] under [id] and answers it. */
private fun <T> MutableMap<String, T>.keep(id: String, value: T): T {
    this[id] = value
    return value
}

/** A blank filter allows every value. */
private fun String.allows(value: String): Boolean = isBlank() || this == value

private fun <T> List<T>.page(page: Int, limit: Int): List<T> = drop((page - 1).coerceAtLeast(0) * limit).take(limit)

/** One server's state; every route reads and writes it under one lock. */
private class ComputeStandIn(private val port: Int) {
    private val jobs = LinkedHashMap<String, ComputeJob>()
    private val nodes = LinkedHashMap<String, ComputeNode>()
    private val executions = mutableListOf<ComputeExecution>()
    private val templates = LinkedHashMap<String, ComputeTemplate>()
    private val schedules = LinkedHashMap<String, ComputeSchedule>()
    private val volumes = LinkedHashMap<String, ComputeVolume>()
    private val apiKeys = LinkedHashMap<String, ComputeApiKey>()
    private val hosts = LinkedHashMap<String, MarketplaceHost>()
    private val listings = LinkedHashMap<String, MarketplaceListing>()
    private val ledger = mutableListOf<ComputeCreditLedgerEntry>()
    private val businessesSeen = HashMap<String, Instant>()
    private val subscriptions = LinkedHashMap<String, BillingSubscription>()
    private val checkoutPlans = HashMap<String, String>()

    /** Firestore documents by "collection/document". */
    private val documents = HashMap<String, JsonObject>()

    fun Route.routes() {
        api("/jobs/submit") { r: SubmitComputeJobRequest -> SubmitComputeJobResponse(OK, "Job queued", submit(r)) }
        api("/jobs/bulk") { r: BulkSubmitComputeJobRequest ->
            r.jobs.map { submit(it) }.let { BulkSubmitComputeJobResponse(OK, "${it.size} jobs queued", it) }
        }
        api("/jobs/retrieve") { r: RetrieveComputeJobRequest -> RetrieveComputeJobResponse(OK, "Job found", jobs.find(r.jobId, "Job")) }
        api("/jobs/cancel") { r: CancelComputeJobRequest ->
            val job = jobs.find(r.jobId, "Job")
            if (job.status in FINISHED) fail(Conflict, "Job ${job.jobId} is already ${job.status}")
            val cancelled = jobs.keep(job.jobId, job.copy(status = "CANCELLED", completedAt = now()))
            if (job.status == "RUNNING") {
                release(job) { it.copy(status = "CANCELLED", completedAt = cancelled.completedAt) }
                writeLog(job.jobId, emptyList(), "cancelled")
            }
            SubmitComputeJobResponse(OK, "Job cancelled", cancelled)
        }
        api("/jobs/retry") { r: RetryComputeJobRequest ->
            val job = jobs.find(r.jobId, "Job")
            if (job.status != "FAILED" && job.status != "CANCELLED") fail(Conflict, "Job ${job.jobId} is ${job.status}, not failed or cancelled")
            if (job.retryCount >= job.maxRetries) fail(Conflict, "Job ${job.jobId} has used all ${job.maxRetries} retries")
            val requeued = job.copy(status = "QUEUED", retryCount = job.retryCount + 1, assignedNodeId = "", exitCode = -1, errorMessage = "",
                queuedAt = now(), startedAt = "", completedAt = "")
            SubmitComputeJobResponse(OK, "Job requeued", jobs.keep(job.jobId, requeued))
        }
        api("/jobs/list") { r: ListComputeJobsRequest ->
            val all = jobs.values.reversed().filter { r.status.allows(it.status) }
            ListComputeJobsResponse(OK, "${all.size} jobs", all.page(r.page, r.limit), r.page, r.limit, all.size.toLong(),
                r.page * r.limit < all.size)
        }
        get("$API/jobs/stats") {
            answer {
                val count = jobs.values.groupingBy { it.status }.eachCount()
                fun n(status: String) = (count[status] ?: 0).toLong()
                ComputeStatsResponse(OK, "Stats computed", jobs.size.toLong(), n("QUEUED"), n("RUNNING"), n("SUCCESS"), n("FAILED"),
                    nodes.values.count { it.status == "ONLINE" }.toLong(), -ledger.filter { it.entryType == "USE" }.sumOf { it.amount })
            }
        }

        // The node agent's side. Every route but register takes the node's raw key in X-Node-Key.
        api("/nodes/register") { r: RegisterComputeNodeRequest ->
            val key = newId("cnk")
            val node = ComputeNode(nodeId = newId("node"), name = r.name, status = "ONLINE", platform = r.platform, architecture = r.architecture,
                cpuCores = r.cpuCores, memoryMb = r.memoryMb, availableCpu = r.cpuCores, availableMemoryMb = r.memoryMb, labels = r.labels,
                maxConcurrentJobs = r.maxConcurrentJobs, lastHeartbeat = now(), agentVersion = r.agentVersion, apiKeyHash = sha256(key),
                businessId = DEFAULT_BUSINESS)
            RegisterComputeNodeResponse(OK, "Node registered; the API key is shown once", nodes.keep(node.nodeId, node), key)
        }
        agent("/nodes/heartbeat", HeartbeatRequest::nodeId) { r: HeartbeatRequest, node ->
            nodes[node.nodeId] = node.copy(availableCpu = r.availableCpu, availableMemoryMb = r.availableMemoryMb, uptimeSeconds = r.uptimeSeconds,
                lastHeartbeat = now())
            HeartbeatResponse(OK, "Heartbeat recorded")
        }
        agent("/nodes/poll", HeartbeatRequest::nodeId) { _: HeartbeatRequest, node ->
            val free = if (node.status == "ONLINE") node.maxConcurrentJobs - node.currentJobs.size else 0
            val oldestFirst = jobs.values.filter { it.status == "QUEUED" }.sortedBy { Instant.parse(it.queuedAt) }
            val handed = oldestFirst.take(free.coerceAtLeast(0)).map { job ->
                val started = now()
                executions += ComputeExecution(job.jobId, node.nodeId, job.retryCount + 1, "RUNNING", startedAt = started)
                writeLog(job.jobId, emptyList(), "running")
                jobs.keep(job.jobId, job.copy(status = "RUNNING", assignedNodeId = node.nodeId, startedAt = started))
            }
            nodes[node.nodeId] = node.copy(currentJobs = node.currentJobs + handed.map { it.jobId }, lastHeartbeat = now())
            PollJobsResponse(OK, "${handed.size} jobs handed out", handed)
        }
        agent("/nodes/logs", PushLogsRequest::nodeId) { r: PushLogsRequest, node ->
            runningOn(node, r.jobId)
            writeLog(r.jobId, r.logLines, "running")
            BaseNodeResponse(OK, "${r.logLines.size} log lines appended")
        }
        agent("/nodes/result", SubmitJobResultRequest::nodeId) { r: SubmitJobResultRequest, node ->
            val job = runningOn(node, r.jobId)
            val status = if (r.exitCode == 0) "SUCCESS" else "FAILED"
            val done = now()
            // One credit per CPU per started minute, at least one.
            val cost = maxOf(1L, (r.durationMs + 59_999) / 60_000) * job.requiredCpu.coerceAtLeast(1)
            release(job) {
                it.copy(status = status, exitCode = r.exitCode, stdout = r.stdout, stderr = r.stderr, durationMs = r.durationMs, completedAt = done)
            }
            nodes.getValue(node.nodeId).let {
                nodes[it.nodeId] = if (status == "SUCCESS") it.copy(totalJobsCompleted = it.totalJobsCompleted + 1)
                else it.copy(totalJobsFailed = it.totalJobsFailed + 1)
            }
            writeLog(job.jobId, emptyList(), if (status == "SUCCESS") "succeeded" else "failed")
            addEntry(business(job.businessId), "USE", -cost, job.jobId, "Job ${job.jobId}")
            jobs[job.jobId] = job.copy(status = status, exitCode = r.exitCode, artifactUrls = r.artifactUrls, errorMessage = r.errorMessage,
                completedAt = done, creditCost = job.creditCost + cost)
            BaseNodeResponse(OK, "Job ${job.jobId} $status; $cost credits charged")
        }

        // The caller's side of nodes.
        api("/nodes/list") { r: ListComputeNodesRequest ->
            val all = nodes.values.filter {
                r.businessId.allows(it.businessId) && r.status.allows(it.status) &&
                    r.fleet.allows(it.fleet) && (r.label.isBlank() || r.label in it.labels)
            }
            ListComputeNodesResponse(OK, "${all.size} nodes", all.page(r.page, r.limit), r.page, r.limit, all.size.toLong(),
                r.page * r.limit < all.size)
        }
        nodeAction("/nodes/drain", "DRAINING", "ONLINE", "BUSY", "PAUSED")
        nodeAction("/nodes/pause", "PAUSED", "ONLINE", "BUSY", "DRAINING")
        nodeAction("/nodes/resume", "ONLINE", "PAUSED", "DRAINING")
        api("/nodes/delete") { r: NodeActionRequest ->
            val node = nodes.find(r.nodeId, "Node")
            if (node.currentJobs.isNotEmpty()) fail(Conflict, "Node ${node.nodeId} still runs ${node.currentJobs.size} jobs")
            nodes.remove(node.nodeId)
            NodeActionResponse(OK, "Node deleted", node.copy(status = "OFFLINE", isDeleted = 1))
        }
        api("/nodes/rotate-key") { r: RotateNodeKeyRequest ->
            val key = newId("cnk")
            nodes.find(r.nodeId, "Node").let { nodes[it.nodeId] = it.copy(apiKeyHash = sha256(key)) }
            RotateNodeKeyResponse(OK, "Node key rotated; the old key no longer works", key)
        }

        api("/executions/by-job") { r: ListExecutionsByJobRequest ->
            jobs.find(r.jobId, "Job")
            executions.filter { it.jobId == r.jobId }.let { ListExecutionsResponse(OK, "${it.size} executions", it) }
        }
        api("/executions/by-node") { r: ListExecutionsByNodeRequest ->
            nodes.find(r.nodeId, "Node")
            executions.filter { it.nodeId == r.nodeId }.reversed().take(r.limit)
                .let { ListExecutionsResponse(OK, "${it.size} executions", it) }
        }

        api("/templates/list") { r: ListComputeTemplatesRequest ->
            templates.values.filter {
                (r.businessId.isBlank() || it.businessId == r.businessId || it.isBuiltin) && r.category.allows(it.category) &&
                    (r.includeBuiltin || !it.isBuiltin)
            }.let { ListComputeTemplatesResponse(OK, "${it.size} templates", it) }
        }
        api("/templates/retrieve") { r: RetrieveComputeTemplateRequest ->
            RetrieveComputeTemplateResponse(OK, "Template found", templates.find(r.templateId, "Template"))
        }
        api("/templates/create") { r: CreateComputeTemplateRequest ->
            val template = ComputeTemplate(templateId = newId("tpl"), businessId = DEFAULT_BUSINESS, name = r.name, description = r.description,
                category = r.category, icon = r.icon, jobType = r.jobType, commandTemplate = r.commandTemplate, argsTemplate = r.argsTemplate,
                dockerImage = r.dockerImage, envTemplate = r.envTemplate, defaultTimeout = r.defaultTimeout, defaultCpu = r.defaultCpu,
                defaultMemoryMb = r.defaultMemoryMb, requiredLabels = r.requiredLabels, parameters = r.parameters, tags = r.tags)
            RetrieveComputeTemplateResponse(OK, "Template created as a draft", templates.keep(template.templateId, template))
        }
        api("/templates/submit") { r: SubmitFromTemplateRequest ->
            val spec = templateJob(templates.find(r.templateId, "Template"), r.parameterValues, r.priority)
            SubmitFromTemplateResponse(OK, "Job queued from template", submit(spec.copy(tags = r.tags)))
        }
        api("/templates/marketplace/submit") { r: SubmitTemplateForReviewRequest ->
            val template = templates.find(r.templateId, "Template")
            if (template.reviewStatus != "draft" && template.reviewStatus != "rejected") {
                fail(Conflict, "Template ${template.templateId} is ${template.reviewStatus}")
            }
            val pending = templates.keep(template.templateId, template.copy(reviewStatus = "pending"))
            RetrieveComputeTemplateResponse(OK, "Template submitted for review", pending)
        }
        api("/templates/marketplace/review") { r: ReviewComputeTemplateRequest ->
            val template = templates.find(r.templateId, "Template")
            if (template.reviewStatus != "pending") fail(Conflict, "Template ${template.templateId} is ${template.reviewStatus}, not pending")
            val reviewed = if (r.approve) template.copy(reviewStatus = "approved", visibility = "public", publishedAt = now(), reviewNote = r.note)
            else template.copy(reviewStatus = "rejected", reviewNote = r.note)
            RetrieveComputeTemplateResponse(OK, "Template ${reviewed.reviewStatus}", templates.keep(template.templateId, reviewed))
        }
        api("/templates/marketplace/list") { r: ListMarketplaceComputeTemplatesRequest ->
            val query = r.query.orEmpty()
            templates.values.filter {
                it.reviewStatus == "approved" && (r.kind.isNullOrBlank() || it.kind == r.kind) &&
                    (query.isBlank() || (listOf(it.name, it.description) + it.tags).any { text -> text.contains(query, ignoreCase = true) })
            }.let { ListComputeTemplatesResponse(OK, "${it.size} marketplace templates", it) }
        }
        api("/templates/marketplace/install") { r: InstallComputeTemplateRequest ->
            val template = templates.find(r.templateId, "Template")
            if (template.reviewStatus != "approved") fail(Conflict, "Template ${template.templateId} is not in the marketplace")
            templates[template.templateId] = template.copy(installCount = template.installCount + 1)
            val copy = template.copy(templateId = newId("tpl"), businessId = DEFAULT_BUSINESS, visibility = "private", reviewStatus = "draft",
                reviewNote = null, publishedAt = null, usageCount = 0, installCount = 0)
            RetrieveComputeTemplateResponse(OK, "Template installed", templates.keep(copy.templateId, copy))
        }

        api("/credits/balance") { r: RetrieveCreditBalanceRequest ->
            val businessId = business(r.businessId)
            val entries = ledger.filter { it.businessId == businessId }
            val balance = entries.sumOf { it.amount }
            // No credits are ever paid for (checkout never pays): the whole balance is the free tier's.
            val used = -entries.filter { it.entryType == "USE" }.sumOf { it.amount }
            val resetsAt = businessesSeen.getValue(businessId).plus(30, ChronoUnit.DAYS).toString()
            RetrieveCreditBalanceResponse(OK, "Balance computed", ComputeCreditBalance(businessId, r.userId, balance, balance, 0, used, resetsAt))
        }
        api("/credits/ledger") { r: ListCreditLedgerRequest ->
            val businessId = business(r.businessId)
            ledger.filter { it.businessId == businessId }.reversed().let { ListCreditLedgerResponse(OK, "${it.size} ledger entries", it) }
        }

        api("/schedules/list") { r: ListComputeSchedulesRequest ->
            schedules.values.filter { r.businessId.allows(it.businessId) && r.status.allows(it.status) }
                .let { ListComputeSchedulesResponse(OK, "${it.size} schedules", it) }
        }
        api("/schedules/create") { r: CreateComputeScheduleRequest ->
            if (r.templateId.isNotBlank()) templates.find(r.templateId, "Template")
            val schedule = ComputeSchedule(scheduleId = newId("sch"), businessId = DEFAULT_BUSINESS, name = r.name, description = r.description,
                cronExpression = r.cronExpression, timezone = r.timezone, status = "ACTIVE", templateId = r.templateId,
                parameterValues = r.parameterValues, jobType = r.jobType, command = r.command, args = r.args, dockerImage = r.dockerImage,
                env = r.env, priority = r.priority, labels = r.labels)
            ScheduleResponse(OK, "Schedule created", schedules.keep(schedule.scheduleId, schedule))
        }
        scheduleAction("/schedules/pause", "PAUSED", "ACTIVE")
        scheduleAction("/schedules/resume", "ACTIVE", "PAUSED")
        api("/schedules/delete") { r: ScheduleActionRequest ->
            val schedule = schedules.find(r.scheduleId, "Schedule")
            schedules.remove(schedule.scheduleId)
            ScheduleResponse(OK, "Schedule deleted", schedule.copy(isDeleted = 1))
        }
        api("/schedules/run-now") { r: ScheduleActionRequest ->
            val schedule = schedules.find(r.scheduleId, "Schedule")
            val spec = if (schedule.templateId.isNotBlank()) {
                templateJob(templates.find(schedule.templateId, "Template"), schedule.parameterValues, schedule.priority)
            } else SubmitComputeJobRequest(type = schedule.jobType, command = schedule.command, args = schedule.args, dockerImage = schedule.dockerImage,
                environmentVariables = schedule.env, priority = schedule.priority, labels = schedule.labels)
            val job = submit(spec.copy(source = "SCHEDULE", metadata = spec.metadata + ("scheduleId" to schedule.scheduleId)))
            schedules[schedule.scheduleId] =
                schedule.copy(lastRunAt = job.queuedAt, lastJobId = job.jobId, totalRuns = schedule.totalRuns + 1)
            RunNowResponse(OK, "Schedule ran", job)
        }

        api("/volumes/list") { r: ListVolumesRequest ->
            volumes.values.filter { r.businessId.allows(it.businessId) && r.userId.allows(it.userId) }
                .let { ListVolumesResponse(OK, "${it.size} volumes", it) }
        }
        api("/volumes/create") { r: CreateVolumeRequest ->
            val volume = ComputeVolume(volumeId = newId("vol"), businessId = DEFAULT_BUSINESS, name = r.name, description = r.description,
                lastAccessedAt = now())
            VolumeResponse(OK, "Volume created", volumes.keep(volume.volumeId, volume))
        }
        api("/volumes/delete") { r: VolumeActionRequest ->
            val volume = volumes.find(r.volumeId, "Volume")
            volumes.remove(volume.volumeId)
            VolumeResponse(OK, "Volume deleted", volume.copy(isDeleted = 1))
        }

        api("/api-keys/list") { r: ListApiKeysRequest ->
            apiKeys.values.filter { r.businessId.allows(it.businessId) && r.userId.allows(it.userId) }
                .let { ListApiKeysResponse(OK, "${it.size} API keys", it) }
        }
        api("/api-keys/create") { r: CreateApiKeyRequest ->
            val raw = newId("sk")
            val key = ComputeApiKey(keyId = newId("key"), businessId = DEFAULT_BUSINESS, nameLabel = r.name, prefix = raw.take(10),
                maxJobsPerHour = r.maxJobsPerHour, maxConcurrentJobs = r.maxConcurrentJobs, allowedJobTypes = r.allowedJobTypes)
            apiKeys[key.keyId] = key
            CreateApiKeyResponse(OK, "API key ${key.keyId} created; the raw key is shown once", raw)
        }
        api("/api-keys/revoke") { r: RevokeApiKeyRequest ->
            val key = apiKeys.find(r.keyId, "API key")
            if (key.isRevoked) fail(Conflict, "API key ${key.keyId} is already revoked")
            apiKeys[key.keyId] = key.copy(isRevoked = true)
            BaseApiKeyResponse(OK, "API key revoked")
        }

        api("/marketplace/hosts/register") { r: RegisterHostRequest ->
            val host = MarketplaceHost(hostId = newId("host"), displayName = r.displayName, country = r.country, region = r.region,
                contactEmail = r.contactEmail, payoutMethod = r.payoutMethod, payoutAddress = r.payoutAddress)
            RegisterHostResponse(OK, "Host registered", hosts.keep(host.hostId, host))
        }
        api("/marketplace/hosts/list") { r: ListHostsRequest ->
            hosts.values.filter { r.region.allows(it.region) && (!r.verifiedOnly || it.verified) }.take(r.limit)
                .let { ListHostsResponse(OK, "${it.size} hosts", it) }
        }
        api("/marketplace/listings/create") { r: CreateListingRequest ->
            val host = hosts.find(r.hostId, "Host")
            hosts[host.hostId] = host.copy(totalListings = host.totalListings + 1)
            val listing = MarketplaceListing(listingId = newId("lst"), hostId = host.hostId, title = r.title, description = r.description,
                gpuModel = r.gpuModel, gpuMemoryGb = r.gpuMemoryGb, gpuCount = r.gpuCount, cpuCores = r.cpuCores, memoryGb = r.memoryGb,
                diskGb = r.diskGb, networkGbps = r.networkGbps, pricePerHourCredits = r.pricePerHourCredits, availability = "AVAILABLE",
                region = r.region, labels = r.labels)
            CreateListingResponse(OK, "Listing created", listings.keep(listing.listingId, listing))
        }
        api("/marketplace/listings/list") { r: ListListingsRequest ->
            listings.values.filter {
                r.region.allows(it.region) && it.memoryGb >= r.minMemoryGb &&
                    (r.maxPricePerHour <= 0 || it.pricePerHourCredits <= r.maxPricePerHour)
            }.take(r.limit).let { ListListingsResponse(OK, "${it.size} listings", it) }
        }
        api("/marketplace/listings/rent") { r: RentListingRequest ->
            val listing = listings.find(r.listingId, "Listing")
            if (listing.availability != "AVAILABLE") fail(Conflict, "Listing ${listing.listingId} is ${listing.availability}")
            if (r.jobId.isNotBlank()) jobs.find(r.jobId, "Job")
            listings[listing.listingId] = listing.copy(availability = "RENTED")
            RentListingResponse(OK, "Listing rented", listing.listingId, r.jobId)
        }

        // Billing: a billing service that always answers unpaid.
        api("/billing/plans") { _: ListPlansRequest -> ListPlansResponse(OK, "${PLANS.size} plans", PLANS) }
        api("/billing/subscription") { r: RetrieveSubscriptionRequest ->
            val businessId = business(r.businessId)
            val start = businessesSeen.getValue(businessId)
            val subscription = subscriptions.values.firstOrNull { it.businessId == businessId } ?: newId("sub").let { id ->
                subscriptions.keep(id, BillingSubscription(subscriptionId = id, businessId = businessId, userId = r.userId, planId = FREE.planId,
                    tier = FREE.tier, currentPeriodStart = start.toString(), currentPeriodEnd = start.plus(30, ChronoUnit.DAYS).toString()))
            }
            RetrieveSubscriptionResponse(OK, "Subscription found", subscription)
        }
        api("/billing/checkout") { r: CreateCheckoutSessionRequest ->
            val plan = PLANS.firstOrNull { it.planId == r.planId } ?: fail(NotFound, "Plan '${r.planId}' not found")
            val sessionId = newId("cs")
            checkoutPlans[sessionId] = plan.planId
            val checkoutUrl = "http://127.0.0.1:$port/billing/checkout/$sessionId"
            CreateCheckoutSessionResponse(OK, "Checkout session created; the stand-in takes no payment", checkoutUrl, sessionId)
        }
        get("/billing/checkout/{sessionId}") {
            answer {
                val planId = checkoutPlans.find(call.parameters["sessionId"].orEmpty(), "Checkout session")
                body(OK, "Stand-in checkout for $planId: no payment is taken and the subscription stays FREE")
            }
        }
        api("/billing/cancel") { r: CancelSubscriptionRequest ->
            val subscription = subscriptions.find(r.subscriptionId, "Subscription")
            if (subscription.cancelAtPeriodEnd) fail(Conflict, "Subscription ${subscription.subscriptionId} is already cancelled")
            subscriptions[subscription.subscriptionId] = subscription.copy(cancelAtPeriodEnd = true)
            CancelSubscriptionResponse(OK, "Subscription ends at ${subscription.currentPeriodEnd}")
        }

        get("/firestore/{collection}/{document}") {
            // These documents live only in this server's memory and are served as a plain JSON
            // object of fields. Firestore itself keeps documents in its cloud database, and its
            // REST API wraps each field in a typed value such as stringValue.
            answer { documents.find("${call.parameters["collection"]}/${call.parameters["document"]}", "Document") }
        }
    }

    /** POST {API}[path]: decodes the body as Q and answers what [block] computes under the lock. */
    private inline fun <reified Q : Any, reified A : Any> Route.api(path: String, crossinline block: (Q) -> A) {
        post(API + path) {
            val request = call.receive<Q>()
            answer { block(request) }
        }
    }

    /** An agent route: the node named by the body must exist (404) and X-Node-Key must be its current key (401). */
    private inline fun <reified Q : Any, reified A : Any> Route.agent(
        path: String,
        crossinline nodeIdOf: (Q) -> String,
        crossinline block: (Q, ComputeNode) -> A,
    ) {
        post(API + path) {
            val request = call.receive<Q>()
            val key = call.request.headers[NODE_KEY_HEADER].orEmpty()
            answer {
                val node = nodes.find(nodeIdOf(request), "Node")
                val matches = MessageDigest.isEqual(sha256(key).toByteArray(), node.apiKeyHash.toByteArray())
                if (!matches) fail(Unauthorized, "Invalid node key")
                block(request, node)
            }
        }
    }

    private suspend inline fun <reified A : Any> RoutingContext.answer(block: () -> A) {
        try {
            call.respond(synchronized(this@ComputeStandIn) { block() })
        } catch (e: Refused) {
            call.respond(e.status, body("ERROR", e.message))
        }
    }

    private fun Route.nodeAction(path: String, to: String, vararg from: String) = api(path) { r: NodeActionRequest ->
        val node = nodes.find(r.nodeId, "Node")
        if (node.status !in from) fail(Conflict, "Node ${node.nodeId} is ${node.status}; it can't become $to")
        NodeActionResponse(OK, "Node is $to", nodes.keep(node.nodeId, node.copy(status = to)))
    }

    private fun Route.scheduleAction(path: String, to: String, from: String) = api(path) { r: ScheduleActionRequest ->
        val schedule = schedules.find(r.scheduleId, "Schedule")
        if (schedule.status != from) fail(Conflict, "Schedule ${schedule.scheduleId} is ${schedule.status}")
        ScheduleResponse(OK, "Schedule is $to", schedules.keep(schedule.scheduleId, schedule.copy(status = to)))
    }

    private fun submit(r: SubmitComputeJobRequest): ComputeJob {
        val job = ComputeJob(jobId = newId("job"), businessId = DEFAULT_BUSINESS, type = r.type, command = r.command, args = r.args,
            workingDirectory = r.workingDirectory, environmentVariables = r.environmentVariables, dockerImage = r.dockerImage, timeout = r.timeout,
            requiredCpu = r.requiredCpu, requiredMemoryMb = r.requiredMemoryMb, requiredPlatform = r.requiredPlatform, labels = r.labels,
            priority = r.priority, status = "QUEUED", maxRetries = r.maxRetries, queuedAt = now(), source = r.source, callbackUrl = r.callbackUrl,
            tags = r.tags, metadata = r.metadata, dependsOnJobIds = r.dependsOnJobIds)
        return jobs.keep(job.jobId, job)
    }

    /** The job [template] makes, each `{{name}}` filled from [given] or the parameter's default; counts a use. */
    private fun templateJob(template: ComputeTemplate, given: Map<String, String>, priority: Int): SubmitComputeJobRequest {
        val values = template.parameters.associate { it.name to it.defaultValue } + given
        fun fill(text: String) = values.entries.fold(text) { filled, (name, value) -> filled.replace("{{$name}}", value) }
        templates[template.templateId] = template.copy(usageCount = template.usageCount + 1)
        return SubmitComputeJobRequest(type = template.jobType, command = fill(template.commandTemplate),
            args = template.argsTemplate.map(::fill), environmentVariables = template.envTemplate.mapValues { fill(it.value) },
            dockerImage = template.dockerImage, timeout = template.defaultTimeout, requiredCpu = template.defaultCpu,
            requiredMemoryMb = template.defaultMemoryMb, labels = template.requiredLabels, priority = priority,
            metadata = mapOf("templateId" to template.templateId))
    }

    /** The job [jobId], which must be running on [node] (else 409). */
    private fun runningOn(node: ComputeNode, jobId: String): ComputeJob {
        val job = jobs.find(jobId, "Job")
        if (job.status != "RUNNING" || job.assignedNodeId != node.nodeId) fail(Conflict, "Job $jobId is not running on ${node.nodeId}")
        return job
    }

    /** Frees the node slot of a running [job] and closes its open execution with [close]. */
    private fun release(job: ComputeJob, close: (ComputeExecution) -> ComputeExecution) {
        nodes[job.assignedNodeId]?.let { nodes[it.nodeId] = it.copy(currentJobs = it.currentJobs - job.jobId) }
        val open = executions.indexOfLast { it.jobId == job.jobId && it.status == "RUNNING" }
        if (open >= 0) executions[open] = close(executions[open])
    }

    /** Appends [lines] to the log document compute_job_logs/[jobId] and sets its status. */
    private fun writeLog(jobId: String, lines: List<String>, status: String) {
        val before = documents["$LOGS/$jobId"]?.get("available")?.jsonArray.orEmpty()
        val available = JsonArray(before + lines.map { JsonPrimitive(it) })
        documents["$LOGS/$jobId"] = JsonObject(mapOf("available" to available, "status" to JsonPrimitive(status)))
    }

    /** The business [id] names (the default one when blank); the first time it is seen it gets the FREE plan's credits. */
    private fun business(id: String): String {
        val businessId = id.ifBlank { DEFAULT_BUSINESS }
        if (businessesSeen.putIfAbsent(businessId, Instant.now()) == null) {
            addEntry(businessId, "GRANT", FREE.includedCredits, "", "${FREE.displayName} plan credits")
        }
        return businessId
    }

    /** A ledger entry of a signed [amount] (GRANT positive, USE negative) with the balance after it. */
    private fun addEntry(businessId: String, type: String, amount: Long, jobId: String, description: String) {
        val balanceAfter = ledger.filter { it.businessId == businessId }.sumOf { it.amount } + amount
        ledger += ComputeCreditLedgerEntry(newId("led"), businessId, "", type, amount, balanceAfter, jobId, description)
    }
}
