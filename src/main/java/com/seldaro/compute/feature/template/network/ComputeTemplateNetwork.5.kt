package com.seldaro.compute.feature.template.network

import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateResponse
import com.seldaro.compute.feature.template.model.SubmitTemplateForReviewRequest
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable

class ComputeTemplateNetwork : BaseNetwork(), IComputeTemplateNetwork {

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
    val route = SeldaroConfig.shared()
      .getRestApiEndPointFor("/api/compute", "/templates/marketplace/submit")
    try {
      // A new key is made on each call, so calling again sends a different key.
      val idempotencyKey = IdempotencyKey.fresh()
      val response = seldaroClient.post(route) {
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", idempotencyKey)
        setBody(request)
      }
      // The body is read before the status check, so it is consumed even for error responses.
      val body = response.bodyAsText()
      if (!response.status.isSuccess()) {
        SeldaroLogger.e("ComputeTemplateNetwork", "shared: HTTP ${response.status.value}")
        onResult(null)
        return
      }
      // An empty successful body is reported as null instead of being passed to the decoder.
      if (body.isBlank()) {
        onResult(null)
        return
      }
      // The server may answer with a JSON null, so the payload is decoded as nullable.
      onResult(decoder.decodeFromString(RetrieveComputeTemplateResponse.serializer().nullable, body))
    } catch (t: Throwable) {
      // Cancellation is rethrown so the calling coroutine stops. Every other failure, including a
      // decode error, ends in onResult(null).
      if (t is CancellationException) throw t
      SeldaroLogger.e("ComputeTemplateNetwork", "$label failed: ${t.message}", t)
      onResult(null)
    }
  }
}
