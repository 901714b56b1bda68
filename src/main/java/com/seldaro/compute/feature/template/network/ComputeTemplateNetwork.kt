/*
 * Sends compute template requests to the REST API under /api/compute as JSON POSTs, and generates
 * a new idempotency key for every call. Each route has two entry points: a callback override of
 * IComputeTemplateNetwork that hands onResult a decoded value or null, and a suspend Async method
 * that returns a Result whose failures are ApiError values. The callback overrides read the whole
 * body as text, check the status, then check for a blank body, and then decode. The Async methods
 * first read the body through readCappedResponseBody and then apply the same checks, with a
 * distinct error code for each outcome. Both families rethrow coroutine cancellation rather than
 * reporting it.
 */
package com.seldaro.compute.feature.template.network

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
import io.ktor.client.request.preparePost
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
 * Holds no per-instance state of its own: it uses the inherited decoder, the top-level
 * seldaroClient and the process-wide SeldaroConfig, so its methods can be called in any order and
 * independently of one another.
 */
class ComputeTemplateNetwork : BaseNetwork(), IComputeTemplateNetwork {

    /**
     * Besides the logging tag and the Koin accessor, the companion holds path and header constants
     * that only listMarketplaceTemplatesAsync reads. Every other method writes the same strings
     * inline, so editing a constant here does not change those methods.
     */
    companion object {
        /**
         * Used by the call helper, retrieveTemplate, submitForReviewAsync and
         * listMarketplaceTemplatesAsync. The other methods log under the literal
         * "ComputeTemplateNetwork", which has the same value, so a rename must touch both.
         */
        private const val TAG = "ComputeTemplateNetwork"
        /**
         * Resolves the instance from the Koin graph through SeldaroKoin, with the type inferred
         * from the declared return type. Whether repeated calls return the same object depends on
         * how that graph registers this class.
         */
        fun shared(): ComputeTemplateNetwork = SeldaroKoin.get()
        /**
         * BASE_PATH plus COMPUTE_PREFIX_TEMPLATES plus a suffix gives the same route that the
         * other methods spell as "/api/compute" and "/templates/...".
         */
        private const val BASE_PATH = "/api/compute"
        private const val COMPUTE_PREFIX_TEMPLATES = "/templates"
        private const val HEADER_IDEMPOTENCY_KEY = "Idempotency-Key"
    }

