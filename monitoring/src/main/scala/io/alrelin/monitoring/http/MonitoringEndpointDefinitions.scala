/*
 * Describes the monitoring HTTP API as tapir endpoint values: alert rules under prometheus/alerts,
 * alert receivers under alert-manager/receivers, a webhook, and a pass-through proxy. Most values
 * start from one private base that adds the /monitoring/api prefix and the "monitoring" tag, then
 * add an HTTP method, path segments, an optional JSON body, a fixed success status and a oneOf set
 * of ErrorInfo variants. The values carry no handling logic. Their input and output types fix the
 * parameter and result types that any server logic attached to them must accept and return.
 */
package io.alrelin.monitoring.http

import io.alrelin.admin.api.common.EndPoint.{
  EndpointDefinition,
  badRequest,
  definition,
  internalServerError,
  notAllowed,
  notAuthenticated,
  notFound
}
import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.monitoring.domain.{Alert, AlertId, AlertManagerWebHook, AlertReceiver, ReceiverId}
import io.alrelin.monitoring.http.dto.{CreateAlert, CreateAlertReceiver, PatchAlert, PatchReceiver}
import sttp.model.{QueryParams, StatusCode}
import sttp.tapir._
import sttp.tapir.json.circe._

object MonitoringEndpointDefinitions {

  /**
   * The path capture is shared by the put, delete and patch alert endpoints, so each of them
   * decodes the "alertId" segment as an AlertId in the same way.
   */
  val alertIdInPath: EndpointInput.PathCapture[AlertId] =
    path[AlertId]("alertId").description("Alert's id")

  val receiverIdInPath: EndpointInput.PathCapture[ReceiverId] =
    path[ReceiverId]("receiverId").description("Receiver's id")

  /**
   * Every endpoint built from this base gets the /monitoring/api prefix. prometheusProxy starts
   * from the plain endpoint instead, so its path begins at /cortex without this prefix.
   */
  private val monitoringEndpoint = endpoint
    .in("monitoring" / "api")
    .withTag("monitoring")

  /**
   * The input type is Unit because the route has no path capture and no body. The error set holds
   * only the internal-error and not-authenticated variants.
   */
  val getAlerts: EndpointDefinition[Unit, List[Alert]] = definition {
    monitoringEndpoint.get
      .name("get-all-alerts.")
      .description("Get all alerts.")
      .in("prometheus" / "alerts")
      .out(statusCode(StatusCode.Ok))
      .out(jsonBody[List[Alert]].description("List of all alerts."))
      .errorOut(
        oneOf[ErrorInfo](
          internalServerError(),
          notAuthenticated()
        ))
  }

  /**
   * The input tuple follows the order of the .in calls, path id first and JSON body second. The
   * status is 201 Created whether the alert is new or replaced.
   */
  val putAlert: EndpointDefinition[(AlertId, CreateAlert), Unit] = definition {
    monitoringEndpoint.put
      .name("create-or-update-an-alert")
      .description("Create or update an Alert")
      .in("prometheus" / "alerts" / alertIdInPath)
      .in(jsonBody[CreateAlert])
      .out(statusCode(StatusCode.Created))
      .errorOut(
        oneOf[ErrorInfo](
          internalServerError(),
          notAuthenticated(),
          notAllowed()
        ))
  }

  /**
   * Success returns 204 with no body, and the error set adds a not-found variant.
   */
  val deleteAlert: EndpointDefinition[AlertId, Unit] = definition {
    monitoringEndpoint.delete
      .name("delete-an-alert")
      .description("Delete an Alert")
      .in("prometheus" / "alerts" / alertIdInPath)
      .out(statusCode(StatusCode.NoContent))
      .errorOut(
        oneOf[ErrorInfo](
          internalServerError(),
          notAuthenticated(),
          notFound()
        ))
  }

