/*
 * Sends node operations to the compute API as JSON POSTs and turns each reply into a typed
 * response. Every method resolves its URL through SeldaroConfig under the "/api/compute" prefix,
 * makes a new Idempotency-Key for that call, posts with seldaroClient and decodes with decoder.
 * The callback methods from IComputeNodeNetwork turn every failure into a null handed to onResult.
 * Each ...Async method instead returns a Result whose failure holds an ApiError that tells an HTTP
 * error, an empty body, a decode error, a timeout and a network error apart. The class keeps no
 * mutable state of its own, so its methods need no call order.
 */
package com.seldaro.compute.feature.node.network

import com.seldaro.compute.feature.node.model.ListComputeNodesRequest
import com.seldaro.compute.feature.node.model.ListComputeNodesResponse
import com.seldaro.compute.feature.node.model.NodeActionRequest
import com.seldaro.compute.feature.node.model.NodeActionResponse
import com.seldaro.compute.feature.node.model.RotateNodeKeyRequest
import com.seldaro.compute.feature.node.model.RotateNodeKeyResponse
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
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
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
 * Live `compute` network implementation. Resolves paths against the compute API via
 * [SeldaroConfig].
 *
 * Endpoint contracts:
 *  POST /nodes/resume         → NodeActionResponse
 */
class ComputeNodeNetwork : BaseNetwork(), IComputeNodeNetwork {

    /**
     * Holds the log tag used by the post helper and the accessor for the instance registered in
     * Koin; the other methods log under the same text written as a literal.
     */
    companion object {
        private const val TAG = "ComputeNodeNetwork"

        /** Resolves the shared instance from Koin. */
        public fun shared(): ComputeNodeNetwork = SeldaroKoin.get()
    }

