/*
 * Wraps the compute schedule REST endpoints (list, create, pause, resume, delete, run-now) in two
 * sets of methods. The callback methods hand a decoded response or null to onResult. The Async
 * methods return a Result holding either the decoded DTO or an ApiError. Every method builds its
 * URL with getRestApiEndPointFor under /api/compute and posts the request as JSON through
 * seldaroClient with a newly generated Idempotency-Key header. Apart from createScheduleAsync,
 * which delegates to safeApiCall, each one then checks the status, rejects a blank body and
 * decodes with decoder. The class keeps no mutable state of its own; each call works only on
 * locals.
 */
package com.seldaro.compute.feature.schedule.network

import com.seldaro.compute.feature.schedule.model.CreateComputeScheduleRequest
import com.seldaro.compute.feature.schedule.model.ListComputeSchedulesRequest
import com.seldaro.compute.feature.schedule.model.ListComputeSchedulesResponse
import com.seldaro.compute.feature.schedule.model.RunNowResponse
import com.seldaro.compute.feature.schedule.model.ScheduleActionRequest
import com.seldaro.compute.feature.schedule.model.ScheduleResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.safeApiCall
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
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
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.decodeFromString

/**
 * The run-now request sends the request with an idempotency key, reads the
 * capped response body, and maps the outcome to a Result of RunNowResponse
 * or a mapped API error.
 */
class ComputeScheduleNetwork : BaseNetwork(), IComputeScheduleNetwork {

    /**
     * TAG labels log lines and BASE_PATH is the prefix passed to getRestApiEndPointFor; most
     * methods pass the literal "/api/compute" instead, which is the same string.
     */
    companion object {
        private const val TAG = "ComputeScheduleNetwork"

        private const val BASE_PATH = "/api/compute"

        /**
         * Looks the instance up in the SeldaroKoin container rather than constructing it, so its
         * lifetime follows whatever that container binds.
         */
        fun shared(): ComputeScheduleNetwork = SeldaroKoin.get()
    }

    // region main

    public override suspend fun listSchedules(
        request: ListComputeSchedulesRequest,
        onResult: (ListComputeSchedulesResponse?) -> Unit
    ): Unit = call<ListComputeSchedulesRequest, ListComputeSchedulesResponse?>(
        "/schedules/list", request, "listSchedules", onResult)

    // endregion

    // region private methods

