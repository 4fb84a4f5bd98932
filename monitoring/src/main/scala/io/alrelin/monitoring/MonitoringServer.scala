/*
 * Wires monitoring into the server: it exposes internal and public HTTP endpoints from Routes and
 * AlertV2Routes, and builds the MonitoringService layer those endpoints require through Env.
 */
package io.alrelin.monitoring

import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.service.{KafkaClusterService, PlatformLicenseService}
import io.alrelin.alerting.service.AlertingService
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.database.schemas.MonitoringDataSource
import io.alrelin.devtools.api.core.sttp.ZioConsoleSttpBackend
import io.alrelin.monitoring.cortex.CortexRepository
import io.alrelin.monitoring.db.{AlertV2Repository, SqlAlertReceiverRepository, SqlAlertRepository}
import io.alrelin.monitoring.http.{AlertV2Routes, Routes}
import sttp.tapir.server.ServerEndpoint
import zio.{RIO, ZLayer}

object MonitoringServer {

  type Env = AuthenticationChecker with PlatformPermissionService with MonitoringService with AlertV2Routes.Env

  /**
   * Internal list is Routes endpoints followed by the AlertV2 internal endpoints, in that
   * concatenation order.
   */
  def endpoints[R <: Env]: List[ServerEndpoint[Any, RIO[R, *]]] = Routes.endpoints ++ AlertV2Routes.getInternalEndpoint
  /**
   * Each public AlertV2 endpoint gets its description set to "Beta".
   */
  def publicEndpoints[R <: Env]: List[ServerEndpoint[Any, RIO[R, *]]] = AlertV2Routes.getPublicEndpoint[R].map(_.description("Beta"))

  type ServiceInputEnv = AlertV2Repository with MonitoringConfig with MonitoringDataSource with AlertingService with KafkaClusterService with PlatformLicenseService with ZioConsoleSttpBackend
  /**
   * makeSome takes ServiceInputEnv from the caller and derives the rest, resolving dependency
   * order at compile time, so listing order is irrelevant; only MonitoringService is exposed.
   */
  def layer: ZLayer[ServiceInputEnv, Throwable, MonitoringService] = ZLayer.makeSome[ServiceInputEnv, MonitoringService](
    SqlAlertRepository.layer,
    CortexRepository.live,
    AlertSynchronizer.live,
    SqlAlertReceiverRepository.layer,
    MonitoringService.live
  )
}
