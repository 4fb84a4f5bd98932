/*
 * Manages monitoring alerts and alert receivers through their repositories, turns webhook payloads
 * of alerts into notifications sent through AlertingService, and forwards GET requests to
 * Prometheus. The live layer gathers its dependencies, forks the synchronizer when config.enabled
 * holds, and then picks an implementation from the config. An Enabled config yields
 * MonitoringServiceLive, and Disabled yields NoopMonitoringService. The live class maps repository
 * booleans and repository errors into the typed errors defined in the companion. The noop class
 * succeeds on every call and changes nothing.
 */
package io.alrelin.monitoring

import io.alrelin.admin.domain.dtos.{SendAlertRequest, Substitutions}
import io.alrelin.admin.service.{KafkaClusterService, PlatformLicenseService}
import io.alrelin.alerting.service.AlertingService
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization
import io.alrelin.devtools.api.core.sttp.ZioConsoleSttpBackend
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import io.alrelin.monitoring.domain.{Alert, AlertId, AlertManagerWebHook, AlertReceiver, AlertType, ChannelId, ReceiverId}
import sttp.client3.{SttpBackend, asStringAlways, basicRequest}
import sttp.model.{QueryParams, StatusCode}
import zio.{IO, Task, UIO, URLayer, ZIO, ZLayer}

import java.util.UUID
import scala.util.Try

trait MonitoringService {

  import io.alrelin.monitoring.MonitoringService.Error._

  // monitoring alerts
  def getAlerts(filter: AlertFilter): UIO[List[Alert]]
  def createOrUpdateAlert(alert: Alert): IO[MaxAlertsReached, Unit]
  def deleteAlert(id: AlertId): IO[AlertNotFound, Unit]
  def setAlertState(id: AlertId, isActive: Boolean): IO[AlertNotFound, Unit]

  // alert receivers
  def getReceivers(filter: AlertReceiverFilter): UIO[List[AlertReceiver]]
  def createOrUpdateReceiver(receiver: AlertReceiver): IO[ReceiverAlreadyExistForClusterId, Unit]

  def deleteReceiver(id: ReceiverId): IO[ReceiverNotFound, Unit]
  def setReceiverState(id: ReceiverId, isActive: Boolean): IO[ReceiverNotFound, Unit]

  // send alert
  def sendNotifications(hookPayload: AlertManagerWebHook): UIO[Unit]

  def proxyRequestToPrometheus(paths: List[String], queryParams: QueryParams): IO[RequestToPrometheusFailed, (StatusCode, String)]
}

object MonitoringService {
  /**
   * Sealed base for the service's typed errors, so the only cases are the five in Error below.
   * Each case passes its kind, a title, a message and an optional cause straight to ConsoleError.
   */
  sealed abstract class Error(consoleErrorKind: ConsoleErrorKind, title: String, message: String, cause: Option[Throwable] = None)
      extends ConsoleError(consoleErrorKind, title, message, cause)
  object Error {
    final case class AlertNotFound(id: String) extends Error(ConsoleErrorKind.NotFound, "Alert not found", s"Alert with id $id not found")
    final case class ReceiverNotFound(id: String) extends Error(ConsoleErrorKind.NotFound, "Receiver not found", s"Receiver with id $id not found")
    final case class ReceiverAlreadyExistForClusterId(clusterId: ClusterId)
        extends Error(ConsoleErrorKind.BadRequest, "Receiver already exists", s"Receiver already exists for cluster $clusterId")
    /**
     * Both the title and the message are built from the license limit, so MaxAlertsReached(3)
     * reads "Max authorized alerts reached (3)".
     */
    final case class MaxAlertsReached(max: Int) extends Error(
          ConsoleErrorKind.Forbidden,
          s"Max authorized alerts reached ($max)",
          s"Your license allows you to create a maximum of $max alerts"
        )
    /**
     * Only this case sets a cause: the transport Throwable is kept as Some(requestError) so the
     * underlying failure is not lost.
     */
    final case class RequestToPrometheusFailed(requestError: Throwable) extends Error(
          ConsoleErrorKind.ExternalError,
          "Failed to query Prometheus",
          "We were unable to query Prometheus. Please check your configuration and make sure that the container for alrelin-console-cortex is up",
          Some(requestError)
        )
  }

  def live: URLayer[
    MonitoringConfig with AlertRepository with AlertReceiverRepository with KafkaClusterService with AlertingService with AlertSynchronizer with PlatformLicenseService with ZioConsoleSttpBackend,
    MonitoringService
  ] = ZLayer.scoped {
    for {
      config         <- ZIO.service[MonitoringConfig]
      alerts         <- ZIO.service[AlertRepository]
      receivers      <- ZIO.service[AlertReceiverRepository]
      notifications  <- ZIO.service[AlertingService]
      clusters       <- ZIO.service[KafkaClusterService]
      synchronizer   <- ZIO.service[AlertSynchronizer]
      licenseService <- ZIO.service[PlatformLicenseService]
      sttpBackend    <- ZIO.service[ZioConsoleSttpBackend]
      // forkScoped ties the synchronizer fiber to the layer's scope, so the fiber is interrupted
      // when the layer is released. When config.enabled is false, .when skips the fork entirely.
      _              <- synchronizer.run.forkScoped.when(config.enabled)
    } yield config match {
      case config: MonitoringConfig.Enabled =>
        new MonitoringServiceLive(config, alerts, receivers, clusters, notifications, licenseService, sttpBackend.backend)
      case MonitoringConfig.Disabled =>
        new NoopMonitoringService
    }
  }
}