    // Posts the request as JSON with a fresh idempotency key; any failure reports null.
    private suspend inline fun <reified REQ, reified RESP> call(
        path: String, request: REQ, label: String, noinline onResult: (RESP?) -> Unit,
    ) {
        // The endpoint is resolved before the try, so a failure in the config lookup propagates to
        // the caller instead of reaching onResult. listSchedules and deleteSchedule both go
        // through this helper; RESP is reified, so decodeFromString<RESP?> finds the nullable
        // serializer for whichever response type the caller names.
        val urlPath = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", path)
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                url(urlPath); contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey); setBody(request)
            }
            // Reads the whole body as text with no size cap; on a non-2xx status the text is
            // discarded.
            val body = response.bodyAsText()
            // Any non-2xx status, for example 404 or 500, only logs its code and reports null, so
            // a caller cannot tell an HTTP error from a blank body or a thrown exception.
            if (!response.status.isSuccess()) { SeldaroLogger.e(TAG, "shared: HTTP ${response.status.value}"); onResult(null); return }
            // A 200 reply whose body is the JSON literal null decodes to null through the nullable
            // type; a body that does not match RESP throws into the catch below, which also
            // reports null.
            if (body.isBlank()) onResult(null) else onResult(decoder.decodeFromString<RESP?>(body))
        } catch (t: Throwable) {
            // java.util.concurrent.CancellationException is the class kotlinx.coroutines uses for
            // cancellation on the JVM, so rethrowing it here keeps the Throwable handler from
            // turning a cancelled coroutine into a null result.
            if (t is CancellationException) throw t
            // The label names the public method in the log line, since this helper serves more
            // than one of them.
            SeldaroLogger.e(TAG, "$label failed: ${t.message}", t); onResult(null)
        }
    }


    // endregion

    override suspend fun createSchedule(
        request: CreateComputeScheduleRequest,
        onResult: (ScheduleResponse?) -> Unit,
    ) {
        val label = "createSchedule"
        // Same steps as call, written out with an explicit ScheduleResponse serializer; the route
        // lookup also sits outside the try, so a configuration failure escapes instead of
        // producing null.
        val route = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/schedules/create")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            // Passing the route to post sets the URL directly, where call sets it with url()
            // inside the builder; the request sent is the same.
            val response = seldaroClient.post(route) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            // A 404 here logs "HTTP 404" and reports null without looking at the body read above.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeScheduleNetwork", "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // An empty body on success carries no schedule
            if (body.isBlank()) {
                onResult(null)
                return
            }
            // The nullable serializer lets a JSON null body decode to null rather than throw; a
            // body that does not fit ScheduleResponse throws and ends in the catch as null.
            onResult(decoder.decodeFromString(ScheduleResponse.serializer().nullable, body))
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            // Logs the label and exception message, then reports null exactly as for an HTTP
            // error.
            SeldaroLogger.e("ComputeScheduleNetwork", "$label failed: ${t.message}", t)
            onResult(null)
        }
    }

    /*
     * Posts the pause action to the schedule endpoint and hands the decoded
     * response, or null on failure, to the callback.
     */
    override suspend fun pauseSchedule(request: ScheduleActionRequest, onResult: (ScheduleResponse?) -> Unit) {
        val label = "pauseSchedule"
        val route = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/schedules/pause")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(route) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // bodyAsText reads everything; the Async variant of pause reads through
            // readCappedResponseBody instead.
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeScheduleNetwork", "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (body.isBlank()) {
                onResult(null)
                return
            }
            // As in createSchedule, a JSON null body gives null and a mismatched body falls
            // through to the catch.
            onResult(decoder.decodeFromString(ScheduleResponse.serializer().nullable, body))
        } catch (t: Throwable) {
            // Cancellation must propagate to the caller's coroutine
            if (t is CancellationException) throw t
            SeldaroLogger.e("ComputeScheduleNetwork", "$label failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Callback form of resume: posts to /schedules/resume and reports the decoded
     * ScheduleResponse, or null for a non-2xx status, a blank or JSON-null body, a decode error or
     * a thrown exception; only cancellation is rethrown.
     */
    override suspend fun resumeSchedule(
        request: ScheduleActionRequest,
        onResult: (ScheduleResponse?) -> Unit,
    ) {
        val label = "resumeSchedule"
        val route = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/schedules/resume")
        try {
            // A fresh key per call lets the server detect duplicate submissions.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(route) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeScheduleNetwork", "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A whitespace-only body such as three spaces counts as blank and reports null without
            // decoding.
            if (body.isBlank()) {
                onResult(null)
                return
            }
            onResult(decoder.decodeFromString(ScheduleResponse.serializer().nullable, body))
        } catch (t: Throwable) {
            // Cancellation must propagate to the caller's coroutine.
            if (t is CancellationException) throw t
            SeldaroLogger.e("ComputeScheduleNetwork", "$label failed: ${t.message}", t)
            onResult(null)
        }
    }

    override suspend fun deleteSchedule(
        request: ScheduleActionRequest,
        onResult: (ScheduleResponse?) -> Unit,
    ) {
        // Type arguments come from request and onResult; whether RESP is inferred as
        // ScheduleResponse or its nullable form, RESP? is ScheduleResponse?, so a JSON null body
        // still yields null.
        call("/schedules/delete", request, "deleteSchedule", onResult)
    }

	/**
	 * Callback form of run-now; the flow matches the schedule actions but decodes RunNowResponse,
	 * and it uses BASE_PATH and TAG rather than their literal values.
	 */
	override suspend fun runNow(request: ScheduleActionRequest,
						onResult: (RunNowResponse?) -> Unit) {
		val label = "runNow"
		val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(BASE_PATH, "/schedules/run-now")
		try {
			// A fresh key per call lets the server drop duplicate submissions of the same request.
			val key = IdempotencyKey.fresh()
			val response: HttpResponse = seldaroClient.post(endpoint) {
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", key)
				setBody(request)
			}
			val body = response.bodyAsText()
			if (!response.status.isSuccess()) {
				SeldaroLogger.e(TAG, "shared: HTTP ${response.status.value}")
				onResult(null)
				return
			}
			if (body.isBlank()) {
				onResult(null)
				return
			}
			// RunNowResponse.serializer().nullable lets a JSON null body pass through as null
			// instead of failing.
			onResult(decoder.decodeFromString(RunNowResponse.serializer().nullable, body))
		} catch (t: Throwable) {
			if (t is CancellationException) throw t
			SeldaroLogger.e(TAG, "$label failed: ${t.message}", t)
			onResult(null)
		}
	}

    // Lists compute schedules over HTTP and maps every outcome to a Result.
    suspend fun listSchedulesAsync(
        request: ListComputeSchedulesRequest
    ): Result<ListComputeSchedulesResponse> {
        // The key is created outside the try, so an exception from IdempotencyKey.fresh()
        // propagates instead of becoming a Result.failure.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeScheduleNetwork"
        val methodName = "listSchedules"
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared()
                    .getRestApiEndPointFor("/api/compute", "/schedules/list")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // The status code is captured once so every error built below carries it.
            val status = response.status.value
            // readCappedResponseBody returns a Result; a read failure leaves the function
            // unchanged through the non-local return in getOrElse, before the status is checked.
            val body   = readCappedResponseBody(response, tag, methodName)
                .getOrElse { return Result.failure(it) }

            // The body was read first so apiErrorForErrorBody can build the error from both the
            // status and the body text.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$methodName: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }

            // A 2xx reply with an empty or whitespace body is never decoded; a 204 with no
            // content, for example, becomes ApiError.Server with code empty_response and
            // statusCode 204.
            if (body.isNullOrBlank()) {
                SeldaroLogger.e(tag, "$methodName: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code       = "empty_response",
                        message    = "Server returned empty response",
                        statusCode = status
                    )
                )
            }

            try {
                // Decoding uses the non-nullable serializer, so a 200 body of JSON null fails here
                // and is reported as decode_error with statusCode 200.
                val decoded = decoder.decodeFromString(ListComputeSchedulesResponse.serializer(), body)
                SeldaroLogger.d(tag, "$methodName: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // This clause sits ahead of the Exception clause because CancellationException is
                // an Exception and would otherwise be turned into decode_error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$methodName: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code       = "decode_error",
                        message    = "Response could not be decoded: ${e.message}",
                        statusCode = status
                    )
                )
            }
        } catch (e: CancellationException) {
            // The outer rethrow keeps cancellation from falling into the Throwable clause at the
            // end.
            throw e
        } catch (e: ResponseException) {
            // A ResponseException escaping the post or body read goes to
            // apiErrorForResponseException, which is given the tag and method name as well.
            Result.failure(apiErrorForResponseException(e, tag, methodName))
        } catch (e: HttpRequestTimeoutException) {
            // This clause must stay ahead of the IOException clause; HttpRequestTimeoutException
            // is a subclass, and reversing the order would turn timeouts into ApiError.Network.
            SeldaroLogger.e(tag, "$methodName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$methodName I/O error: ${e.message}", e)
            // Other I/O failures become ApiError.Network with code network_error; the elvis
            // fallback keeps the message non-null when the exception has none.
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$methodName failed: ${t.message}", t)
            // Any other throwable from building or sending the request also becomes network_error,
            // so the caller sees no separate error kind for it.
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * The only Async method that hands its post to safeApiCall, together with TAG, the method
     * label and decoder; reading, status mapping and decoding for create happen there rather than
     * in this class.
     */
    suspend fun createScheduleAsync(request: CreateComputeScheduleRequest): Result<ScheduleResponse> {
        // A fresh key for each create call, sent as the Idempotency-Key header.
        val opId = IdempotencyKey.fresh()
        return safeApiCall(TAG, "createSchedule", decoder) {
            seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/schedules/create")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", opId)
                setBody(request)
            }
        }
    }

    /**
     * Same flow as listSchedulesAsync for the pause endpoint, with ScheduleResponse decoded
     * through the reified decodeFromString and ApiError.Server built from positional code, message
     * and status.
     */
    suspend fun pauseScheduleAsync(request: ScheduleActionRequest): Result<ScheduleResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val fn = "pauseSchedule"
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/schedules/pause")
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = response.status.value
            // A failed capped read is returned as is through the non-local return, without a log
            // line here.
            val body = readCappedResponseBody(response, TAG, fn).getOrElse {
                return Result.failure(it)
            }

            // A 409 reply, for example, logs "HTTP error (409)" and returns
            // apiErrorForErrorBody(409, body).
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$fn: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }
            // Blank covers both empty and whitespace-only text; either one gives empty_response
            // with the real status code.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$fn: blank response body")
                return Result.failure(ApiError.Server(
                    "empty_response",
                    "Server returned empty response",
                    code,
                ))
            }

            try {
                // A body of JSON null or one that does not match ScheduleResponse throws here and
                // becomes decode_error with the 2xx code.
                val decoded = decoder.decodeFromString<ScheduleResponse>(body)
                SeldaroLogger.d(TAG, "$fn: success")
                Result.success(decoded)
            } catch (c: CancellationException) {
                // Rethrown before the Exception clause, which would otherwise catch it.
                throw c
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$fn: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server(
                    "decode_error",
                    "Response could not be decoded: ${e.message}",
                    code,
                ))
            }
        } catch (c: CancellationException) {
            throw c
        } catch (e: ResponseException) {
            // Response validation errors keep their own mapping instead of falling to the I/O or
            // Throwable clauses below.
            Result.failure(apiErrorForResponseException(e, TAG, fn))
        } catch (e: HttpRequestTimeoutException) {
            // Caught before IOException, which it extends.
            SeldaroLogger.e(TAG, "$fn timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(
                message = e.message ?: "Request timed out",
                cause = e,
            ))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$fn I/O error: ${e.message}", e)
            // Connection-level I/O errors map to ApiError.Network carrying the original exception
            // as the cause.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$fn failed: ${t.message}", t)
            // The last clause catches anything not matched above and reports it as network_error.
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Posts a resume request with a fresh idempotency key, then decodes the reply.
     * Every failure is returned as an [ApiError] inside the [Result].
     */
    suspend fun resumeScheduleAsync(request: ScheduleActionRequest): Result<ScheduleResponse> {
        // The key and label are fixed before the try, so the key is the one sent in the header for
        // this call.
        val idem = IdempotencyKey.fresh()
        val method = "resumeSchedule"

        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(BASE_PATH, "/schedules/resume")
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }
            val code = response.status.value
            // The Result is kept and branched with fold rather than returned early, so both
            // outcomes become the value of the try expression.
            val bodyResult = readCappedResponseBody(response, TAG, method)
            bodyResult.fold(
                onSuccess = { body ->
                    when {
                        // Checked inside onSuccess, so an error status is reported only when its
                        // body was read; a failed read takes precedence over the status.
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(TAG, "$method: HTTP error ($code)")
                            Result.failure(apiErrorForErrorBody(code, body))
                        }

                        // A 200 reply with an empty body gives ApiError.Server with code
                        // empty_response and statusCode 200.
                        body.isBlank() -> {
                            SeldaroLogger.e(TAG, "$method: blank response body")
                            Result.failure(
                                ApiError.Server(
                                    "empty_response",
                                    "Server returned empty response",
                                    code
                                )
                            )
                        }

                        else -> try {
                            // A body of JSON null or one that does not match ScheduleResponse
                            // throws and becomes decode_error.
                            val dto = decoder.decodeFromString<ScheduleResponse>(body)
                            SeldaroLogger.d(TAG, "$method: success")
                            Result.success(dto)
                        } catch (ce: CancellationException) {
                            throw ce // preserve structured concurrency
                        } catch (t: Exception) {
                            SeldaroLogger.e(
                                TAG,
                                "$method: 2xx body failed to decode: ${t.message}",
                                t
                            )
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${t.message}",
                                    code
                                )
                            )
                        }
                    }
                },
                onFailure = { error ->
                    Result.failure(error)
                }
            )
        } catch (ce: CancellationException) {
            throw ce //preserve structured concurrency
        } catch (e: ResponseException) {
            // Response validation failures are mapped separately from timeouts and plain I/O
            // errors.
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            // Listed before IOException so a timeout is reported as ApiError.Timeout rather than
            // Network.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            // Network-level I/O failures keep the exception as the cause of the ApiError.Network.
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", cause = e)
            )
        } catch (t: Throwable) {
            // Any remaining throwable is also reported as network_error.
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network("network_error", t.message ?: "Network request failed", cause = t)
            )
        }
    }

    /**
     * The checks run inside apply on the response, so status means the HttpResponse status, and
     * each branch leaves the function through a return inside the lambda, which is allowed because
     * apply is inline.
     */
    suspend fun deleteScheduleAsync(request: ScheduleActionRequest): Result<ScheduleResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeScheduleNetwork"
        val method = "deleteSchedule"
        try {
            seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/schedules/delete")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.apply {
                // Read the body with a size cap; a failed read is returned as is.
                val raw = readCappedResponseBody(this, tag, method).getOrElse { return Result.failure(it) }
                // A 500 reply logs "HTTP error (500)" and returns apiErrorForErrorBody(500, raw).
                if (!status.isSuccess()) {
                    SeldaroLogger.e(tag, "$method: HTTP error (${status.value})")
                    return Result.failure(apiErrorForErrorBody(status.value, raw))
                }
                // Whitespace-only text counts as blank and yields empty_response with the reply's
                // status code.
                if (raw.isBlank()) {
                    SeldaroLogger.e(tag, "$method: blank response body")
                    return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status.value))
                }
                return try {
                    // Decoding is non-nullable here, so a JSON null body becomes decode_error
                    // rather than a success.
                    val decoded = decoder.decodeFromString<ScheduleResponse>(raw)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (c: CancellationException) {
                    throw c
                } catch (e: Exception) {
                    // A 2xx with an undecodable body is a server-contract failure, not transport.
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status.value))
                }
            }
        } catch (c: CancellationException) {
            throw c
        } catch (e: ResponseException) {
            // Because the try is a statement here, each catch clause returns its own Result
            // explicitly.
            return Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            // Kept ahead of IOException so a timeout maps to ApiError.Timeout.
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            // Other I/O failures map to ApiError.Network with the exception as cause.
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            // Anything not matched above is reported as network_error as well.
            return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Run-now counterpart of the Async actions; it decodes RunNowResponse, and its if/else-if
     * chain is the value of the try rather than a series of early returns.
     */
    suspend fun runNowAsync(request: ScheduleActionRequest): Result<RunNowResponse> {
        val key = IdempotencyKey.fresh()
        val tag = "ComputeScheduleNetwork"
        val method = "runNow"
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/compute", "/schedules/run-now")

            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val code = response.status.value
            // A failed body read is passed on as is, without logging.
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            // A 503 reply, for example, logs "HTTP error (503)" and yields
            // apiErrorForErrorBody(503, body).
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($code)")
                Result.failure(apiErrorForErrorBody(code, body))
            } else if (body.isBlank()) {
                // A 2xx reply with a blank body is not decoded and gives empty_response with that
                // status code.
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            } else {
                try {
                    // let logs success and wraps the decoded value; a body that does not fit
                    // RunNowResponse throws and becomes decode_error.
                    decoder.decodeFromString(RunNowResponse.serializer(), body).let {
                        SeldaroLogger.d(tag, "$method: success")
                        Result.success(it)
                    }
                } catch (e: CancellationException) {
                    // Rethrown ahead of the Exception clause, which would otherwise turn
                    // cancellation into decode_error.
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            code,
                        )
                    )
                }
            }
        } catch (cause: CancellationException) {
            // The outer rethrow stops cancellation from reaching the Throwable clause at the end.
            throw cause
        } catch (cause: ResponseException) {
            // Response validation errors are mapped by apiErrorForResponseException, which is
            // given the tag and method name.
            Result.failure(apiErrorForResponseException(cause, tag, method))
        } catch (cause: HttpRequestTimeoutException) {
            // The timeout clause precedes IOException so timeouts keep their own ApiError.Timeout
            // kind.
            SeldaroLogger.e(tag, "$method timed out: ${cause.message}", cause)
            Result.failure(
                ApiError.Timeout(message = cause.message ?: "Request timed out",
                    cause = cause)
            )
        } catch (cause: IOException) {
            // Remaining I/O errors become ApiError.Network with code network_error.
            SeldaroLogger.e(tag, "$method I/O error: ${cause.message}", cause)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    cause.message ?: "Network I/O error",
                    cause
                )
            )
        } catch (cause: Throwable) {
            // Any other throwable is logged and reported as network_error with its cause attached.
            SeldaroLogger.e(tag, "$method failed: ${cause.message}", cause)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    cause.message ?: "Network request failed",
                    cause
                )
            )
        }
    }
}
