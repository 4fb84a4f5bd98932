/*
 * Declares the alert operations of the monitoring module, each keyed by cluster slug and alert
 * name, and the errors they can fail with. The live layer takes an AlertV2Repository from the
 * environment and wraps it in AlertServiceLive, so every call is served by that repository.
 */
package io.alrelin.monitoring

import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.values.AlertName
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectSlug
import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.monitoring.db.AlertV2Repository
import io.alrelin.monitoring.domain.v2.{AlertType, AlertV2, AlertV2Output}
import io.alrelin.monitoring.AlertService.Error
import io.alrelin.monitoring.domain.AlertManagerWebHook.Alert
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.core.domain.clusters.values.ClusterSlug
import zio.{IO, ZIO, ZLayer}

trait AlertService:
    /**
     * Every filter is optional; the live implementation passes all of them unchanged to the
     * repository's list.
     */
    def listAlert(
        apiCaller: ApiCaller,
        cluster: ClusterSlug,
        connectName: Option[KafkaConnectSlug],
        connectorName: Option[ConnectorName],
        topicName: Option[TopicName],
        alertType: Option[AlertType]
    ): IO[Error, List[AlertV2Output]]

    def getAlert(apiCaller: ApiCaller, cluster: ClusterSlug, name: AlertName): IO[Error, Option[AlertV2Output]]

    def createAlert(apiCaller: ApiCaller, alert: AlertV2): IO[Error, Unit]

    def upsertAlert(apiCaller: ApiCaller, alert: AlertV2): IO[Error, UpsertResult]

    def deleteAlert(apiCaller: ApiCaller, cluster: ClusterSlug, name: AlertName): IO[Error, Boolean]

    def setDisable(apiCaller: ApiCaller, cluster: ClusterSlug, name: AlertName, disable: Boolean): IO[Error, Unit]

    /**
     * The error type is Nothing, so callers never see a failure from a webhook state update.
     */
    def updateAlertsState(alertsHook: List[Alert]): ZIO[Any, Nothing, Unit]

object AlertService:

    /**
     * Each case mirrors the AlertV2Repository.Error case of the same name and is produced from it
     * by handleError in AlertServiceLive.
     */
    enum Error:
        case ClusterNotFound(name: ClusterSlug)
        case KafkaConnectNotFound(name: KafkaConnectSlug)
        case AlertNotFound(alertName: AlertName)
        case AlertAlreadyExists(alertName: AlertName)

    val live: ZLayer[AlertV2Repository, Nothing, AlertService] = ZLayer.scoped {
        for {
            alertRep <- ZIO.service[AlertV2Repository]
        } yield AlertServiceLive(alertRep)
    }