    /** Shared JSON POST + decode; a failed status, blank body or error passes null to [onResult]. */
    private suspend inline fun <reified REQ, reified RESP> post(
        path: String,
        request: REQ,
        label: String,
        crossinline onResult: (RESP?) -> Unit,
    ) {
        // The URL is built before the try block, so an exception from SeldaroConfig here is not
        // turned into a null result but propagates to the caller.
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/compute", path)
        try {
            // Each call makes its own key, so calling again with the same request sends it under a
            // different Idempotency-Key.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The body is read in full and before the status is checked, without the cap the Async
            // methods apply; on a non-2xx status it is simply discarded.
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A blank body, empty or whitespace only, skips decoding and yields null, the same
            // outcome as an HTTP error, so the callback cannot tell the two apart.
            if (body.isBlank()) {
                onResult(null)
            } else {
                // Decoding into the nullable RESP? lets a body of literal JSON null come through
                // as null instead of throwing; a body that does not match RESP throws and lands in
                // the Throwable clause below.
                onResult(decoder.decodeFromString<RESP?>(body))
            }
        } catch (e: CancellationException) {
            // Rethrown ahead of the Throwable clause so cancelling the calling coroutine stops the
            // call instead of being reported as a failure with a null result.
            throw e
        } catch (t: Throwable) {
            // Every other failure, whether transport, timeout or decoding, is logged with its
            // stack trace and reaches the caller only as null.
            SeldaroLogger.e(TAG, "$label failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Type arguments are given explicitly; the helper needs them as reified types to serialize the
     * request and pick the response deserializer.
     */
    override suspend fun listNodes(request: ListComputeNodesRequest, onResult: (ListComputeNodesResponse?) -> Unit) {
        post<ListComputeNodesRequest, ListComputeNodesResponse>("/nodes/list", request, "listNodes", onResult)
    }

    /**
     * The helper's type arguments are inferred from the request and the callback's parameter type,
     * and the expression body returns the helper's Unit.
     */
    override suspend fun drainNode(
        request: NodeActionRequest,
        onResult: (NodeActionResponse?) -> Unit,
    ) = post("/nodes/drain", request, "drainNode", onResult)

    /**
     * Posts a pause request to the compute API and passes the decoded reply to [onResult],
     * or null on an HTTP error, an empty body or a failure.
     */
    override suspend fun pauseNode(request: NodeActionRequest, onResult: (NodeActionResponse?) -> Unit) {
        // Repeats the post helper's steps inline, as deleteNode and rotateKey also do, so a change
        // to headers, status handling or error handling has to be made in each of them as well as
        // in the helper.
        val label = "pauseNode"
        // Resolved outside the try, so a failure while building the URL reaches the caller instead
        // of becoming null.
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/nodes/pause")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val body = response.bodyAsText()
            // The status is checked only after the body is read; any non-2xx code, such as 404 or
            // 500, is logged by number and ends the call with null.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeNodeNetwork", "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (body.isBlank()) {
                onResult(null)
                return
            }
            // With a nullable target type, a body of exactly null decodes to null rather than
            // failing; any other body must decode as NodeActionResponse or the catch below reports
            // null.
            onResult(decoder.decodeFromString<NodeActionResponse?>(body))
        } catch (t: Throwable) {
            // Cancellation must reach the caller's coroutine
            if (t is CancellationException) throw t
            SeldaroLogger.e("ComputeNodeNetwork", "$label failed: ${t.message}", t)
            onResult(null)
        }
    }

    override suspend fun resumeNode(
        request: NodeActionRequest, onResult: (NodeActionResponse?) -> Unit,
    ) = post("/nodes/resume", request, "resumeNode", onResult)

    /**
     * Same flow as pauseNode, except that the decode target is given as an explicit nullable
     * serializer instead of a reified type argument; both forms accept the same bodies.
     */
    override suspend fun deleteNode(request: NodeActionRequest, onResult: (NodeActionResponse?) -> Unit) {
        val path = "/nodes/delete"
        val label = "deleteNode"
        // Built before the try, like the other callback methods, so a URL failure propagates
        // instead of producing null.
        val fullUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", path)
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(fullUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeNodeNetwork", "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            if (body.isBlank()) {
                onResult(null)
            } else {
                // NodeActionResponse.serializer().nullable accepts a JSON null body and returns
                // null, matching what the other callback methods hand to onResult.
                onResult(decoder.decodeFromString(NodeActionResponse.serializer().nullable, body))
            }

        } catch (e: Throwable) {
            // Cancellation is rethrown before logging so a cancelled coroutine is not reported as
            // a failed delete.
            if (e is CancellationException) throw e
            SeldaroLogger.e("ComputeNodeNetwork", "$label failed: ${e.message}", e)
            onResult(null)
        }
    }

    // Posts once with a fresh Idempotency-Key header. An HTTP error, a blank body
    // or any failure other than cancellation hands null to the callback.
    override suspend fun rotateKey(request: RotateNodeKeyRequest, onResult: (RotateNodeKeyResponse?) -> Unit) {
        val name = "rotateKey"
        val target = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/nodes/rotate-key")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(target) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val raw = response.bodyAsText()
            // Status check, log and null result on one line; the body has already been read in
            // full at this point.
            if (!response.status.isSuccess()) { SeldaroLogger.e("ComputeNodeNetwork", "shared: HTTP ${response.status.value}"); onResult(null); return }
            if (raw.isBlank()) { onResult(null); return }
            // Same nullable-serializer decode as deleteNode, so a JSON null body yields null
            // without an exception.
            onResult(decoder.decodeFromString(RotateNodeKeyResponse.serializer().nullable, raw))
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            SeldaroLogger.e("ComputeNodeNetwork", "$name failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Posts the request with an idempotency key, reads the capped response body and maps
     * every failure to a failed Result.
     */
    suspend fun listNodesAsync(
        request: ListComputeNodesRequest
    ): Result<ListComputeNodesResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeNodeNetwork"
        val method = "listNodes"

        try {
            // Unlike the callback methods, the URL is resolved inside the try, so a failure there
            // becomes a failed Result instead of escaping.
            val response: HttpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/nodes/list")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // The body is read before the status check because apiErrorForErrorBody needs it to
            // build the error; getOrElse is inline, so the return in its lambda leaves
            // listNodesAsync with the read failure unchanged.
            val body = readCappedResponseBody(response, tag, method)
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                // A non-2xx status, e.g. 503, becomes whatever ApiError apiErrorForErrorBody
                // builds from the code and body; the body is never decoded as
                // ListComputeNodesResponse.
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            // A 2xx reply with a blank body fails as ApiError.Server with code empty_response and
            // the real status, so a 204 with no content is reported as a failure carrying 204.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode)
                )
            }
            // The inner try keeps decode errors apart from transport errors: an Exception here
            // becomes decode_error with the 2xx status, while an Error falls through to the outer
            // Throwable clause and is reported as network_error.
            return try {
                // The target type is non-nullable, so a body of JSON null throws and fails as
                // decode_error instead of succeeding.
                val decoded = decoder.decodeFromString<ListComputeNodesResponse>(body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // CancellationException is an Exception, so without this clause the catch below
                // would swallow cancellation and report it as a decode error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        httpCode
                    )
                )
            }
        } catch (e: CancellationException) {
            // Rethrown before the broader clauses so cancellation reaches the caller's coroutine
            // instead of becoming a network failure.
            throw e
        } catch (e: ResponseException) {
            // A ResponseException carries its response; apiErrorForResponseException maps it to an
            // ApiError, and this clause must stay ahead of the Throwable clause that would
            // otherwise label it network_error.
            return Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // Catch clauses are tried in order; this one sits ahead of the IOException and
            // Throwable clauses so a request timeout maps to ApiError.Timeout and not to a network
            // error.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            // Remaining I/O failures become ApiError.Network with code network_error, falling back
            // to a fixed message when the exception has none.
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (t: Throwable) {
            // Anything else, including a failure while resolving the URL or serializing the
            // request, is reported as network_error with the throwable kept as cause.
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            return Result.failure(
                ApiError.Network("network_error", t.message ?: "Network request failed", t)
            )
        }
    }