    // Posts the request as JSON with a fresh idempotency key and decodes the reply;
    // any failure, error status or empty body is reported as null.
    private suspend inline fun <reified REQ : Any?, reified RESP : Any?> call(
        path: String, request: REQ, tag: String,
        crossinline onResult: (RESP?) -> Unit,
    ) {
        // The endpoint is resolved before the try, so an exception from the configuration lookup
        // escapes to the caller instead of becoming a null result. Every Async method does this
        // lookup inside its try and maps such an exception to network_error.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", path)
        try {
            // A new key is made on each invocation, so calling this twice with an identical
            // request sends two different Idempotency-Key values.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The whole body is read as text before the status is looked at, so it is consumed
            // even for an error reply whose text is then dropped.
            val body = response.bodyAsText()
            // isSuccess accepts only codes 200 to 299. A 404, for example, is logged with its
            // numeric code and reaches onResult as null, and the body text goes nowhere.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // isBlank also treats whitespace as empty, so a body of "  " reaches onResult as null
            // without being decoded.
            if (body.isBlank()) {
                onResult(null)
                return
            }
            // The decode target is the reified RESP, which is inferred at the call site from the
            // callback's parameter type. A malformed body throws here and ends in the catch as
            // null.
            onResult(decoder.decodeFromString(body))
        } catch (t: Throwable) {
            // On the JVM, coroutine cancellation is a java.util.concurrent.CancellationException,
            // so rethrowing it keeps a cancelled coroutine cancelled. Any other Throwable, Errors
            // included, is logged with the tag and reported as null.
            if (t is CancellationException) throw t
            SeldaroLogger.e(TAG, "$tag failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * This is the only override that goes through the shared call helper. RESP is inferred from
     * the onResult type, so the reply is decoded into ListComputeTemplatesResponse, and the other
     * overrides repeat the same steps inline.
     */
    override suspend fun listTemplates(
        request: ListComputeTemplatesRequest,
        onResult: (ListComputeTemplatesResponse?) -> Unit,
    ) = call("/templates/list", request, "listTemplates", onResult)

    // region -------- Template network ----------
    override suspend fun retrieveTemplate(
        request: RetrieveComputeTemplateRequest,
        onResult: (RetrieveComputeTemplateResponse?) -> Unit
    ) {
        val label = "retrieveTemplate"
        // As in the helper, the URL is built outside the try, so a configuration failure
        // propagates to the caller and onResult is not called.
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/compute", "/templates/retrieve")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val resp = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val raw = resp.bodyAsText()
            // For a non-2xx reply only the numeric status is logged. The body text read above is
            // neither logged nor passed on, so callers cannot tell an error status from a network
            // failure.
            if (!resp.status.isSuccess()) {
                SeldaroLogger.e(TAG, "shared: HTTP ${resp.status.value}")
                onResult(null)
                return
            }
            if (raw.isBlank()) {
                onResult(null)
                return
            }
            // The nullable serializer lets a body that is literally JSON null decode to null
            // without throwing, so the callback gets null for it just as for a failure. Malformed
            // JSON still throws and is logged in the catch.
            val response = decoder.decodeFromString(RetrieveComputeTemplateResponse.serializer().nullable, raw)
            onResult(response)
        } catch (t: Throwable) {
            // Cancellation must propagate; every other failure is reported as a null result
            if (t is CancellationException) throw t
            SeldaroLogger.e(TAG, "$label failed: ${t.message}", t)
            onResult(null)
        }
    }
    // endregion

    override suspend fun createTemplate(request: CreateComputeTemplateRequest, onResult: (RetrieveComputeTemplateResponse?) -> Unit) {
        val label = "createTemplate"
        // Same sequence as retrieveTemplate, against /templates/create, and with the same
        // RetrieveComputeTemplateResponse reply type. The route is resolved before the try, so a
        // configuration failure escapes.
        val route = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/templates/create")
        try {
            // A fresh key per call lets the server drop duplicate submissions of the same request.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(route) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The text is fetched in full with no size cap here. The Async counterpart reads
            // through readCappedResponseBody instead.
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeTemplateNetwork", "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (body.isBlank()) {
                onResult(null)
                return
            }
            onResult(decoder.decodeFromString(RetrieveComputeTemplateResponse.serializer().nullable, body))
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            SeldaroLogger.e("ComputeTemplateNetwork", "$label failed: ${t.message}", t)
            onResult(null)
        }
    }

    // Posts a template submission with a fresh idempotency key and reports the decoded
    // response, or null on any failure, through the callback.
    override suspend fun submitFromTemplate(
        request: SubmitFromTemplateRequest,
        onResult: (SubmitFromTemplateResponse?) -> Unit,
    ) {
        val label = "submitFromTemplate"
        // Same outside-the-try route lookup as the other callback overrides, against
        // /templates/submit.
        val route = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/templates/submit")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(route) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeTemplateNetwork", "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (body.isBlank()) {
                onResult(null)
                return
            }
            // SubmitFromTemplateResponse is used only by this override and
            // submitFromTemplateAsync. A JSON null body again yields null rather than an error.
            onResult(decoder.decodeFromString(SubmitFromTemplateResponse.serializer().nullable, body))
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            SeldaroLogger.e("ComputeTemplateNetwork", "$label failed: ${t.message}", t)
            onResult(null)
        }
    }