class MonitoringServiceLive(
    config: MonitoringConfig.Enabled,
    alerts: AlertRepository,
    receivers: AlertReceiverRepository,
    clusters: KafkaClusterService,
    notifications: AlertingService,
    licenseService: PlatformLicenseService,
    sttpBackend: SttpBackend[Task, _]
) extends MonitoringService {
  import io.alrelin.monitoring.MonitoringService.Error
  import io.alrelin.monitoring.MonitoringService.Error.{AlertNotFound, MaxAlertsReached}

  def getAlerts(filter: AlertFilter): UIO[List[Alert]] = alerts.selectAllAlerts(filter)

  /**
   * All alerts are loaded and only those of type Custom are counted against the license. The
   * upsert runs only after the limit check passes.
   */
  def createOrUpdateAlert(alert: Alert): IO[MaxAlertsReached, Unit] = for {
    allAlerts    <- alerts.selectAllAlerts(AlertFilter.empty)
    customAlerts = allAlerts.filter(_.`type` == AlertType.Custom)
    license      <- licenseService.getLicense
    // monitoringAlertsCustomLimit is an Option, so foreach means there is no limit when it is
    // None. With max = 5 and five custom alerts stored, a new id fails with MaxAlertsReached(5).
    // An id that matches one of those five is an update and passes.
    _ <- ZIO.foreach(license.limits.monitoringAlertsCustomLimit) { max =>
      ZIO.fail(MaxAlertsReached(max)).unless(customAlerts.size < max || customAlerts.exists(_.id == alert.id))
    }
    _ <- alerts.upsertAlerts(List(alert), true)
  } yield ()

  def deleteAlert(id: AlertId): IO[AlertNotFound, Unit] =
    // The repository returns whether a row existed; false becomes AlertNotFound. The map drops the
    // Option that unless produces.
    alerts.deleteAlert(id).flatMap(found => ZIO.fail(AlertNotFound(id)).unless(found).map(_ => ()))

  def setAlertState(id: AlertId, isActive: Boolean): IO[AlertNotFound, Unit] =
    // Same pattern as deleteAlert: a false "found" from the repository becomes AlertNotFound.
    alerts.setAlertActive(id, isActive).flatMap(found => ZIO.fail(AlertNotFound(id)).unless(found).map(_ => ()))

  def getReceivers(filter: AlertReceiverFilter): UIO[List[AlertReceiver]] =
    receivers.selectAllReceivers(filter)

  def createOrUpdateReceiver(receiver: AlertReceiver): IO[MonitoringService.Error.ReceiverAlreadyExistForClusterId, Unit] =
    // Translates the repository's duplicate-cluster error into the service error, carrying the
    // same cluster id.
    receivers.insertReceiver(receiver).mapError { case AlertReceiverRepository.ReceiverAlreadyExistForClusterId(clusterId) =>
      MonitoringService.Error.ReceiverAlreadyExistForClusterId(clusterId)
    }

  def deleteReceiver(id: ReceiverId): IO[MonitoringService.Error.ReceiverNotFound, Unit] =
    // A false "reallyDeleted" becomes ReceiverNotFound, using the id's string form; .unit discards
    // the Option from unless.
    receivers.deleteReceiver(id).flatMap(reallyDeleted => ZIO.fail(MonitoringService.Error.ReceiverNotFound(id.toString)).unless(reallyDeleted)).unit

  def setReceiverState(id: ReceiverId, isActive: Boolean): IO[MonitoringService.Error.ReceiverNotFound, Unit] =
    receivers.setReceiverActive(id, isActive).flatMap(receiverFound => ZIO.fail(MonitoringService.Error.ReceiverNotFound(id.toString)).unless(receiverFound)).unit

  def sendNotifications(hookPayload: AlertManagerWebHook): UIO[Unit] = for {
    // Receivers are loaded once before the loop, so each alert is matched against this in-memory
    // list rather than the repository.
    rs <- getReceivers(AlertReceiverFilter(true))
    // Each alert is processed on its own. Any failure for one alert is a String error, and
    // catchAll logs it as a warning, so later alerts still run and the whole call cannot fail.
    _ <- ZIO.foreachDiscard(hookPayload.alerts) { alert =>
      {
        for {
          cluster  <- extractClusterId(alert)
          // find takes the first receiver whose clusterId matches. If no receiver matches, foreach
          // over None does nothing, and the alert is dropped without a log.
          receiver = rs.find(_.clusterId == cluster.id)
          _        <- ZIO.foreach(receiver)(processCortexAlert(alert, _, cluster))
        } yield ()
      }.catchAll(ZIO.logWarning(_))
    }
  } yield ()

  /**
   * Builds the substitution map for the template. CLUSTER and URL are always present, while ALERT
   * and DESCRIPTION appear only when those annotations exist. For example, annotations {name:
   * "lag"} give CLUSTER, URL and ALERT. Send errors are turned into strings to match the String
   * error channel.
   */
  private def processCortexAlert(alert: AlertManagerWebHook.Alert, receiver: AlertReceiver, cluster: io.alrelin.core.domain.cluster.KafkaCluster) = for {
    template <- findNotificationTemplate(alert)
    datas = List(
      Some("CLUSTER" -> cluster.clusterSlug),
      Some("URL"     -> config.monitoringUiUrl.toString),
      alert.annotations.get("name").map(name => ("ALERT" -> name)),
      alert.annotations.get("description").map(desc => ("DESCRIPTION" -> desc))
    ).flatten.toMap
    _ <- notifications
      .sendAlert(
        SendAlertRequest(
          organization.OrganizationId.defaultOrg,
          targetUserId = None,
          templateName = template,
          channelName = ChannelId.unwrapAll(receiver.channelId),
          targetGroupId = None,
          substitutions = Substitutions(datas)
        )
      )
      .mapError(_.toString)
  } yield ()

  private def extractClusterId(alert: AlertManagerWebHook.Alert) =
    // The cluster_name label must parse as a UUID. A missing label and a malformed one both
    // produce the same "ClusterId not found" failure.
    alert.labels.get("cluster_name").flatMap(id => Try(ClusterId(UUID.fromString(id))).toOption) match {
      case None =>
        ZIO.fail(s"ClusterId not found in Cortex alert.")
      case Some(clusterId) =>
        // A parsed id that does not resolve to a known cluster fails with the lookup error's
        // message.
        clusters.getById(clusterId).mapError(_.getMessage)
    }

  /**
   * Maps the Alertmanager status to a template name: "firing" gives the up template, "resolved"
   * gives the resolved template, and any other status fails.
   */
  private def findNotificationTemplate(alert: AlertManagerWebHook.Alert) = alert.status match {
    case "firing"   => ZIO.succeed("monitoring-alert-up")
    case "resolved" => ZIO.succeed("monitoring-alert-resolved")
    case status     => ZIO.fail(s"no alert template for status $status")
  }

  override def proxyRequestToPrometheus(paths: List[String], queryParams: QueryParams): IO[Error.RequestToPrometheusFailed, (StatusCode, String)] = {
    // Paths are appended after a fixed "prometheus" segment. For example, List("api","v1","query")
    // with query=up gives prometheusUrl/prometheus/api/v1/query?query=up.
    val prometheusUri = config.prometheusUrl
      .addPath("prometheus")
      .addPath(paths)
      .addParams(queryParams)
    ZIO.logDebug(s"Sending request to Prometheus: $prometheusUri") *>
    basicRequest
      .get(prometheusUri)
      .response(asStringAlways)
      .send(sttpBackend)
      .mapError(Error.RequestToPrometheusFailed(_))
      .map(response => (response.code, response.body))
  }
}