  /**
   * PATCH takes a PatchAlert body rather than the full CreateAlert and answers 200 on success.
   */
  val updateAlert: EndpointDefinition[(AlertId, PatchAlert), Unit] = definition {
    monitoringEndpoint.patch
      .name("update-an-alert")
      .description("Update an Alert")
      .in("prometheus" / "alerts" / alertIdInPath)
      .in(jsonBody[PatchAlert])
      .out(statusCode(StatusCode.Ok))
      .errorOut(
        oneOf[ErrorInfo](
          internalServerError(),
          notAuthenticated(),
          notFound()
        ))
  }

  val getReceivers: EndpointDefinition[Unit, List[AlertReceiver]] = definition {
    monitoringEndpoint.get
      .name("get-receivers.")
      .description("Get Receivers.")
      .in("alert-manager" / "receivers")
      .out(statusCode(StatusCode.Ok))
      .out(jsonBody[List[AlertReceiver]].description("List of all receivers."))
      .errorOut(
        oneOf[ErrorInfo](
          internalServerError(),
          notAuthenticated()
        ))
  }

  /**
   * This mirrors putAlert but lists badRequest where putAlert lists notAllowed.
   */
  val putReceiver: EndpointDefinition[(ReceiverId, CreateAlertReceiver), Unit] = definition {
    monitoringEndpoint.put
      .name("create-or-update-an-alert")
      .description("Create or update an Alert")
      .in("alert-manager" / "receivers" / receiverIdInPath)
      .in(jsonBody[CreateAlertReceiver])
      .out(statusCode(StatusCode.Created))
      .errorOut(
        oneOf[ErrorInfo](
          internalServerError(),
          notAuthenticated(),
          badRequest()
        ))
  }

  /**
   * The parentheses around ReceiverId make no tuple, so the input is the single id.
   */
  val deleteReceiver: EndpointDefinition[(ReceiverId), Unit] = definition {
    monitoringEndpoint.delete
      .name("delete-a-receiver")
      .description("Delete a Receiver")
      .in("alert-manager" / "receivers" / receiverIdInPath)
      .out(statusCode(StatusCode.NoContent))
      .errorOut(
        oneOf[ErrorInfo](
          internalServerError(),
          notAuthenticated(),
          notFound()
        ))
  }

  val updateReceiver: EndpointDefinition[(ReceiverId, PatchReceiver), Unit] = definition {
    monitoringEndpoint.patch
      .name("update-a-receiver")
      .description("Update a Receiver")
      .in("alert-manager" / "receivers" / receiverIdInPath)
      .in(jsonBody[PatchReceiver])
      .out(statusCode(StatusCode.Ok))
      .errorOut(
        oneOf[ErrorInfo](
          internalServerError(),
          notAuthenticated(),
          notFound()
        ))
  }

  /**
   * This value is a raw Endpoint that is not wrapped by definition. It has no not-authenticated
   * error variant, only the internal-error one.
   */
  val alertWebHook: Endpoint[Unit, AlertManagerWebHook, ErrorInfo, Unit, Any] =
      monitoringEndpoint.post
      .name("alert-webhook")
      .description("Alert webhook")
      .in("alert-manager"/ "webhook")
      .in(jsonBody[AlertManagerWebHook])
      .out(statusCode(StatusCode.Ok))
      .errorOut(
        oneOf[ErrorInfo](
          internalServerError()))

  /**
   * paths captures every remaining segment. For example, GET /cortex/api/v1/query?query=up yields
   * (List("api","v1","query"), params holding query=up). The status and string body are runtime
   * outputs, so an upstream response can be passed back as it is.
   */
  val prometheusProxy: Endpoint[Unit, (List[String], QueryParams), ErrorInfo, (StatusCode, String), Any] =
    endpoint.get
      .name("prometheus-proxy")
      .description("Prometheus proxy")
      .description("Proxy request to the configured Prometheus instance")
      .withTag("monitoring")
      .in("cortex")
      .in(paths)
      .in(queryParams)
      .out(statusCode)
      .out(stringBody)
      .errorOut(oneOf[ErrorInfo](internalServerError()))

}
