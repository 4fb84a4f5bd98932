/*
 * Keeps Cortex alerting rules in step with the stored alerts of the default organization's
 * monitored clusters. Each pass configures the Cortex alert manager, seeds default alerts for
 * those clusters, merges the active alerts from both alert repositories into one rule group named
 * "user", and pushes it. `run` repeats that pass on a fixed spacing. The layer chooses the live or
 * no-op implementation from the monitoring config, so a disabled config yields a synchronizer that
 * does nothing.
 */
package io.alrelin.monitoring

import cats.data.NonEmptyList
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.core.domain.cluster.KafkaCluster
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.monitoring.cortex.{CortexRepository, PrometheusRulesGroup}
import io.alrelin.monitoring.db.AlertV2Repository
import io.alrelin.monitoring.domain.Alert
import zio.{Duration, Schedule, Task, UIO, ULayer, URLayer, ZIO, ZLayer}

trait AlertSynchronizer {

  /**
   * Run the synchronizer indefinitely.
   * The loop is error tolerant and will not stop if a run fails.
   */
  def run: UIO[Unit]

  /**
   * Run the synchronization once.
   * This operation might fail
   */
  def runOnce: Task[Unit]
}

private[monitoring] class AlertSynchronizerLive(
    config: MonitoringConfig.Enabled,
    alerts: AlertRepository,
    alertsV2: AlertV2Repository,
    cortex: CortexRepository,
    clusters: KafkaClusterService,
) extends AlertSynchronizer {

  /**
   * Failures and defects (Cortex calls die on transport errors and error statuses) are logged and
   * dropped, so the schedule never stops; clustersRefreshInterval is read as seconds.
   */
  override def run: UIO[Unit] =
    runOnce
      .tapErrorCause(cause => ZIO.logErrorCause("Something bad happened when pushing alert to Cortex backend.", cause))
      .catchAllCause(_ => ZIO.unit)
      .schedule(
        Schedule.spaced(Duration.fromSeconds(config.clustersRefreshInterval))
      )
      .unit

  override def runOnce: Task[Unit] = for {
    _           <- ZIO.logDebug(s"Configure Alert Manager")
    _           <- cortex.configureCortexAlertManager()
    _           <- ZIO.logDebug(s"Build Cortex alert configuration from monitoring alerts.")
    // Only clusters whose monitoring value is present count; an empty result becomes None, so the
    // foreach below skips seeding and pushing, while the alert manager has already been
    // configured.
    allClustersOpt <- clusters
      .listOrganizationClusters(OrganizationId.defaultOrg)
      .map(cs => NonEmptyList.fromList(cs.filter(_.monitoring.toOption.isDefined)))

    _ <- ZIO.foreach(allClustersOpt) { allClusters =>
      for {
        // Defaults are seeded before alerts are read, so a newly monitored cluster's default
        // alerts reach Cortex in the same pass.
        _ <- makeDefaultAlerts(allClusters.map(_.id))
        group <- makeCortexAlerts(allClusters)
        _ <- ZIO.logInfo(s"Push alert to Cortex backend.")
        _ <- cortex.pushAlertsToCortex(group)
        _ <- ZIO.logDebug("Cortex backend is in sync.")
      } yield ()
    }
  } yield ()

  private def makeDefaultAlerts(clusterIds: NonEmptyList[ClusterId]): UIO[Unit] = for {
    defaultAlerts <- ZIO.succeed(clusterIds.toList.flatMap(Alert.defaultAlert))
    // With overwriteOnConflict false, alerts already stored are left as they are, so repeated
    // passes don't reset them.
    _             <- alerts.upsertAlerts(defaultAlerts, overwriteOnConflict = false)
  } yield ()

  private def makeCortexAlerts(clusters: NonEmptyList[KafkaCluster]) = {
    val clusterIds      = clusters.map(_.id)
    // V2 alerts name their cluster by slug, so this map turns the slug back into the cluster id
    // their Prometheus rule needs; with duplicate slugs the later cluster wins.
    val clusterSlugToId = clusters.map(c => c.clusterSlug -> c.id).toList.toMap
    for {
      allV1Alerts <- alerts.selectAllAlerts(AlertFilter(clustersId = Some(clusterIds), onlyActive = true))
      allV2Alerts <- alertsV2.listActive(clusterIds)
      // V1 alerts come first, then V2 alerts, all in the single group that the push sends.
      prometheusGroup = PrometheusRulesGroup(
        "user",
        allV1Alerts.map(_.toPrometheusAlert) ++ allV2Alerts.map(a => a.toPrometheusAlert(clusterSlugToId(a.cluster)))
      )
    } yield prometheusGroup
  }

}

object AlertSynchronizer {
  def noop: ULayer[AlertSynchronizer] = ZLayer.succeed(NoopAlertSynchronizer)

  def live: URLayer[MonitoringConfig &
    AlertRepository &
    AlertV2Repository &
    CortexRepository &
    KafkaClusterService, AlertSynchronizer] = ZLayer(make)

  private def make: ZIO[
    MonitoringConfig with AlertRepository with AlertV2Repository with CortexRepository with KafkaClusterService,
    Nothing,
    AlertSynchronizer,
  ] = for {
    config <- ZIO.service[MonitoringConfig]
    alerts <- ZIO.service[AlertRepository]
    alertsV2 <- ZIO.service[AlertV2Repository]
    cortex <- ZIO.service[CortexRepository]
    clusters <- ZIO.service[KafkaClusterService]
  } yield config match {
    case enabled: MonitoringConfig.Enabled => new AlertSynchronizerLive(enabled, alerts, alertsV2, cortex, clusters)
    case MonitoringConfig.Disabled         => NoopAlertSynchronizer
  }
}

/**
 * Both operations succeed at once without side effects; this is what the noop layer and a disabled
 * config provide.
 */
object NoopAlertSynchronizer extends AlertSynchronizer {
  override def run: UIO[Unit]       = ZIO.unit
  override def runOnce: Task[Unit]  = ZIO.unit
}
