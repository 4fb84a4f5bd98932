/*
 * Implements the alert service by delegating each call to AlertV2Repository and converting its
 * errors into AlertService.Error through handleError. Create and upsert first read the current
 * instant from the ZIO Clock, then turn the incoming AlertV2 into an AlertV2Output stamped with
 * that time and the caller's audit email. updateAlertsState consumes webhook alerts, keeps v2 ones
 * that carry both a name and a cluster, and writes their start time and status, logging errors
 * instead of failing.
 */
package io.alrelin.monitoring

import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.values.{AlertName, ResourceName}
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectSlug
import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.monitoring.db.AlertV2Repository
import io.alrelin.monitoring.domain.v2.{AlertType, AlertV2, AlertV2Output}
import io.alrelin.monitoring.AlertService.Error
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.monitoring.domain.AlertManagerWebHook.Alert
import zio.{Clock, IO, UIO, ZIO}

import java.util.UUID

class AlertServiceLive(alertRep: AlertV2Repository) extends AlertService:

    /**
     * Maps each repository error to the service case of the same name with the same payload, e.g.
     * repository AlertNotFound(x) becomes AlertService.Error.AlertNotFound(x).
     */
    def handleError[R, A](zio: ZIO[R, AlertV2Repository.Error, A]): ZIO[R, AlertService.Error, A] =
        zio.mapError {
            case AlertV2Repository.Error.ClusterNotFound(cluster)      => AlertService.Error.ClusterNotFound(cluster)
            case AlertV2Repository.Error.KafkaConnectNotFound(cluster) => AlertService.Error.KafkaConnectNotFound(cluster)
            case AlertV2Repository.Error.AlertNotFound(alertName)      => AlertService.Error.AlertNotFound(alertName)
            case AlertV2Repository.Error.AlertAlreadyExists(alertName) => AlertService.Error.AlertAlreadyExists(alertName)
        }

    /**
     * Only cluster, name and the flag reach the repository; apiCaller is not passed on.
     */
    override def setDisable(apiCaller: ApiCaller, cluster: ClusterSlug, name: AlertName, disable: Boolean): IO[Error, Unit] =
        handleError(alertRep.setDisable(cluster, name, disable))

    override def listAlert(
        apiCaller: ApiCaller,
        cluster: ClusterSlug,
        connectName: Option[KafkaConnectSlug],
        connectorName: Option[ConnectorName],
        topicName: Option[TopicName],
        alertType: Option[AlertType]
    ): IO[Error, List[AlertV2Output]] = handleError(alertRep.list(cluster, connectName, connectorName, topicName, alertType))

    override def getAlert(apiCaller: ApiCaller, cluster: ClusterSlug, name: AlertName): IO[Error, Option[AlertV2Output]] =
        handleError(alertRep.get(cluster, name))

    /**
     * The instant is read before the conversion, so the stored output records the time of this
     * call and the caller's audit email.
     */
    override def createAlert(apiCaller: ApiCaller, alert: AlertV2): IO[Error, Unit] =
        for {
            now <- Clock.instant
            _   <- handleError(alertRep.create(alert.toAlertV2Output(now, apiCaller.auditLogEmail)))
        } yield ()

    /**
     * Stamped the same way as createAlert; the repository's UpsertResult is returned unchanged.
     */
    override def upsertAlert(apiCaller: ApiCaller, alert: AlertV2): IO[Error, UpsertResult] =
        for {
            now <- Clock.instant
            res <- handleError(alertRep.upsert(alert.toAlertV2Output(now, apiCaller.auditLogEmail)))
        } yield res

    override def deleteAlert(apiCaller: ApiCaller, cluster: ClusterSlug, name: AlertName): IO[Error, Boolean] =
        handleError(alertRep.delete(cluster, name))

    override def updateAlertsState(alertsHook: List[Alert]): UIO[Unit] =
        // Only alerts whose version is exactly "v2" are handled; any other alert is dropped
        // without a log entry.
        val alertsV2HookMatched = alertsHook.filter(_.getVersion == "v2")
        // Alerts are processed one after another and the collected results are discarded by unit.
        ZIO
            .foreach(alertsV2HookMatched)(alert =>
                val primaryKeyOpt = alert.getName.zip(alert.getCluster)

                ZIO.foreach(primaryKeyOpt) { case (name, cluster) =>
                    // The cluster value is parsed as a UUID ClusterId, not as a slug. The alert's
                    // start time and status are written under that key; a value that is no UUID is
                    // logged and skipped.
                    ZIO.attempt(ClusterId(UUID.fromString(cluster)))
                        .flatMap(alertRep.updateState(_, AlertName(ResourceName.unsafe(name)), alert.startsAt, alert.status))
                        .catchAll(error => ZIO.logWarning(s"Alert $name: invalid cluster_name $cluster (${error.getMessage})"))
                }
            )
            .unit
