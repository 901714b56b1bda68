/*
 * Sends credit balance and credit ledger requests as JSON POSTs to the compute REST endpoint and
 * decodes the replies into response models. There are two calling styles. The interface methods go
 * through the private inline call helper and pass the decoded body, or null, to a callback. The
 * Async methods return a Result that holds either the model or an ApiError picked by the kind of
 * failure. Each request gets a freshly generated Idempotency-Key header, and coroutine
 * cancellation is rethrown on every path rather than reported as a failure.
 */
package com.seldaro.compute.feature.credit.network

import com.seldaro.compute.feature.credit.model.ListCreditLedgerRequest
import com.seldaro.compute.feature.credit.model.ListCreditLedgerResponse
import com.seldaro.compute.feature.credit.model.RetrieveCreditBalanceRequest
import com.seldaro.compute.feature.credit.model.RetrieveCreditBalanceResponse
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

class ComputeCreditNetwork : BaseNetwork(), IComputeCreditNetwork {

  companion object {
    private const val TAG = "ComputeCreditNetwork"
    /**
     * Resolves the instance from the SeldaroKoin container instead of constructing one, so callers
     * get whatever that container registered.
     */
    fun shared(): ComputeCreditNetwork = SeldaroKoin.get<ComputeCreditNetwork>()
  }

  /** Posts [request] as JSON and hands the decoded response, or null on any failure, to [onResult]. */
  private suspend inline fun <reified REQ : Any?, reified RESP : Any> call(
    path: String,
    request: REQ,
    label: String,
    onResult: (RESP?) -> Unit,
  ) {
    // The URL is built outside the try, so a failure here reaches the caller as an exception
    // instead of a null callback.
    val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", path)
    try {
      // A new key is generated for each invocation, so two separate calls are sent with separately
      // generated keys.
      val idempotencyKey = IdempotencyKey.fresh()
      val response: HttpResponse =
        seldaroClient.post(url) {
          contentType(ContentType.Application.Json)
          header("Idempotency-Key", idempotencyKey)
          setBody(request)
        }
      // The body is read before the status check, so a failing status still consumes the response
      // body.
      val bodyString = response.bodyAsText()
      if (!response.status.isSuccess()) {
        SeldaroLogger.e(TAG, "shared: HTTP ${response.status.value}")
        onResult(null)
        return
      }
      // A 2xx reply with a blank body yields null, the same value as any failure, so callback
      // users cannot tell the two apart.
      if (bodyString.isBlank()) {
        onResult(null)
        return
      }
      // RESP is reified, so decodeFromString targets the callback's declared type. A decoding
      // error is thrown inside the try and ends up as null.
      onResult(decoder.decodeFromString(bodyString))
    } catch (e: Throwable) {
      // Without this rethrow, the Throwable catch would swallow coroutine cancellation and call
      // onResult after the caller was cancelled.
      if (e is CancellationException) throw e
      SeldaroLogger.e(TAG, "$label failed: ${e.message}",e)
      onResult(null)
    }
  }

  /**
   * Only the path, the log label and the types differ between this method and listLedger. Both
   * methods delegate to call.
   */
  override suspend fun retrieveBalance(
    request: RetrieveCreditBalanceRequest,
    onResult: (RetrieveCreditBalanceResponse?) -> Unit,
  ) = call("/credits/balance", request, "retrieveBalance", onResult)

  override suspend fun listLedger(
    request: ListCreditLedgerRequest,
    onResult: (ListCreditLedgerResponse?) -> Unit,
  ) = call("/credits/ledger", request, "listLedger", onResult)

  /**
   * Unlike retrieveBalance, failures are returned as typed ApiError values, so callers can tell
   * HTTP, empty, decode, timeout and I/O failures apart.
   */
  suspend fun retrieveBalanceAsync(request: RetrieveCreditBalanceRequest): Result<RetrieveCreditBalanceResponse> {
    val idempotencyKey = IdempotencyKey.fresh()
    try {
      val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/credits/balance")
      val response: HttpResponse = seldaroClient.post(url) {
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", idempotencyKey)
        setBody(request)
      }
      val statusCode = response.status.value
      // getOrElse is inline, so this return leaves retrieveBalanceAsync and passes the read
      // failure through unchanged.
      val body = readCappedResponseBody(response, TAG, "retrieveBalance").getOrElse { return Result.failure(it) }
      if (!response.status.isSuccess()) {
        SeldaroLogger.e(TAG, "retrieveBalance: HTTP error ($statusCode)")
        // The error body read above is handed over so the ApiError can be built from the server's
        // own error payload.
        return Result.failure(apiErrorForErrorBody(statusCode, body))
      }
      if (body.isBlank()) {
        SeldaroLogger.e(TAG, "retrieveBalance: blank response body")
        return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
      }
      // This inner try separates decode failures, which keep the status code as ApiError.Server,
      // from transport failures, which the outer catches handle.
      return try {
        val decoded = decoder.decodeFromString<RetrieveCreditBalanceResponse>(body)
        SeldaroLogger.d(TAG, "retrieveBalance: success")
        Result.success(decoded)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        SeldaroLogger.e(TAG, "retrieveBalance: 2xx body failed to decode: ${e.message}", e)
        Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: ResponseException) {
      return Result.failure(apiErrorForResponseException(e, TAG, "retrieveBalance"))
    } catch (e: HttpRequestTimeoutException) {
      SeldaroLogger.e(TAG, "retrieveBalance timed out: ${e.message}", e)
      return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
      SeldaroLogger.e(TAG, "retrieveBalance I/O error: ${e.message}", e)
      return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (e: Throwable) {
      SeldaroLogger.e(TAG, "retrieveBalance failed: ${e.message}", e)
      return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
    }
  }

  /**
   * Follows the same steps and error mapping as retrieveBalanceAsync, but against the ledger path
   * and decoding a ListCreditLedgerResponse.
   */
  suspend fun listLedgerAsync(request: ListCreditLedgerRequest): Result<ListCreditLedgerResponse> {
    val idempotencyKey = IdempotencyKey.fresh()
    try {
      val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/credits/ledger")
      val response: HttpResponse = seldaroClient.post(url) {
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", idempotencyKey)
        setBody(request)
      }
      val statusCode = response.status.value
      val body = readCappedResponseBody(response, TAG, "listLedger").getOrElse { return Result.failure(it) }
      if (!response.status.isSuccess()) {
        SeldaroLogger.e(TAG, "listLedger: HTTP error ($statusCode)")
        return Result.failure(apiErrorForErrorBody(statusCode, body))
      }
      if (body.isBlank()) {
        SeldaroLogger.e(TAG, "listLedger: blank response body")
        return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
      }
      return try {
        val decoded = decoder.decodeFromString<ListCreditLedgerResponse>(body)
        SeldaroLogger.d(TAG, "listLedger: success")
        Result.success(decoded)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        SeldaroLogger.e(TAG, "listLedger: 2xx body failed to decode: ${e.message}", e)
        Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: ResponseException) {
      return Result.failure(apiErrorForResponseException(e, TAG, "listLedger"))
    } catch (e: HttpRequestTimeoutException) {
      SeldaroLogger.e(TAG, "listLedger timed out: ${e.message}", e)
      return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
      SeldaroLogger.e(TAG, "listLedger I/O error: ${e.message}", e)
      return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (e: Throwable) {
      SeldaroLogger.e(TAG, "listLedger failed: ${e.message}", e)
      return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
    }
  }
}
