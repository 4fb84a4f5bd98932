/*
 * Declares the storage contract for alerts, each addressed by a cluster and an alert name. Lookups
 * and writes that take a cluster slug can fail with ClusterNotFound. listActive and updateState
 * take cluster ids instead and declare no failure. Failures use the Error enum in the companion.
 */
package io.alrelin.monitoring.db

import cats.data.NonEmptyList
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectSlug
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.values.AlertName
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import io.alrelin.monitoring.db.AlertV2Repository.Error
import io.alrelin.monitoring.domain.v2.{AlertType, AlertV2Output}
import zio.{IO, UIO}

import java.time.Instant

trait AlertV2Repository {

  def countNumberOfCustomAlerts: UIO[Long]
  /**
   * Optional filters default to None, so callers pass only the ones they need.
   */
  def list(
      cluster: ClusterSlug,
      connectName: Option[KafkaConnectSlug] = None,
      connectorName: Option[ConnectorName] = None,
      topicName: Option[TopicName] = None,
      alertType: Option[AlertType] = None
  ): IO[AlertV2Repository.Error.ClusterNotFound, List[AlertV2Output]]
  /**
   * An alert that is absent gives None rather than an error.
   */
  def get(cluster: ClusterSlug, name: AlertName): IO[AlertV2Repository.Error.ClusterNotFound, Option[AlertV2Output]]

  def create(alert: AlertV2Output): IO[AlertV2Repository.Error, Unit]
  def upsert(
      alert: AlertV2Output
  ): IO[AlertV2Repository.Error, UpsertResult]

  def delete(cluster: ClusterSlug, name: AlertName): IO[AlertV2Repository.Error.ClusterNotFound, Boolean]
  /**
   * NonEmptyList means a caller can never query with zero clusters.
   */
  def listActive(clusters: NonEmptyList[ClusterId]): UIO[List[AlertV2Output]]
  def setDisable(cluster: ClusterSlug, name: AlertName, disable: Boolean): IO[Error, Unit]

  def updateState(cluster: ClusterId, name: AlertName, triggerStartAt: Instant, status: String): UIO[Unit]

}

object AlertV2Repository {
  /**
   * Each case carries the key that was missing or clashed, for reporting.
   */
  enum Error:
    case AlertNotFound(alert: AlertName)
    case ClusterNotFound(cluster: ClusterSlug)
    case KafkaConnectNotFound(connectName: KafkaConnectSlug)
    case AlertAlreadyExists(alertName: AlertName)
}