  /**
   * POST /api/compute/templates/marketplace/submit
   *
   * On success [onResult] receives the decoded [RetrieveComputeTemplateResponse];
   * on failure null.
   */
  override suspend fun submitForReview(
    request : SubmitTemplateForReviewRequest,
    onResult: (RetrieveComputeTemplateResponse?) -> Unit,
  ) {
    val label = "submitForReview"
    // Posts to the marketplace submit route, not /templates/submit, but shares the status, blank
    // and decode steps, and the reply type of retrieveTemplate.
    val route = SeldaroConfig.shared()
      .getRestApiEndPointFor("/api/compute", "/templates/marketplace/submit")
    try {
      val idempotencyKey = IdempotencyKey.fresh()
      val response = seldaroClient.post(route) {
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", idempotencyKey)
        setBody(request)
      }
      val body = response.bodyAsText()
      if (!response.status.isSuccess()) {
        SeldaroLogger.e("ComputeTemplateNetwork", "shared: HTTP ${response.status.value}")
        onResult(null)
        return
      }
      if (body.isBlank()) {
        onResult(null)
        return
      }
      // The server may answer with a JSON null, so the payload is decoded as nullable.
      onResult(decoder.decodeFromString(RetrieveComputeTemplateResponse.serializer().nullable, body))
    } catch (t: Throwable) {
      if (t is CancellationException) throw t
      SeldaroLogger.e("ComputeTemplateNetwork", "$label failed: ${t.message}", t)
      onResult(null)
    }
  }

