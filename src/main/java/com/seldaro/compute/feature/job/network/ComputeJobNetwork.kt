/*
 * Sends compute job requests to the REST API under /api/compute and streams job logs from a
 * Firestore document. Two parallel sets of calls cover the same endpoints. The callback methods
 * required by IComputeJobNetwork report every failure as onResult(null). The Async methods return
 * a Result whose failures carry an error. Every REST call resolves its URL through SeldaroConfig;
 * each POST sends its request as JSON with a newly generated Idempotency-Key header, while stats
 * requests are plain GETs with neither. Apart from the inherited client and decoder the class
 * holds no shared state, and coroutine cancellation is rethrown rather than reported.
 */
package com.seldaro.compute.feature.job.network

import com.seldaro.compute.feature.job.model.BulkSubmitComputeJobRequest
import com.seldaro.compute.feature.job.model.BulkSubmitComputeJobResponse
import com.seldaro.compute.feature.job.model.CancelComputeJobRequest
import com.seldaro.compute.feature.job.model.ComputeStatsResponse
import com.seldaro.compute.feature.job.model.ListComputeJobsRequest
import com.seldaro.compute.feature.job.model.ListComputeJobsResponse
import com.seldaro.compute.feature.job.model.RetrieveComputeJobRequest
import com.seldaro.compute.feature.job.model.RetrieveComputeJobResponse
import com.seldaro.compute.feature.job.model.RetryComputeJobRequest
import com.seldaro.compute.feature.job.model.SubmitComputeJobRequest
import com.seldaro.compute.feature.job.model.SubmitComputeJobResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.firestore.firestore
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive

/**
 * The decoder used by every REST method is not declared or imported here, so it comes from
 * BaseNetwork.
 */
class ComputeJobNetwork : BaseNetwork(), IComputeJobNetwork {

    companion object {
        /**
         * Log tag; several methods repeat the same text as a string literal, so renaming it here
         * changes only some log lines.
         */
        private const val TAG = "ComputeJobNetwork"
        /**
         * Only bulkSubmitJob, listJobsAsync and getStatsAsync read this constant; the other
         * methods pass the same path as a literal, so a change here must be repeated there.
         */
        private const val BASE_PATH = "/api/compute"
        /**
         * 2 * 1000L gives 2000 ms between Firestore reads in streamJobLogs; the Long type matches
         * the parameter of delay.
         */
        private const val LOG_POLL_INTERVAL_MS = 2 * 1000L

        /** Header carrying the idempotency key. */
        private const val IDEMPOTENCY_KEY_HEADER = "Idempotency-Key"

        /**
         * Resolves the instance from SeldaroKoin instead of constructing one; whether repeated
         * calls get the same object depends on how it is registered there.
         */
        fun shared(): ComputeJobNetwork = SeldaroKoin.get()
    }

