/*
 * Sends JSON POST requests to five compute-marketplace endpoints under "/api/compute": host
 * register, host list, listing create, listing list and listing rent. Each endpoint has two
 * methods. The callback methods pass the decoded reply to onResult, or pass null after logging on
 * a non-2xx status, a blank body, a decode failure or a thrown error. The Async methods return a
 * Result and map each of those outcomes to its own ApiError. Both styles build the URL with
 * SeldaroConfig.shared().getRestApiEndPointFor, mint a fresh idempotency key per invocation, send
 * through seldaroClient, decode with `decoder`, and rethrow coroutine cancellation.
 */
package com.seldaro.compute.feature.host.network

import com.seldaro.compute.feature.host.model.CreateListingRequest
import com.seldaro.compute.feature.host.model.CreateListingResponse
import com.seldaro.compute.feature.host.model.ListHostsRequest
import com.seldaro.compute.feature.host.model.ListHostsResponse
import com.seldaro.compute.feature.host.model.ListListingsRequest
import com.seldaro.compute.feature.host.model.ListListingsResponse
import com.seldaro.compute.feature.host.model.RegisterHostRequest
import com.seldaro.compute.feature.host.model.RegisterHostResponse
import com.seldaro.compute.feature.host.model.RentListingRequest
import com.seldaro.compute.feature.host.model.RentListingResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.error.ApiError.Network
import com.seldaro.core.error.ApiError.Server
import com.seldaro.core.error.ApiError.Timeout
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
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.decodeFromString

/**
 * Marketplace REST client — host-facing surface.
 *
 * Endpoints:
 *   - `POST /api/compute/marketplace/hosts/register` :: [registerHost]
 *
 * Every call builds the absolute URL via
 * `SeldaroConfig.getRestApiEndPointFor(...)`, attaches `Idempotency-Key`,
 * decodes the response, and passes the result to `onResult`, or `null`
 * on failure.
 */
class ComputeMarketplaceNetwork : BaseNetwork(), IComputeMarketplaceNetwork {

    /**
     * shared() asks SeldaroKoin for the instance on every call; the companion itself holds no
     * instance.
     */
    companion object {
        /**
         * Log tag used by call, registerHost and listListings; the other methods repeat the same
         * string literally.
         */
        private const val TAG = "ComputeMarketplaceNetwork"

        /**
         * Relative to the "/api/compute" prefix given to getRestApiEndPointFor; listListings uses
         * it, and listListingsAsync spells the same path literally.
         */
        const val EP_LIST_LISTINGS               = "/marketplace/listings/list"

        /**
         * Same value as the "Idempotency-Key" literal used by the other methods; only listListings
         * reads this constant.
         */
        const val IDEMPOTENCY_KEY_HEADER         = "Idempotency-Key"

        // region Shared Instance
        fun shared(): ComputeMarketplaceNetwork =
            SeldaroKoin.get<ComputeMarketplaceNetwork>()
        // endregion
    }