/**
 * Used when monitoring is disabled. Reads return empty lists, writes return unit, and not-found
 * errors are never raised even for unknown ids.
 */
class NoopMonitoringService extends MonitoringService {
  import io.alrelin.monitoring.MonitoringService.Error.{AlertNotFound, ReceiverNotFound}

  override def getAlerts(filter: AlertFilter): UIO[List[Alert]] = ZIO.succeed(List.empty[Alert])

  /**
   * Declares UIO instead of IO[MaxAlertsReached, Unit]. This is allowed because an effect that
   * cannot fail conforms to the trait's error type.
   */
  override def createOrUpdateAlert(alert: Alert): UIO[Unit] = ZIO.unit

  override def deleteAlert(id: AlertId): IO[AlertNotFound, Unit] = ZIO.unit

  override def setAlertState(id: AlertId, isActive: Boolean): IO[AlertNotFound, Unit] = ZIO.unit

  override def getReceivers(filter: AlertReceiverFilter): UIO[List[AlertReceiver]] = ZIO.succeed(List.empty[AlertReceiver])

  override def createOrUpdateReceiver(receiver: AlertReceiver): IO[MonitoringService.Error.ReceiverAlreadyExistForClusterId, Unit] = ZIO.unit

  override def deleteReceiver(id: ReceiverId): IO[ReceiverNotFound, Unit] = ZIO.unit

  override def setReceiverState(id: ReceiverId, isActive: Boolean): IO[ReceiverNotFound, Unit] = ZIO.unit

  override def sendNotifications(hookPayload: AlertManagerWebHook): UIO[Unit] = ZIO.unit

  override def proxyRequestToPrometheus(paths: List[String], queryParams: QueryParams): IO[MonitoringService.Error.RequestToPrometheusFailed, (StatusCode, String)] =
    // Reports an empty 200 response instead of failing, so callers see an empty answer rather than
    // an error.
    ZIO.succeed((StatusCode.Ok, ""))
}
