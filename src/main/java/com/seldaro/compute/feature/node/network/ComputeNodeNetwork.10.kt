package com.seldaro.compute.feature.node.network

import com.seldaro.compute.feature.node.model.NodeActionRequest
import com.seldaro.compute.feature.node.model.NodeActionResponse
import com.seldaro.core.constant.SeldaroConfig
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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

/** Ktor implementation of [IComputeNodeNetwork] for Compute node endpoints. */
@OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)
class ComputeNodeNetwork : IComputeNodeNetwork, BaseNetwork() {
  override suspend fun resumeNodeAsync(request: NodeActionRequest): Result<NodeActionResponse> {
    // A new key on every call, so calling this function again sends a separate resume rather than
    // a repeat of the earlier one.
    val idempotencyKey = IdempotencyKey.fresh()
    val tag = "ComputeNodeNetwork"
    val method = "resumeNode"
    val json = decoder
    return try {
      val response: HttpResponse =
          seldaroClient.post(
              SeldaroConfig.shared().getRestApiEndPointFor(Requests.BASE, Requests.NODES_RESUME)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
              }
      val httpCode = response.status.value
      // The body is read before the status check so error responses can be mapped from it; a
      // failed read returns at once.
      val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
      when {
        !response.status.isSuccess() -> {
          SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
          Result.failure(apiErrorForErrorBody(httpCode, body))
        }
        // A 2xx with an empty body becomes a server error rather than a decode error.
        body.isBlank() -> {
          SeldaroLogger.e(tag, "$method: blank response body")
          Result.failure(
              ApiError.Server("empty_response", "Server returned empty response", httpCode))
        }
        else ->
            try {
              val decoded = json.decodeFromString<NodeActionResponse>(body)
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
      // Must stay first: the Throwable catch below would otherwise turn cancellation into a
      // returned failure.
      throw e
    } catch (e: ResponseException) {
      // Mapping a response exception may need to read the error body, hence suspending.
      Result.failure(apiErrorForResponseException(e, tag, method))
    } catch (e: HttpRequestTimeoutException) {
      // Listed before the IOException catch so timeouts map to ApiError.Timeout.
      SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
      Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
      SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
      Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (t: Throwable) {
      // Catch-all: apart from cancellation, this function reports every failure through Result and
      // never throws.
      SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
      Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
    }
  }
}

/** Request paths of the compute API. */
private object Requests {
  internal const val BASE: String = "/api/compute"

  /** `POST` */
  internal const val NODES_RESUME: String = "/nodes/resume"
}