    // POSTs [request] as JSON and hands the decoded body (or null on any failure) to onResult.
    private suspend inline fun <reified REQ, reified RESP> call(
        path: String,
        request: REQ,
        label: String,
        crossinline onResult: (RESP?) -> Unit
    ) {
        // REQ and RESP are reified so that setBody and decodeFromString<RESP?> can see the
        // concrete types; crossinline stops onResult from making a non-local return out of this
        // helper.
        val config = SeldaroConfig.shared()
        // The route is the "/api/compute" prefix joined with the caller's path, for example
        // EP_LIST_LISTINGS.
        val route = config.getRestApiEndPointFor("/api/compute", path)
        try {
            // The key is created inside the try, so a failure while minting it is logged and
            // turned into onResult(null) like any other error.
            val key = IdempotencyKey.fresh()
            // Setting method to Post inside request() gives the same request that post() sends in
            // the other methods.
            val response = seldaroClient.request(route) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            // The whole body is read as text before the status is checked, so the body is consumed
            // even when it is discarded as an error.
            val text = response.bodyAsText()
            // Any non-2xx status, such as 404 or 503, ends with null and no decode attempt; only
            // the status code is logged.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A blank body such as "" or "  \n" gives null without calling the decoder; because
            // the target type is RESP?, a body of literally null also decodes to null, so null can
            // come from a 2xx reply.
            val nullableResponse: RESP? =
                if (text.isBlank()) null
                else decoder.decodeFromString<RESP?>(text)
            onResult(nullableResponse)
        } catch (t: CancellationException) {
            // Rethrowing lets the coroutine stop; onResult is not invoked on cancellation.
            throw t
        } catch (t: Throwable) {
            // Catches everything else, including transport errors, timeouts and serialization
            // exceptions from decoding; the label names the operation in the log.
            SeldaroLogger.e(TAG, "$label failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Callback form of host registration; it follows the same steps as call, but decodes with an
     * explicit nullable serializer.
     */
    override suspend fun registerHost(
        request: RegisterHostRequest,
        onResult: (RegisterHostResponse?) -> Unit
    ) {
        // The label appears only in the exception log; the HTTP-error log does not include it.
        val label = "registerHost"
        val config = SeldaroConfig.shared()
        val route = config.getRestApiEndPointFor("/api/compute", "/marketplace/hosts/register")
        try {
            // Each invocation gets a new key, so two calls with identical requests carry different
            // keys.
            val key = IdempotencyKey.fresh()
            val response = seldaroClient.request(route) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            // The body is read before the status test, as in the other callback methods.
            val text = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The blank check runs before decoding, so an empty 2xx reply becomes null without a
            // serializer error being logged.
            if (text.isBlank()) {
                onResult(null)
                return
            }
            // RegisterHostResponse.serializer().nullable accepts a JSON null body and yields null
            // rather than throwing.
            onResult(decoder.decodeFromString(RegisterHostResponse.serializer().nullable, text))
        } catch (t: CancellationException) {
            // Cancellation is rethrown before the Throwable catch, which would otherwise swallow
            // it and report null.
            throw t
        } catch (t: Throwable) {
            // After logging, onResult(null) gives callers one failure signal, whatever the cause.
            SeldaroLogger.e(TAG, "$label failed: ${t.message}", t)
            onResult(null)
        }
    }

    // Posts the request, reads the reply as text and hands the decoded result
    // (or null on any failure) to the callback. Cancellation is rethrown.
    override suspend fun listHosts(request: ListHostsRequest,
        onResult: (ListHostsResponse?) -> Unit) {
        // The host-list path is built inline rather than from a companion constant.
        val route = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/marketplace/hosts/list")
        try {
            // post() sets the method itself, so this matches request() with HttpMethod.Post.
            val response = seldaroClient.post(route) {
                contentType(ContentType.Application.Json)
                // The key is minted inline within the header call and is not kept in a local.
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            // The text is fetched before the status is known, so a non-2xx reply still has its
            // body read.
            val jsonText = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeMarketplaceNetwork", "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A whitespace-only reply counts as blank and yields null.
            if (jsonText.isBlank()) {
                onResult(null)
                return
            }
            // With the nullable serializer, a body of null decodes to null, which onResult cannot
            // tell apart from a failure.
            val result: ListHostsResponse? =
                decoder.decodeFromString(ListHostsResponse.serializer().nullable, jsonText)
            onResult(result)
        } catch (e: CancellationException) {
            // Rethrown so that structured cancellation reaches the caller's scope.
            throw e
        } catch (throwable: Throwable) {
            // The method name is hard-coded in the message instead of coming from a label
            // variable.
            SeldaroLogger.e("ComputeMarketplaceNetwork", "listHosts failed: ${throwable.message}", throwable)
            onResult(null)
        }
    }

        /** POST /marketplace/listings/create — body is the JSON of [request]
         *  + `Idempotency-Key`. [onResult] fires once with the parsed
         *  [CreateListingResponse] or `null` on failure. */
        override suspend fun createListing(
            request: CreateListingRequest,
            onResult: (CreateListingResponse?) -> Unit,
        ) {
            // The path and label are locals here; only the label feeds the failure log.
            val path = "/marketplace/listings/create"
            val label = "createListing"
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", path)

            try {
                // A fresh Idempotency-Key is minted for every call.
                val idempotencyKey = IdempotencyKey.fresh()
                // preparePost builds an HttpStatement, and execute() sends it and returns the
                // HttpResponse that is read below.
                val response =
                    seldaroClient
                        .preparePost(url) {
                            contentType(ContentType.Application.Json)
                            header("Idempotency-Key", idempotencyKey)
                            setBody(request)
                        }.execute()
                // The body text is read before the status test, as in the other callback methods.
                val text = response.bodyAsText()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("ComputeMarketplaceNetwork", "shared: HTTP ${response.status.value}")
                    onResult(null)
                    return
                }
                // Blank 2xx replies map to null, the same as failures.
                if (text.isBlank()) {
                    onResult(null)
                    return
                }
                // Decoding uses the nullable serializer, so a literal null body is passed on as
                // null.
                val parsed = decoder.decodeFromString(CreateListingResponse.serializer().nullable, text)
                onResult(parsed)
            } catch (ce: CancellationException) {
                // Rethrown before the generic catch, so the callback is skipped on cancellation.
                throw ce
            } catch (t: Throwable) {
                // Serialization errors from decodeFromString also end up here and become null.
                SeldaroLogger.e("ComputeMarketplaceNetwork", "$label failed: ${t.message}", t)
                onResult(null)
            }
        }

    // ── LISTINGS ───────────────────────────────────────────────────────────────

    override suspend fun listListings(request: ListListingsRequest, onResult: (ListListingsResponse?) -> Unit) {
        // The label is used only in the catch-all log message.
        val label = "listListings"
        // This is the one callback method that builds its path from the EP_LIST_LISTINGS constant.
        val route = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", EP_LIST_LISTINGS)
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(route) {
                contentType(ContentType.Application.Json)
                // The header name comes from IDEMPOTENCY_KEY_HEADER, whose value equals the
                // literal used elsewhere.
                header(IDEMPOTENCY_KEY_HEADER, idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            // For example, a 500 reply logs its code and yields null, and its body is dropped.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // An empty body means there is nothing to decode
            if (body.isBlank()) {
                onResult(null)
                return
            }
            // The nullable serializer lets a body of literally null reach onResult as null.
            onResult(decoder.decodeFromString(ListListingsResponse.serializer().nullable, body))
        } catch (e: CancellationException) {
            // Cancellation propagates instead of being reported as a null result.
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$label failed: ${t.message}", t)
            onResult(null)
        }
    }

    // Posts the request with an idempotency key, then passes the decoded response,
    // or null on failure, to the callback.
    override suspend fun rentListing(
        request: RentListingRequest,
        onResult: (RentListingResponse?) -> Unit
    ) {
        // The rent path is a local that is passed straight to getRestApiEndPointFor.
        val path = "/marketplace/listings/rent"
        val label = "rentListing"
        val route = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", path)
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(route) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The reply is read in full as text before the status is examined.
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeMarketplaceNetwork", "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A blank 2xx body short-circuits to null before the decoder runs.
            if (body.isBlank()) {
                onResult(null)
                return
            }
            // The reified decodeFromString<RentListingResponse?> does the same as passing the
            // nullable serializer, so JSON null gives null.
            onResult(decoder.decodeFromString<RentListingResponse?>(body))
        } catch (e: CancellationException) {
            // Rethrowing keeps cancellation from being reported as a null result.
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e("ComputeMarketplaceNetwork", "$label failed: ${t.message}", t)
            onResult(null)
        }
    }

    // Posts a host registration with a fresh idempotency key and maps the HTTP outcome,
    // the body or any thrown failure to a typed Result.
    suspend fun registerHostAsync(request: RegisterHostRequest): Result<RegisterHostResponse> {
        // The key is minted outside the try, so an exception from IdempotencyKey.fresh() reaches
        // the caller as a throw, not as a Result.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeMarketplaceNetwork"
        val method = "registerHost"
        try {
            // The register URL is built inside the post() argument, so a failure in SeldaroConfig
            // is caught below and becomes network_error.
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/marketplace/hosts/register")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The status code is captured once and passed into every error built below.
            val httpCode = response.status.value
            // readCappedResponseBody returns a Result; because getOrElse is inline, the return
            // inside its lambda exits registerHostAsync and passes the read error on unchanged.
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            // The body is read before this check so that apiErrorForErrorBody can use it; for
            // example, a 409 reply becomes apiErrorForErrorBody(409, body).
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            // A 2xx reply with an empty body, such as a 204, becomes Server("empty_response", ...,
            // 204) instead of a decode error.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode)
                )
            }
            return try {
                // The non-nullable serializer makes a body of null fail to decode, so it becomes
                // decode_error here, whereas registerHost passes null to its callback.
                val decoded = decoder.decodeFromString(RegisterHostResponse.serializer(), body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            // When the exception has no message, the fallback text "Network I/O error" is used.
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (t: Throwable) {
            // Any other throwable also gets the network_error code, so callers cannot tell it from
            // an I/O failure by code alone; the cause is kept on the error.
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            return Result.failure(
                ApiError.Network("network_error", t.message ?: "Network request failed", t)
            )
        }
    }

    /**
     * Posts the marketplace host-listing request and maps the HTTP outcome,
     * decode result and failures to a Result.
     */
    suspend fun listHostsAsync(
        request: ListHostsRequest,
    ): Result<ListHostsResponse> {
        // As in registerHostAsync, the key is minted before the try, so a throw from fresh() is
        // not wrapped in a Result.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeMarketplaceNetwork"
        val method = "listHosts"
        // The try is an expression: the if/else chain below is its value unless the early return
        // at the body read exits first.
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/marketplace/hosts/list")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // A failed capped read returns its error directly and skips the status and blank
            // checks.
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                // The error body is handed to apiErrorForErrorBody with the numeric code, for
                // example 400 with the server's JSON.
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    // Decoding is strict: a body of null or a shape mismatch throws and is mapped
                    // to decode_error.
                    val decoded = decoder.decodeFromString(ListHostsResponse.serializer(), body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // Keeps cancellation from being caught by the Exception handler right after
                    // it.
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // No extra log line is written here; any logging happens in
            // apiErrorForResponseException, which receives the tag and method.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            // A null timeout message falls back to "Request timed out".
            Result.failure(Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            // Exceptions that are not I/O, response or timeout errors still surface as Network
            // errors with the original throwable as cause.
            Result.failure(Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Posts a new marketplace listing, reads and decodes the response, and maps
     * failures to Result errors.
     */
    suspend fun createListingAsync(
        request: CreateListingRequest,
    ): Result<CreateListingResponse> {
        // The key is created before the try, so only request and response handling are wrapped in
        // the Result.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeMarketplaceNetwork"
        return try {
            // The URL is set inside the builder with url() instead of being passed to post(); the
            // request is the same.
            val response = seldaroClient.post {
                url(
                    SeldaroConfig.shared().getRestApiEndPointFor(
                        "/api/compute",
                        "/marketplace/listings/create",
                    ),
                )
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The status is kept so the fold branches can test it after the body has been read.
            val status = response.status
            // The method name is a literal in this function, so it is repeated in each log message
            // and error call.
            val bodyResult = readCappedResponseBody(response, tag, "createListing")
            // fold splits the capped read: a successful read runs the status, blank and decode
            // checks, and a failed read becomes the function's failure.
            bodyResult.fold(
                onSuccess = { body ->
                    when {
                        // Non-2xx is tested first, so the error body goes to apiErrorForErrorBody
                        // even when it is blank.
                        !status.isSuccess() -> {
                            SeldaroLogger.e(tag, "createListing: HTTP error (${status.value})")
                            Result.failure(apiErrorForErrorBody(status.value, body))
                        }

                        // The statusCode keeps the real 2xx value, for example 200 or 204,
                        // alongside the empty_response code.
                        body.isBlank() -> {
                            SeldaroLogger.e(tag, "createListing: blank response body")
                            Result.failure(
                                ApiError.Server(
                                    code = "empty_response",
                                    message = "Server returned empty response",
                                    statusCode = status.value,
                                ),
                            )
                        }

                        else -> {
                            try {
                                // The reified non-nullable decode throws on a null body and turns
                                // it into decode_error below.
                                val data = decoder.decodeFromString<CreateListingResponse>(body)
                                SeldaroLogger.d(tag, "createListing: success")
                                Result.success(data)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                SeldaroLogger.e(tag, "createListing: 2xx body failed to decode: ${e.message}", e)
                                Result.failure(
                                    ApiError.Server(
                                        code = "decode_error",
                                        message = "Response could not be decoded: ${e.message}",
                                        statusCode = status.value,
                                    ),
                                )
                            }
                        }
                    }
                },
                onFailure = { readError -> Result.failure(readError) },
            )
        } catch (e: CancellationException) {
            // Cancellation thrown while sending or reading escapes the fold and is rethrown here.
            throw e
        } catch (e: ResponseException) {
            // ResponseException goes to apiErrorForResponseException with the same tag and method
            // literal.
            Result.failure(apiErrorForResponseException(e, tag, "createListing"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "createListing timed out: ${e.message}", e)
            // Timeout is matched before IOException because Ktor's timeout exception extends it.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "createListing I/O error: ${e.message}", e)
            // I/O failures keep the original exception as the cause of the Network error.
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e),
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "createListing failed: ${t.message}", t)
            // Every remaining throwable becomes network_error with a fallback message when it has
            // none.
            Result.failure(
                ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t),
            )
        }
    }

    /**
     * Result form of listListings; its path literal is the same string as EP_LIST_LISTINGS.
     */
    suspend fun listListingsAsync(
        request: ListListingsRequest
    ): Result<ListListingsResponse> {

        // Minted before the try block, so a throw here propagates to the caller.
        val idempotencyKey =
            IdempotencyKey.fresh()

        val tag = "ComputeMarketplaceNetwork"
        val method = "listListings"

        return try {
            // The declared HttpResponse type only makes explicit what post() returns.
            val response: HttpResponse = seldaroClient.post(
                SeldaroConfig.shared()
                    .getRestApiEndPointFor("/api/compute", "/marketplace/listings/list")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The code is captured before the read and reused in every error branch.
            val httpCode = response.status.value
            // A failed body read is passed on unchanged.
            val body = readCappedResponseBody(response, tag, method)
                .getOrElse { return Result.failure(it) }

            when {
                // The when checks status first, then blankness, then decodes; this order keeps
                // error bodies away from the decoder.
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                    Result.failure(apiErrorForErrorBody(httpCode, body))
                }
                // A 2xx reply with only whitespace counts as blank and returns empty_response.
                body.isBlank() -> {
                    SeldaroLogger.e(tag, "$method: blank response body")
                    Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", httpCode)
                    )
                }
                else -> try {
                    // The non-nullable decode rejects a body of null, which becomes decode_error.
                    val decoded = decoder.decodeFromString<ListListingsResponse>(body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // Rethrown so that cancellation inside decoding is not mapped to a decode
                    // error.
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
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Mapping is delegated to apiErrorForResponseException, as in the other Async methods.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            // The timeout error carries the exception as its cause for callers that inspect it.
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            // The "Network I/O error" fallback is used when the exception has no message.
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            // The last catch turns any other throwable into a Network error, so this function does
            // not throw except on cancellation or a failure before the try.
            Result.failure(
                ApiError.Network("network_error", t.message ?: "Network request failed", t)
            )
        }
    }

    /**
     * Sends a rent-listing request to the marketplace API and turns the reply,
     * or any failure, into a Result.
     */
    suspend fun rentListingAsync(request: RentListingRequest): Result<RentListingResponse> {
        // As in the other Async methods, the key is created outside the try.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeMarketplaceNetwork"
        val method = "rentListing"
        // The try is a statement here, so every path below ends in its own return.
        try {
            val response: HttpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/marketplace/listings/rent")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // The early return hands back the capped-read failure without checking the status.
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            // The returned if/else picks the outcome: HTTP error, then blank body, then decode.
            return if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                // Blank 2xx bodies report empty_response with the actual status code.
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    // The non-nullable serializer makes a body of null fail, mapping it to
                    // decode_error.
                    val decoded = decoder.decodeFromString(RentListingResponse.serializer(), body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // Cancellation inside decoding is rethrown rather than turned into
                    // decode_error.
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Validation failures from Ktor are mapped by apiErrorForResponseException with this
            // method's tag and name.
            return Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            // This catch comes before the IOException one because the timeout type is a subclass
            // of it.
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            // I/O failures become network_error with the original exception kept as the cause.
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            // Any other throwable is also reported as network_error, with a fallback message when
            // it has none.
            return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

}