    /**
     * Sends the drain request for a compute node, reads and decodes the reply,
     * and maps every failure to a failed [Result].
     */
    suspend fun drainNodeAsync(request: NodeActionRequest): Result<NodeActionResponse> {
        val tag = "ComputeNodeNetwork"
        val methodName = "drainNode"
        // A fresh key per call, sent in the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        // Same classification as listNodesAsync, written as a when expression whose branch value
        // is the try's value; the return inside getOrElse below still exits the whole function.
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/nodes/drain")

            // Content-Type is set explicitly.
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode = response.status.value
            // A failed capped read is returned as it is, before any status or body check runs.
            val text = readCappedResponseBody(response, tag, methodName).getOrElse { return Result.failure(it) }
            when {
                // Branch order matters: the status is tested first, so an error response with a
                // blank body goes through apiErrorForErrorBody instead of being reported as
                // empty_response.
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$methodName: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, text))
                }

                text.isBlank() -> {
                    SeldaroLogger.e(tag, "$methodName: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            statusCode = statusCode,
                        )
                    )
                }

                else -> try {
                    // Non-nullable decode: a JSON null body or one lacking fields that
                    // NodeActionResponse requires fails as decode_error carrying the 2xx
                    // statusCode.
                    val decoded = decoder.decodeFromString<NodeActionResponse>(text)
                    SeldaroLogger.d(tag, "$methodName: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // Needed because the Exception clause below would otherwise catch cancellation
                    // and turn it into decode_error.
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$methodName: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            statusCode = statusCode,
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Mapped through the shared helper so ResponseException failures look the same across
            // every Async method.
            Result.failure(apiErrorForResponseException(e, tag, methodName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$methodName timed out: ${e.message}", e)
            // Falls back to a fixed message when the timeout exception has none, so the ApiError
            // message is never null.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$methodName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$methodName failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Asynchronously pause a node
     *
     * @param request Node action request
     * @return the decoded NodeActionResponse, or a failure holding the API error
     */
    suspend fun pauseNodeAsync(request: NodeActionRequest): Result<NodeActionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeNodeNetwork"
        val method = "pauseNode"
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/nodes/pause")
            ) {
                contentType(ContentType.Application.Json)
                setBody(request)
                // Setting the header after setBody changes nothing; the builder applies all three
                // to the same request before it is sent.
                header("Idempotency-Key", idempotencyKey)
            }
            // The status code is captured before the body read so every failure branch below can
            // attach it to its ApiError.
            val httpCode = response.status.value
            // The body is read with a size cap; a failed read is passed on as the call's failure
            readCappedResponseBody(response, tag, method).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        // Inside onSuccess the usual split applies in the usual order, HTTP error,
                        // then blank body, then decode; the chosen branch's Result becomes the
                        // fold's value and so the function's return value.
                        SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                        Result.failure(apiErrorForErrorBody(httpCode, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$method: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", httpCode)
                        )
                    } else {
                        try {
                            // Decoded as non-nullable NodeActionResponse, so a body of JSON null
                            // fails as decode_error.
                            val decoded = decoder.decodeFromString<NodeActionResponse>(body)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            // Rethrown here because the Exception clause below would otherwise
                            // swallow cancellation raised during decoding.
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
                onFailure = {
                    Result.failure(it)
                },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Kept ahead of the Throwable clause so response errors go through
            // apiErrorForResponseException instead of becoming network_error.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            // Timeouts become ApiError.Timeout so callers can tell them apart from other network
            // failures.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

  /**
   * Same flow as drainNodeAsync for the resume path; the URL comes from the Requests constants,
   * which hold the same prefix and path that the callback resumeNode passes as literals.
   */
  suspend fun resumeNodeAsync(request: NodeActionRequest): Result<NodeActionResponse> {
    val idempotencyKey = IdempotencyKey.fresh()
    val tag = "ComputeNodeNetwork"
    val method = "resumeNode"
    return try {
      val response: HttpResponse =
          seldaroClient.post(
              SeldaroConfig.shared().getRestApiEndPointFor(Requests.BASE, Requests.NODES_RESUME)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
              }
      val httpCode = response.status.value
      // The capped body is read before the status check because the HTTP error branch needs it; a
      // failed read returns at once through the inline getOrElse.
      val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
      when {
        // Tested first so an error status with a blank body is reported from the status and not as
        // empty_response.
        !response.status.isSuccess() -> {
          SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
          Result.failure(apiErrorForErrorBody(httpCode, body))
        }
        // Reached only on a 2xx status; a blank body fails with empty_response and the real status
        // code.
        body.isBlank() -> {
          SeldaroLogger.e(tag, "$method: blank response body")
          Result.failure(
              ApiError.Server("empty_response", "Server returned empty response", httpCode))
        }
        else ->
            try {
              // Non-nullable decode, so a JSON null body or a body missing required fields ends as
              // decode_error.
              val decoded = decoder.decodeFromString<NodeActionResponse>(body)
              SeldaroLogger.d(tag, "$method: success")
              Result.success(decoded)
            } catch (e: CancellationException) {
              throw e
            } catch (e: Exception) {
              SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
              Result.failure(
                  ApiError.Server(
                      "decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }
      }
    } catch (e: CancellationException) {
      // Must precede the Throwable clause, which would otherwise turn cancellation into a network
      // failure.
      throw e
    } catch (e: ResponseException) {
      // Mapping a response exception may need to read the error body, hence suspending.
      Result.failure(apiErrorForResponseException(e, tag, method))
    } catch (e: HttpRequestTimeoutException) {
      SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
      Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
      SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
      // Falls back to a fixed message when the I/O exception has none.
      Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (t: Throwable) {
      SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
      Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
    }
  }

    /**
     * Sends the request to delete a compute node and maps every outcome
     * (success, HTTP error, decode failure, timeout, I/O failure) to a Result.
     */
    suspend fun deleteNodeAsync(request: NodeActionRequest): Result<NodeActionResponse> {
        // A fresh key per call, sent in the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeNodeNetwork"
        val method = "deleteNode"
        // Same fold-based shape as pauseNodeAsync, with the URL resolved inside the try so its
        // failures are mapped too.
        return try {
            val response: HttpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/nodes/delete")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // A failed body read short-circuits through onFailure with its own error, before any
            // status or body check runs.
            readCappedResponseBody(response, tag, method).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                        Result.failure(apiErrorForErrorBody(httpCode, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$method: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", httpCode)
                        )
                    } else {
                        try {
                            // The explicit non-nullable serializer rejects a JSON null body
                            // exactly as the reified form in the other Async methods does.
                            val decoded = decoder.decodeFromString(NodeActionResponse.serializer(), body)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            // Needed because the Exception clause below would otherwise catch
                            // cancellation raised while decoding.
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${e.message}",
                                    httpCode
                                )
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Mapped through the shared helper so delete failures carry the same ApiError shapes
            // as the other calls.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * `POST /api/compute/nodes/rotate-key` — rotates the node's key.
     * Each call is sent with a fresh idempotency key.
     */
    suspend fun rotateKeyAsync(
        request: RotateNodeKeyRequest,
    ): Result<RotateNodeKeyResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeNodeNetwork"
        val method = "rotateKey"
        // Same classification as the other Async methods; every failure becomes a failed Result
        // and only cancellation is rethrown.
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/nodes/rotate-key"),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // The body is read before the status check because apiErrorForErrorBody needs it; the
            // inline getOrElse returns a read failure from rotateKeyAsync directly.
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            when {
                // Status first, then blank body, then decode; this order decides which ApiError a
                // reply that is both failed and empty gets.
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                    Result.failure(apiErrorForErrorBody(httpCode, body))
                }
                body.isBlank() -> {
                    SeldaroLogger.e(tag, "$method: blank response body")
                    Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", httpCode),
                    )
                }
                else -> try {
                    // Decoded as non-nullable RotateNodeKeyResponse, so a JSON null body fails as
                    // decode_error with the 2xx status.
                    val decoded = decoder.decodeFromString<RotateNodeKeyResponse>(body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode),
                    )
                }
            }
        } catch (e: CancellationException) {
            // Rethrown before the broader clauses so the caller's coroutine sees its own
            // cancellation.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            // Falls back to a fixed message when the timeout exception has none.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }
}

/** Request paths of the compute API. */
private object Requests {
  /**
   * BASE equals the prefix that every other method passes as a literal; changing it moves only
   * resumeNodeAsync, which is the only method reading these constants.
   */
  internal const val BASE: String = "/api/compute"

  /** `POST` */
  internal const val NODES_RESUME: String = "/nodes/resume"
}