    /**
     * Posts a single job submission and reports the decoded response. It reports null for a
     * non-2xx status, a blank body, or any exception other than cancellation, and the callback
     * cannot tell these cases apart.
     */
    override suspend fun submitJob(
        request: SubmitComputeJobRequest,
        onResult: (SubmitComputeJobResponse?) -> Unit
    ) {
        // Resolved before the try, so an exception from the endpoint lookup reaches the caller
        // instead of producing onResult(null); the same holds for every callback method here.
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/jobs/submit")
        try {
            // A new key is generated on each call rather than reused, so calling submitJob twice
            // for the same request sends two different keys.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The body is read before the status check, but for a non-2xx status it is discarded
            // and only the code is logged.
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "submitJob: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A 2xx with an empty or whitespace-only body, such as a 204, yields null without any
            // log line.
            if (body.isBlank()) {
                onResult(null)
                return
            }
            // The target type is nullable, so a successful decode can still hand null to the
            // callback; a body that does not parse throws into the catch below.
            onResult(decoder.decodeFromString<SubmitComputeJobResponse?>(body))
        } catch (e: Throwable) {
            // Rethrowing keeps a cancelled caller cancelled; without it the catch-all would log
            // the cancellation as a failure and call onResult(null).
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "submitJob failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Same contract as submitJob for a batch request: the decoded response for a 2xx non-blank
     * body, otherwise null.
     */
    override suspend fun bulkSubmitJob(
        request: BulkSubmitComputeJobRequest,
        onResult: (BulkSubmitComputeJobResponse?) -> Unit,
    ) {
        val endPoint = "/jobs/bulk"
        val fullUrl = SeldaroConfig.shared().getRestApiEndPointFor(BASE_PATH, endPoint)
        try {
            // The URL is set inside the request builder instead of being passed to post; the
            // request sent has the same shape as in the other methods.
            val response = seldaroClient.post {
                url(fullUrl)
                contentType(ContentType.Application.Json)
                // A fresh idempotency key accompanies each submission.
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val text = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "bulkSubmitJob: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (text.isBlank()) {
                onResult(null)
                return
            }
            val decoded = decoder.decodeFromString<BulkSubmitComputeJobResponse?>(text)
            onResult(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "bulkSubmitJob failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Fetches one job through a POST with a JSON body and the idempotency header, not a GET;
     * failures collapse to null as in submitJob.
     */
    override suspend fun retrieveJob(
        request: RetrieveComputeJobRequest,
        onResult: (RetrieveComputeJobResponse?) -> Unit,
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/compute",
            "/jobs/retrieve",
        )
        try {
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val text = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieveJob: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (text.isBlank()) {
                onResult(null)
                return
            }
            onResult(decoder.decodeFromString<RetrieveComputeJobResponse?>(text))
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            SeldaroLogger.e(TAG, "retrieveJob failed: ${t.message}", t)
            onResult(null)
        }
    }

    // ── Compute jobs ──────────────────────────────────────────────────────

    override suspend fun cancelJob(
        request: CancelComputeJobRequest,
        onResult: (SubmitComputeJobResponse?) -> Unit,
    ) {
        // Cancel replies decode into SubmitComputeJobResponse, the same type that submit returns.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/jobs/cancel")

        try {
            val idemKey = IdempotencyKey.fresh()
            val httpResponse: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            val json: String = httpResponse.bodyAsText()
            if (!httpResponse.status.isSuccess()) {
                // A literal tag with the same text as TAG.
                SeldaroLogger.e("ComputeJobNetwork", "cancelJob: HTTP ${httpResponse.status.value}")
                onResult(null)
                return
            }
            if (json.isBlank()) {
                onResult(null)
                return
            }
            val response: SubmitComputeJobResponse? = decoder.decodeFromString<SubmitComputeJobResponse?>(json)
            onResult(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("ComputeJobNetwork", "cancelJob failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Asks the server to retry a job. Replies use SubmitComputeJobResponse, and non-2xx, blank and
     * failed calls all arrive as null.
     */
    override suspend fun retryJob(
        request: RetryComputeJobRequest,
        onResult: (SubmitComputeJobResponse?) -> Unit,
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/jobs/retry")

        try {
            val idemKey = IdempotencyKey.fresh()
            val httpResponse: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            val json: String = httpResponse.bodyAsText()
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e("ComputeJobNetwork", "retryJob: HTTP ${httpResponse.status.value}")
                onResult(null)
                return
            }
            if (json.isBlank()) {
                onResult(null)
                return
            }
            val response: SubmitComputeJobResponse? = decoder.decodeFromString<SubmitComputeJobResponse?>(json)
            onResult(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("ComputeJobNetwork", "retryJob failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * The list criteria travel in the JSON POST body, which is why this is a POST rather than a
     * GET; a new idempotency key is still attached per call.
     */
    override suspend fun listJobs(
        request: ListComputeJobsRequest,
        onResult: (ListComputeJobsResponse?) -> Unit,
    ) {
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/compute", "/jobs/list")
        try {
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeJobNetwork", "listJobs: HTTP ${response.status.value}")
                // The callback and the return share a line; the early return keeps the decode
                // below from running.
                onResult(null); return
            }
            if (body.isBlank()) { onResult(null); return }
            onResult(decoder.decodeFromString<ListComputeJobsResponse?>(body))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("ComputeJobNetwork", "listJobs failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * The only callback call without a request object: a GET with no body, content type or
     * idempotency header, whose failures still become null.
     */
    override suspend fun getStats(
        onResult: (ComputeStatsResponse?) -> Unit,
    ) {
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/compute", "/jobs/stats")
        try {
            val response = seldaroClient.get(url)
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeJobNetwork", "getStats: HTTP ${response.status.value}")
                onResult(null); return
            }
            if (body.isBlank()) { onResult(null); return }
            onResult(decoder.decodeFromString<ComputeStatsResponse?>(body))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("ComputeJobNetwork", "getStats failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Polls the job's log document and emits each line not yet emitted;
     * the Flow ends once the document's `status` field reads "succeeded".
     */
    override fun streamJobLogs(jobId: String): Flow<String> = flow {
        // Reads compute_job_logs/<jobId> from Firestore instead of calling the REST API; the
        // reference is built once and re-read on every poll.
        val logsDoc = Firebase.firestore
            .collection("compute_job_logs")
            .document(jobId)

        var cursor: Int = 0
        // Polling stops when the collecting coroutine is cancelled; delay also throws on
        // cancellation, so the loop can end at either point.
        while (currentCoroutineContext().isActive) {
            val snapshot = logsDoc.get()
            // An absent or null available field counts as an empty list, so polling continues with
            // nothing emitted until lines appear.
            val available = snapshot.get<List<String>?>("available").orEmpty()

            // Example: with cursor 3 and five stored lines, indexes 3 and 4 are emitted. If the
            // list is shorter than the cursor, the range is empty and nothing is emitted.
            for (i in cursor until available.size) {
                emit(available[i])
            }
            // Set to the list size rather than advanced by the number emitted. If the stored list
            // shrinks, the cursor drops to the new size, and later growth is emitted from there.
            cursor = available.size

            // Checked after emitting, so lines stored together with the final status are delivered
            // before the Flow completes. The nullable equals returns false for an absent status,
            // and only "succeeded" in any letter case stops polling; any other status keeps the
            // loop running.
            if (snapshot.get<String?>("status").equals("succeeded", ignoreCase = true)) break

            // The break comes before this call, so the Flow completes without a trailing wait
            // after the final read.
            delay(LOG_POLL_INTERVAL_MS)
        }
    }

    /**
     * Result-based submit. A success carries the decoded response; a failure from
     * readCappedResponseBody is passed on as is, and every other failure is an ApiError built
     * below.
     */
    suspend fun submitJobAsync(
        request: SubmitComputeJobRequest,
    ): Result<SubmitComputeJobResponse> {
        /**
         * One fresh idempotency key per submit call, sent as a request header.
         */
        val idempotencyKey = IdempotencyKey.fresh()
        // tag and method feed the log lines and apiErrorForResponseException; method reads
        // "submitJob", the same name the callback method logs under.
        val tag = TAG
        val method = "submitJob"
        try {
            val response = seldaroClient.post(
                SeldaroConfig.shared()
                    .getRestApiEndPointFor("/api/compute", "/jobs/submit")
            ) {
                contentType(ContentType.Application.Json)
                header(IDEMPOTENCY_KEY_HEADER, idempotencyKey)
                setBody(request)
            }
            // The capped read comes before the status check so that error bodies also reach
            // apiErrorForErrorBody. If reading fails, onFailure returns that error unchanged and
            // no status mapping happens.
            return readCappedResponseBody(response, tag, method).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$method: HTTP error (${response.status.value})")
                        // Non-2xx: the failure is built from the status code and whatever body was
                        // read.
                        Result.failure(apiErrorForErrorBody(response.status.value, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$method: blank response body")
                        // Example: a 204 with no body passes isSuccess, tests blank, and returns
                        // empty_response with statusCode 204.
                        Result.failure(
                            ApiError.Server(
                                code = "empty_response",
                                message = "Server returned empty response",
                                statusCode = response.status.value,
                            ),
                        )
                    } else {
                        try {
                            // Decodes to the non-null type, so unlike the callback method no
                            // success ever carries null.
                            val dto = decoder.decodeFromString<SubmitComputeJobResponse>(body)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(dto)
                        } catch (cancel: CancellationException) {
                            throw cancel
                        } catch (decodeError: Exception) {
                            // A 2xx whose body does not match the DTO is reported as a Server
                            // decode_error that keeps the status code, not as a network failure.
                            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${decodeError.message}", decodeError)
                            Result.failure(
                                ApiError.Server(
                                    code = "decode_error",
                                    message = "Response could not be decoded: ${decodeError.message}",
                                    statusCode = response.status.value,
                                ),
                            )
                        }
                    }
                },
                onFailure = { responseError -> Result.failure(responseError) },
            )
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (httpError: ResponseException) {
            return Result.failure(apiErrorForResponseException(httpError, tag, method))
        } catch (timeout: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${timeout.message}", timeout)
            return Result.failure(ApiError.Timeout(cause = timeout, message = timeout.message ?: "Request timed out"))
        } catch (io: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${io.message}", io)
            return Result.failure(ApiError.Network(code = "network_error", message = io.message ?: "Network I/O error", cause = io))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            return Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Result-based bulk submit with the same mapping as submitJobAsync, written with early returns
     * instead of fold.
     */
    suspend fun bulkSubmitJobAsync(request: BulkSubmitComputeJobRequest): Result<BulkSubmitComputeJobResponse> {
            val idempotencyKey = IdempotencyKey.fresh()
            val tag = "ComputeJobNetwork"
            val method = "bulkSubmitJob"

            return try {
                val response = seldaroClient.post(
                    SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/jobs/bulk")
                ) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }

                // Captured once and reused for the log line and for each ApiError below.
                val httpCode = response.status.value
                // getOrElse is inline, so this return leaves bulkSubmitJobAsync itself with the
                // read error unchanged and skips the status check.
                val body = readCappedResponseBody(response, tag, method).getOrElse {
                    return Result.failure(it)
                }

                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                    return Result.failure(apiErrorForErrorBody(httpCode, body))
                }
                if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$method: blank response body")
                    return Result.failure(
                        ApiError.Server(code = "empty_response", message = "Server returned empty response", statusCode = httpCode)
                    )
                }

                // Decoding has its own try, so a bad 2xx body becomes decode_error instead of
                // falling to the outer catch-all as network_error.
                try {
                    val parsedResponse = decoder.decodeFromString<BulkSubmitComputeJobResponse>(body)

                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(parsedResponse)
                } catch (e: CancellationException) {
                    // Never swallow structured-concurrency cancellation.
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", statusCode = httpCode)
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ResponseException) {
                Result.failure(apiErrorForResponseException(e, tag, method))
            } catch (e: HttpRequestTimeoutException) {
                SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
                Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
            } catch (e: IOException) {
                SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
                Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
            } catch (t: Throwable) {
                SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
                Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
            }
        }

    // Retrieves a compute job, sent with an idempotency key; the HTTP outcome,
    // decode result and failures are all mapped to a Result.
    suspend fun retrieveJobAsync(
        request: RetrieveComputeJobRequest
    ): Result<RetrieveComputeJobResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeJobNetwork"
        return try {
            val response: HttpResponse =
                seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/jobs/retrieve")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            val statusCode = response.status.value

            // A non-local return from the inline getOrElse: a read failure ends the method before
            // any status handling.
            val responseBody = readCappedResponseBody(response, tag, "retrieveJob").getOrElse { return Result.failure(it) }

            // Inverted from the sibling methods. The 2xx path returns from inside this block, so
            // only non-2xx statuses reach the error mapping after it.
            if (response.status.isSuccess()) {
                if (responseBody.isBlank()) {
                    SeldaroLogger.e(tag, "retrieveJob: blank response body")
                    return Result.failure(
                        ApiError.Server(code = "empty_response", statusCode = statusCode, message = "Server returned empty response")
                    )
                }

                try {
                    // No type argument is given here, so the declared type of result selects the
                    // serializer.
                    val result: RetrieveComputeJobResponse = decoder.decodeFromString(responseBody)
                    SeldaroLogger.d(tag, "retrieveJob: success")
                    return Result.success(result)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // 2xx but body didn't decode into the DTO — a server contract problem, distinct from a transport failure.
                    SeldaroLogger.e(tag, "retrieveJob: 2xx body failed to decode: ${e.message}", e)
                    return Result.failure(
                        ApiError.Server(code = "decode_error", statusCode = statusCode, message = "Response could not be decoded: ${e.message}")
                    )
                }
            }

            // Reached only for non-2xx responses. For example, a 404 with a JSON error body
            // becomes apiErrorForErrorBody(404, body).
            SeldaroLogger.e(tag, "retrieveJob: HTTP error ($statusCode)")
            Result.failure(apiErrorForErrorBody(statusCode, responseBody))
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, "retrieveJob"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "retrieveJob timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "retrieveJob I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network I/O error"))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "retrieveJob failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network request failed"))
        }
    }

    /**
     * Cancels a compute job. Every failure is returned as an [ApiError] inside the [Result];
     * only coroutine cancellation is rethrown.
     */
    suspend fun cancelJobAsync(
        request: CancelComputeJobRequest
    ): Result<SubmitComputeJobResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        // Logging uses the companion TAG, and this name labels the messages and the error mapping.
        val methodName = "cancelJob"

        try {
            // Endpoint lookup sits inside the try here, as in all the Async methods, so an
            // exception from it becomes a network_error failure instead of escaping as it does in
            // the callback methods.
            val apiEndpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/compute",
                "/jobs/cancel"
            )

            val response = seldaroClient.post(apiEndpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // Read the capped body before the status check, so error bodies are read the same way.
            val bodyString = readCappedResponseBody(response, TAG, methodName).getOrElse {
                return Result.failure(it)
            }

            // Checked before the blank test, so a non-2xx with an empty body is still reported as
            // an HTTP error, not as empty_response.
            if (!response.status.isSuccess()) {
                val httpCode = response.status.value
                SeldaroLogger.e(TAG, "$methodName: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, bodyString))
            }

            if (bodyString.isBlank()) {
                SeldaroLogger.e(TAG, "$methodName: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        statusCode = response.status.value
                    )
                )
            }

            // The inner try is the returned expression: either the decoded success or a
            // decode_error failure.
            return try {
                val value = decoder.decodeFromString<SubmitComputeJobResponse>(bodyString)
                SeldaroLogger.d(TAG, "$methodName: success")
                Result.success(value)
            } catch (e: CancellationException) {
                throw e
            } catch (decodeError: Exception) {
                SeldaroLogger.e(TAG, "$methodName: 2xx body failed to decode: ${decodeError.message}", decodeError)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${decodeError.message}",
                        statusCode = response.status.value
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, TAG, methodName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$methodName timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$methodName I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$methodName failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e)
            )
        }
    }

    /*
     * Sends the retry request with a fresh idempotency key, reads the capped
     * response body and maps every outcome (HTTP error, blank or undecodable
     * body, transport failure) to a failed Result carrying an ApiError.
     */
    suspend fun retryJobAsync(
        request: RetryComputeJobRequest,
    ): Result<SubmitComputeJobResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeJobNetwork"
        val method = "retryJob"
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/jobs/retry")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // The fold's result is the value of the enclosing try, so each branch inside it is
            // what retryJobAsync returns.
            readCappedResponseBody(response, tag, method).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                        Result.failure(apiErrorForErrorBody(httpCode, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$method: blank response body")
                        // Arguments are passed positionally, so they depend on ApiError.Server's
                        // parameter order; the other methods name them code, message and
                        // statusCode.
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", httpCode)
                        )
                    } else {
                        try {
                            val decoded = decoder.decodeFromString<SubmitComputeJobResponse>(body)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${e.message}",
                                    httpCode,
                                )
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network("network_error", t.message ?: "Network request failed", t)
            )
        }
    }

    /**
     * Result-based list call; the list criteria go in the POST body with a new idempotency key.
     */
    suspend fun listJobsAsync(
        request: ListComputeJobsRequest
    ): Result<ListComputeJobsResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = TAG
        val method = "listJobs"
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor(
                    BASE_PATH,
                    "/jobs/list"
                )
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // A non-local return: a failure from the capped read leaves listJobsAsync with that
            // error before the status is examined.
            val bodyText = readCappedResponseBody(response, tag, method).getOrElse { error ->
                    return Result.failure(error)
                }
            // The if/else chain is the value of the try, so each branch's Result is returned
            // without an explicit return.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($statusCode)")
                Result.failure(apiErrorForErrorBody(statusCode, bodyText))
            } else if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        statusCode = statusCode
                    )
                )
            } else {
                try {
                    // Passes the serializer explicitly instead of a reified type argument; the
                    // decode is the same non-null one used by the other Async methods.
                    val decoded = decoder.decodeFromString(
                        ListComputeJobsResponse.serializer(),
                        bodyText
                    )
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (error: Exception) {
                    SeldaroLogger.e(
                        tag,
                        "$method: 2xx body failed to decode: ${error.message}",
                        error
                    )
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${error.message}",
                            statusCode = statusCode
                        )
                    )
                }
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (responseException: ResponseException) {
            Result.failure(apiErrorForResponseException(responseException, tag, method))
        } catch (timedOut: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${timedOut.message}", timedOut)
            Result.failure(
                ApiError.Timeout(message = timedOut.message ?: "Request timed out", cause = timedOut)
            )
        } catch (ioException: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${ioException.message}", ioException)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = ioException.message ?: "Network I/O error",
                    cause = ioException
                )
            )
        } catch (error: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${error.message}", error)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = error.message ?: "Network request failed",
                    cause = error
                )
            )
        }
    }

    /**
     * Result-based stats call: a GET with no body or idempotency header, mapped to a Result in the
     * same way as the other Async methods.
     */
    suspend fun getStatsAsync(): Result<ComputeStatsResponse> {
        val tag = TAG
        val method = "getStats"
        return try {
            // Resolved inside the try, so a failure from SeldaroConfig becomes a network_error
            // failure.
            val url = SeldaroConfig.shared().getRestApiEndPointFor(BASE_PATH, "/jobs/stats")
            val response = seldaroClient.get(url)
            val httpCode = response.status.value
            // A failure while reading the body is passed on unchanged.
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            when {
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                    Result.failure(apiErrorForErrorBody(httpCode, body))
                }
                body.isBlank() -> {
                    SeldaroLogger.e(tag, "$method: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
                }
                else -> try {
                    val decoded = decoder.decodeFromString(ComputeStatsResponse.serializer(), body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${error.message}", error)
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${error.message}",
                            httpCode,
                        )
                    )
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: ResponseException) {
            // Only responses Ktor turns into exceptions arrive here; a non-2xx returned as a
            // normal response is handled by the first when branch.
            Result.failure(apiErrorForResponseException(error, tag, method))
        } catch (error: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${error.message}", error)
            Result.failure(
                ApiError.Timeout(
                    message = error.message ?: "Request timed out",
                    cause = error,
                )
            )
        } catch (error: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${error.message}", error)
            Result.failure(ApiError.Network("network_error", error.message ?: "Network I/O error", error))
        } catch (error: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${error.message}", error)
            Result.failure(ApiError.Network("network_error", error.message ?: "Network request failed", error))
        }
    }

}
