/*
 * Binds the monitoring HTTP endpoint definitions to calls on MonitoringService and AlertService,
 * producing ZIO server endpoints that all require the Env services. Eight of them go through
 * internalApi, whose first argument is the API caller; only putAlert reads that caller. The
 * webhook and Prometheus proxy attach logic directly with zServerLogic. endpoints gathers all ten
 * into one list for the server.
 */
package io.alrelin.monitoring.http

import io.alrelin.admin.api.common.ConsoleErrorInfoEncoder.given
import io.alrelin.admin.api.common.ErrorInfoEncoder.ZIOErrInfoOps
import io.alrelin.monitoring.http.dto.{CreateAlert, CreateAlertReceiver}
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.core.domain.values
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.monitoring.{AlertFilter, AlertReceiverFilter, AlertService, MonitoringService}
import sttp.tapir.ztapir.{RichZEndpoint, RichZServerEndpoint, ZServerEndpoint}
import zio.{Clock, ZIO}

object Routes {
  /**
   * Every endpoint here declares this full environment, even when its logic uses only one of these
   * services.
   */
  type Env = AuthenticationChecker & PlatformPermissionService & MonitoringService & AlertService
  
  /**
   * Passes a filter with no cluster restriction and onlyActive false, so the listing is not
   * limited to active alerts.
   */
  val getAlerts: ZServerEndpoint[Env, Any] =
    MonitoringEndpointDefinitions.getAlerts
      .internalApi(_ =>
        _ =>
          ZIO
            .serviceWithZIO[MonitoringService](
              _.getAlerts(AlertFilter(clustersId = None, onlyActive = false))
            )
      )

  val putAlert: ZServerEndpoint[Env, Any] =
    MonitoringEndpointDefinitions.putAlert
      .internalApi { apiCaller =>
        { case (alertId, alert: CreateAlert) =>
          // Reads the clock before saving, so createdAt is the time of this request and createdBy
          // is the caller's email unwrapped to a plain string.
          for {
            now <- Clock.instant
            _ <- ZIO.serviceWithZIO[MonitoringService](
              _.createOrUpdateAlert(
                alert.toAlert(
                  id = alertId,
                  createdBy = Some(values.Email.unwrap(apiCaller.userEmail)),
                  createdAt = Some(now)
                )
              )
            ).errorInfo
          } yield ()
        }
      }

  /**
   * Only the active flag from the request body is applied; any other field of the stored alert is
   * left as the service holds it.
   */
  val updateAlert: ZServerEndpoint[Env, Any] =
    MonitoringEndpointDefinitions.updateAlert
      .internalApi { _ =>
        { case (alertId, alert) =>
          ZIO
            .serviceWithZIO[MonitoringService](
              _.setAlertState(id = alertId, isActive = alert.active)
            )
            .errorInfo

        }
      }

  val deleteAlert: ZServerEndpoint[Env, Any] =
    MonitoringEndpointDefinitions.deleteAlert
      .internalApi(_ =>
        alertId => ZIO.serviceWithZIO[MonitoringService](_.deleteAlert(id = alertId)).errorInfo
      )

  /**
   * Uses onlyActive false for receivers too, so inactive receivers are included.
   */
  val getReceivers: ZServerEndpoint[Env, Any] =
    MonitoringEndpointDefinitions.getReceivers
      .internalApi(_ =>
        _ =>
          ZIO
            .serviceWithZIO[MonitoringService](
              _.getReceivers(AlertReceiverFilter(onlyActive = false))
            )
      )

  val putReceiver: ZServerEndpoint[Env, Any] =
    MonitoringEndpointDefinitions.putReceiver
      .internalApi(_ =>
        { case (receiverId, receiver: CreateAlertReceiver) =>
          ZIO
            .serviceWithZIO[MonitoringService](
              _.createOrUpdateReceiver(receiver = receiver.toReceiver(receiverId))
            )
            .errorInfo
        }
      )

  /**
   * As with updateAlert, this changes only the receiver's active state.
   */
  val updateReceiver: ZServerEndpoint[Env, Any] =
    MonitoringEndpointDefinitions.updateReceiver
      .internalApi { _ =>
        { case (receiverId, receiver) =>
          ZIO
            .serviceWithZIO[MonitoringService](
              _.setReceiverState(id = receiverId, isActive = receiver.active)
            )
            .errorInfo

        }
      }

  val deleteReceiver: ZServerEndpoint[Env, Any] =
    MonitoringEndpointDefinitions.deleteReceiver
      .internalApi(_ =>
        receiverId => ZIO.serviceWithZIO[MonitoringService](_.deleteReceiver(id = receiverId)).errorInfo
      )

  /**
   * The *> operator runs sendNotifications only after updateAlertsState succeeds; if the state
   * update fails, no notifications are sent.
   */
  val hook: ZServerEndpoint[Env, Any] =
    MonitoringEndpointDefinitions.alertWebHook
      .zServerLogic(webHook =>
        ZIO
          .serviceWithZIO[AlertService](_.updateAlertsState(webHook.alerts)) *> ZIO
          .serviceWithZIO[MonitoringService](_.sendNotifications(webHook))
      )

  val prometheusProxy: ZServerEndpoint[Env, Any] =
    MonitoringEndpointDefinitions.prometheusProxy
      .zServerLogic { case (paths, queryParams) =>
        ZIO.serviceWithZIO[MonitoringService](_.proxyRequestToPrometheus(paths, queryParams)).errorInfo
      }

  /**
   * widen lets each endpoint serve an environment E that includes Env, so the list can join routes
   * needing more services.
   */
  def endpoints[E <: Env]: List[ZServerEndpoint[E, Any]] = List(
    getAlerts.widen[E],
    putAlert.widen[E],
    updateAlert.widen[E],
    deleteAlert.widen[E],
    getReceivers.widen[E],
    putReceiver.widen[E],
    updateReceiver.widen[E],
    deleteReceiver.widen[E],
    hook.widen[E],
    prometheusProxy.widen[E]
  )

}