    override suspend fun reviewTemplate(
        request: ReviewComputeTemplateRequest,
        onResult: (RetrieveComputeTemplateResponse?) -> Unit,
    ) {
        val path = "/templates/marketplace/review"
        val functionName = "reviewTemplate"
        // Only the relative path is held in a local. getRestApiEndPointFor combines it with the
        // /api/compute base, and the lookup happens before the try, as in the sibling overrides.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", path)
        try {
            val idem = IdempotencyKey.fresh()
            val httpResponse: HttpResponse =
                seldaroClient.post(urlString = url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idem)
                    setBody(request)
                }
            val rawBody = httpResponse.bodyAsText()
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e("ComputeTemplateNetwork", "shared: HTTP ${httpResponse.status.value}")
                onResult(null)
                return
            }
            if (rawBody.isBlank()) {
                onResult(null)
                return
            }
            // Nullable decode: a literal null body yields null, and a malformed one throws into
            // the catch below.
            onResult(decoder.decodeFromString(RetrieveComputeTemplateResponse.serializer().nullable, rawBody))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("ComputeTemplateNetwork", "$functionName failed: ${e.message}", e)
            onResult(null)
        }
    }

    override suspend fun listMarketplaceTemplates(
        request: ListMarketplaceComputeTemplatesRequest,
        onResult: (ListComputeTemplatesResponse?) -> Unit
    ) {
        val label = "listMarketplaceTemplates"
        // The marketplace listing uses the route /templates/marketplace/list, resolved before the
        // try.
        val route = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/templates/marketplace/list")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(route) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeTemplateNetwork", "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // An empty reply counts as no result
            if (body.isBlank()) {
                onResult(null)
                return
            }
            // The marketplace listing decodes into the same ListComputeTemplatesResponse model as
            // the plain listing, so a change to that model affects both routes.
            onResult(decoder.decodeFromString(ListComputeTemplatesResponse.serializer().nullable, body))
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            SeldaroLogger.e("ComputeTemplateNetwork", "$label failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Uses runCatching instead of try/catch. The observable outcomes match the other overrides
     * because the failure handler rethrows cancellation and reports everything else as null.
     */
    override suspend fun installTemplate(
        request: InstallComputeTemplateRequest,
        onResult: (RetrieveComputeTemplateResponse?) -> Unit,
    ) {
        val route = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/templates/marketplace/install")
        // runCatching catches every Throwable, cancellation included, so the cancellation check
        // has to live in onFailure. Rethrowing it from there lets it leave the method.
        runCatching {
            // Fresh idempotency key for each request.
            val key = IdempotencyKey.fresh()
            val response = seldaroClient.post(route) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeTemplateNetwork", "shared: HTTP ${response.status.value}")
                onResult(null)
                // return@runCatching leaves only the lambda, and runCatching then holds a
                // successful Result. onFailure therefore does not run, and onResult is not called
                // a second time.
                return@runCatching
            }
            if (body.isBlank()) {
                onResult(null)
                return@runCatching
            }
            val typed = decoder.decodeFromString(RetrieveComputeTemplateResponse.serializer().nullable, body)
            onResult(typed)
        }.onFailure { e ->
            if (e is CancellationException) throw e
            SeldaroLogger.e("ComputeTemplateNetwork", "installTemplate failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Result counterpart of listTemplates. A blank or undecodable 2xx reply becomes a failure here
     * instead of a null, and each kind of failure carries its own ApiError type.
     */
    suspend fun listTemplatesAsync(request: ListComputeTemplatesRequest): Result<ListComputeTemplatesResponse> {
        // IdempotencyKey.fresh() runs before the try, so an exception from it propagates. The
        // endpoint lookup happens inside the try, as the argument to post.
        val idempotencyKey = IdempotencyKey.fresh()
        val endpoint = "/templates/list"
        val source = "ComputeTemplateNetwork"
        val apiName = "listTemplates"
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", endpoint)
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The numeric code is captured once so that every ApiError built below carries it.
            val httpCode = response.status.value
            // getOrElse is inline, so the return inside it is a non-local return from
            // listTemplatesAsync itself. A failed capped read is handed back unchanged before the
            // status is examined: on a 500 whose body the reader rejects, the caller gets the
            // reader's error, not one from apiErrorForErrorBody.
            val body = readCappedResponseBody(response, source, apiName).getOrElse { return Result.failure(it) }
            // A non-2xx reply passes both the code and the body text to apiErrorForErrorBody,
            // which builds the ApiError from them.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(source, "$apiName: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(source, "$apiName: blank response body")
                // A blank 2xx body becomes ApiError.Server with code empty_response and the real
                // status. For example, a 204 with no content yields empty_response carrying 204.
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                // Decoding has its own try so that a 2xx with bad JSON becomes decode_error with
                // its status, instead of falling to the outer Throwable branch, which would label
                // it network_error. CancellationException is an Exception, so it is rethrown
                // before the generic catch.
                try {
                    val decoded = decoder.decodeFromString<ListComputeTemplatesResponse>(body)
                    SeldaroLogger.d(source, "$apiName: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(source, "$apiName: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                    )
                }
            }
        } catch (e: CancellationException) {
            // The outer handlers run from specific to general. The final Throwable branch would
            // otherwise absorb cancellation and each typed case.
            throw e
        } catch (e: ResponseException) {
            // Ktor throws ResponseException only when the client is set to validate statuses. No
            // log call is made in this branch; the source and API name go to
            // apiErrorForResponseException instead.
            Result.failure(apiErrorForResponseException(e, source, apiName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(source, "$apiName timed out: ${e.message}", e)
            // A timeout without a message still gets the text "Request timed out", with the
            // exception kept as the cause.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(source, "$apiName I/O error: ${e.message}", e)
            // I/O failures and all remaining Throwables both become ApiError.Network with code
            // network_error; only their fallback text differs.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(source, "$apiName failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Result counterpart of retrieveTemplate. It tests for success first and puts the error branch
     * last, which gives the same outcomes as listTemplatesAsync in a nested form.
     */
    suspend fun retrieveTemplateAsync(request: RetrieveComputeTemplateRequest): Result<RetrieveComputeTemplateResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeTemplateNetwork"
        val method = "retrieveTemplate"
        try {
            // The URL lookup is inside the try, so a configuration exception turns into a
            // network_error failure instead of propagating as it does in retrieveTemplate.
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/compute",
                "/templates/retrieve",
            )

            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value

            // The body is read through the capped reader; a read failure is returned as-is.
            val bodyResult = readCappedResponseBody(response, tag, method)
            val body = bodyResult.getOrElse { return Result.failure(it) }
            return if (response.status.isSuccess()) {
                if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$method: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            statusCode = statusCode,
                        ),
                    )
                } else {
                    try {
                        // The serializer here is non-nullable. A body that is literally null is
                        // not blank, so it reaches the decoder, fails and becomes decode_error,
                        // whereas retrieveTemplate reports the same body as a plain null.
                        val parsed = decoder.decodeFromString(RetrieveComputeTemplateResponse.serializer(), body)
                        SeldaroLogger.d(tag, "$method: success")
                        Result.success(parsed)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                statusCode = statusCode,
                            ),
                        )
                    }
                }
            } else {
                // Reached for any code outside 200 to 299. The already-read body goes to
                // apiErrorForErrorBody together with the status.
                SeldaroLogger.e(tag, "$method: HTTP error ($statusCode)")
                Result.failure(apiErrorForErrorBody(statusCode, body))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Every branch of this method returns explicitly, because the try here is a statement,
            // not the method's expression.
            return Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t,
                ),
            )
        }
    }

    // Posts a new compute template under a fresh idempotency key and maps every outcome,
    // failures included, to a Result.
    suspend fun createTemplateAsync(
        request: CreateComputeTemplateRequest,
    ): Result<RetrieveComputeTemplateResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeTemplateNetwork"
        val method = "createTemplate"
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/templates/create")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // fold is inline, and both of its branches yield a Result, so the fold's value is what
            // the method returns. A failed capped read passes through onFailure unchanged, which
            // matches the early return used by the sibling methods.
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
                            // Non-nullable decode: a JSON null or malformed 2xx body ends as
                            // decode_error carrying httpCode.
                            val decoded = decoder.decodeFromString(RetrieveComputeTemplateResponse.serializer(), body)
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
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    // region SubmitTemplate
    /**
     * Submit a request to `POST /api/compute/templates/submit` and decode
     * the response body into [SubmitFromTemplateResponse]. Every failure
     * is returned as a failed [Result].
     */
    suspend fun submitFromTemplateAsync(
        request: SubmitFromTemplateRequest,
    ): Result<SubmitFromTemplateResponse> {
        // Fresh key per call.
        val key = IdempotencyKey.fresh()
        val tag = "ComputeTemplateNetwork"
        val method = "submitFromTemplate"
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/templates/submit")
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            // The numeric code, for example 422, is used for each ApiError built below, while
            // response.status itself is still used for the success test.
            val status = response.status.value
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                return Result.failure(
                    apiErrorForErrorBody(status, body),
                )
            }

            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        statusCode = status,
                    ),
                )
            }

            // This inner try is the last expression of the outer try, so its Result becomes the
            // method's return value.
            try {
                val decoded = decoder.decodeFromString(
                    SubmitFromTemplateResponse.serializer(),
                    body,
                )
                SeldaroLogger.d(tag, "$method: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        statusCode = status,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t,
                ),
            )
        }
    }
    // endregion

    ///
    /// POST /api/compute/templates/marketplace/submit
    /// Submit a template for marketplace review
    ///
    /// @param request the SubmitTemplateForReviewRequest request body
    /// @return Result<RetrieveComputeTemplateResponse>
    suspend fun submitForReviewAsync(request: SubmitTemplateForReviewRequest): Result<RetrieveComputeTemplateResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        // Logs under the companion TAG rather than a local tag variable; the text is the same as
        // in the siblings.
        val method = "submitForReview"

        return try {
            val response: HttpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/templates/marketplace/submit")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode = response.status.value

            // Inside onSuccess, the blank-body branch uses return, which exits
            // submitForReviewAsync directly because fold is inline. The decode and error branches
            // instead become the lambda's value. Both shapes give the caller the same kind of
            // Result.
            readCappedResponseBody(response, TAG, method)
                .fold(
                    onSuccess = { body ->
                        if (response.status.isSuccess()) {
                            if (body.isBlank()) {
                                SeldaroLogger.e(TAG, "$method: blank response body")
                                return Result.failure(
                                    ApiError.Server(
                                        code = "empty_response",
                                        message = "Server returned empty response",
                                        statusCode = statusCode,
                                    )
                                )
                            }
                            try {
                                val data: RetrieveComputeTemplateResponse =
                                    decoder.decodeFromString<RetrieveComputeTemplateResponse>(body)
                                SeldaroLogger.d(TAG, "$method: success")
                                Result.success(data)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                                Result.failure(
                                    ApiError.Server(
                                        code = "decode_error",
                                        message = "Response could not be decoded: ${e.message}",
                                        statusCode = statusCode,
                                    )
                                )
                            }
                        } else {
                            // Here the success check comes first, but the outcome for an error
                            // status does not change: a 500 with body text still yields
                            // apiErrorForErrorBody(500, body).
                            SeldaroLogger.e(TAG, "$method: HTTP error ($statusCode)")
                            Result.failure(apiErrorForErrorBody(statusCode, body))
                        }
                    },
                    onFailure = { Result.failure(it) }
                )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e)
            )
        }
    }

    /**
     * Same error mapping as the other Async methods, but the request is built with preparePost and
     * run with execute(). The response it returns is then read and checked as in the post-based
     * siblings.
     */
    suspend fun reviewTemplateAsync(
        request: ReviewComputeTemplateRequest,
    ): Result<RetrieveComputeTemplateResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeTemplateNetwork"
        val method = "reviewTemplate"
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/compute",
                "/templates/marketplace/review",
            )
            // The builder block sets the same content type, idempotency header and body as the
            // post calls elsewhere.
            val response = seldaroClient.preparePost(url) {
                contentType(ContentType.Application.Json)
                // The key is generated once per call and sent with the request.
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.execute()
            val httpCode = response.status.value
            // A failed capped read returns from the method here, so the status is only examined
            // once a body string exists.
            val body = readCappedResponseBody(response, tag, method)
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }

            // A 2xx with a blank body is reported as a server error.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        statusCode = httpCode,
                    ),
                )
            }

            // Decode failures are reported as decode_error with httpCode, while cancellation
            // raised during decoding is rethrown.
            try {
                val retrieveComputeTemplateResponse =
                    decoder.decodeFromString<RetrieveComputeTemplateResponse>(body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(retrieveComputeTemplateResponse)
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (exception: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${exception.message}", exception)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${exception.message}",
                        statusCode = httpCode,
                    ),
                )
            }
        } catch (cancel: CancellationException) {
            // Structured concurrency: never swallow cooperative cancellation.
            throw cancel
        } catch (exception: ResponseException) {
            // No log call here; apiErrorForResponseException gets the tag and method name for the
            // mapping.
            Result.failure(apiErrorForResponseException(exception, tag, method))
        } catch (exception: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${exception.message}", exception)
            Result.failure(
                ApiError.Timeout(
                    message = exception.message ?: "Request timed out",
                    cause = exception,
                ),
            )
        } catch (exception: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${exception.message}", exception)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = exception.message ?: "Network I/O error",
                    cause = exception,
                ),
            )
        } catch (throwable: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${throwable.message}", throwable)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = throwable.message ?: "Network request failed",
                    cause = throwable,
                ),
            )
        }
    }

    /**
     * Posts [request] as JSON to the marketplace list endpoint under a fresh idempotency key
     * and maps HTTP, decoding and transport failures to [ApiError] results.
     */
    suspend fun listMarketplaceTemplatesAsync(
        request: ListMarketplaceComputeTemplatesRequest,
    ): Result<ListComputeTemplatesResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "listMarketplaceTemplates"
        return try {
            // The route comes from the companion constants: "/templates" + "/marketplace/list"
            // gives "/templates/marketplace/list", which is combined with BASE_PATH
            // "/api/compute". These are the same strings the callback listMarketplaceTemplates
            // writes as literals.
            val response = seldaroClient.preparePost(
                SeldaroConfig.shared().getRestApiEndPointFor(
                    BASE_PATH,
                    "$COMPUTE_PREFIX_TEMPLATES/marketplace/list",
                ),
            ) {
                contentType(ContentType.Application.Json)
                // HEADER_IDEMPOTENCY_KEY holds the same "Idempotency-Key" name that the other
                // methods write inline.
                header(HEADER_IDEMPOTENCY_KEY, idempotencyKey)
                setBody(request)
            }.execute()
            val statusCode = response.status.value
            val bodyResult = readCappedResponseBody(response, TAG, method)
            // A failed read is returned before getOrThrow, so getOrThrow on the line below only
            // ever sees a success and cannot throw.
            bodyResult.exceptionOrNull()?.let { throwable ->
                return Result.failure(throwable)
            }
            val body = bodyResult.getOrThrow()
            // The when is the try's last expression, so the chosen branch is the method's result.
            // The checks run in the order error status, then blank body, then decode.
            when {
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(TAG, "$method: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, body))
                }
                body.isBlank() -> {
                    SeldaroLogger.e(TAG, "$method: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            statusCode = statusCode,
                        ),
                    )
                }
                else -> try {
                    val parsed = decoder.decodeFromString(ListComputeTemplatesResponse.serializer(), body)
                    SeldaroLogger.d(TAG, "$method: success")
                    Result.success(parsed)
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (decodeError: Exception) {
                    SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${decodeError.message}", decodeError)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${decodeError.message}",
                            statusCode = statusCode,
                        ),
                    )
                }
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (responseException: ResponseException) {
            Result.failure(apiErrorForResponseException(responseException, TAG, method))
        } catch (timeout: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${timeout.message}", timeout)
            // Named arguments in a different order still build the same Timeout as in the other
            // methods.
            Result.failure(ApiError.Timeout(cause = timeout, message = timeout.message ?: "Request timed out"))
        } catch (io: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${io.message}", io)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = io.message ?: "Network I/O error",
                    cause = io,
                ),
            )
        } catch (other: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${other.message}", other)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = other.message ?: "Network request failed",
                    cause = other,
                ),
            )
        }
    }

    /**
     * Result counterpart of installTemplate for the marketplace install route. Apart from the
     * route, reply type and log name, it follows submitFromTemplateAsync step for step, including
     * the early returns.
     */
    suspend fun installTemplateAsync(
        request: InstallComputeTemplateRequest
    ): Result<RetrieveComputeTemplateResponse> {
        val idem = IdempotencyKey.fresh()
        val tag = "ComputeTemplateNetwork"
        val method = "installTemplate"

        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/templates/marketplace/install")
            val httpResponse: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }

            val httpCode = httpResponse.status.value
            // The inline getOrElse returns from installTemplateAsync on a read failure, before the
            // status check.
            val body = readCappedResponseBody(httpResponse, tag, method).getOrElse { return Result.failure(it) }

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", statusCode = httpCode)
                )
            }

            try {
                // RetrieveComputeTemplateResponse is also the reply type for retrieve, create,
                // submit for review and review, so a change to that model affects all five routes.
                // Here a literal null body fails decoding and becomes decode_error.
                val decoded = decoder.decodeFromString(RetrieveComputeTemplateResponse.serializer(), body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        statusCode = httpCode,
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // As in the siblings, the mapping and any logging for a ResponseException are left to
            // apiErrorForResponseException.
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
}
