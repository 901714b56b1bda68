package com.seldaro.compute.feature.schedule.network

import com.seldaro.compute.feature.schedule.model.RunNowResponse
import com.seldaro.compute.feature.schedule.model.ScheduleActionRequest
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable

class ComputeScheduleNetwork: BaseNetwork(), IComputeScheduleNetwork {


	private val computeApiVersion: String = "/api/compute"

	private val tag = "ComputeScheduleNetwork"

	/**
	 * onResult receives null on non-2xx, empty body or any error; on cancellation it is never
	 * called.
	 */
	override suspend fun runNow(request: ScheduleActionRequest,
						onResult: (RunNowResponse?) -> Unit) {
		val label = "runNow"
		val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(computeApiVersion, "/schedules/run-now")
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
				SeldaroLogger.e(tag, "shared: HTTP ${response.status.value}")
				onResult(null)
				return
			}
			// A success with an empty body means no result rather than a parse failure.
			if (body.isBlank()) {
				onResult(null)
				return
			}
			// The nullable serializer turns a literal JSON null body into a null result instead of
			// a decode error.
			onResult(decoder.decodeFromString(RunNowResponse.serializer().nullable, body))
		} catch (t: Throwable) {
			// Cancellation must escape the catch-all so the coroutine stops, not get logged and
			// reported as a null result.
			if (t is CancellationException) throw t
			SeldaroLogger.e(tag, "$label failed: ${t.message}", t)
			onResult(null)
		}
	}

}
