/*
 * Models a stored v2 alert as returned to callers, in three kinds (Kafka Connect connector, topic
 * and broker), each carrying its PromQL expression, threshold, disable flag, audit fields and
 * trigger status. Conversions run three ways: toMetadataAndSpec splits an alert into shared
 * metadata plus a kind-specific spec, and the companion's fromMetadataAndSpec rebuilds it from
 * that pair. toAlertV2 reduces it to the AlertV2 shape without query or audit state.
 * toPrometheusAlert renders it as an alerting rule for a cluster id. Each of the three pattern
 * matches handles all three cases, so a new case must be added to every one of them.
 */
package io.alrelin.monitoring.domain.v2

import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectSlug
import io.alrelin.core.domain.values.{AlertName, Email}
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import io.alrelin.monitoring.cortex.PrometheusRule
import io.alrelin.monitoring.cortex.PrometheusRule.AlertRule

import java.time.Instant

/**
 * The cases share a common core and differ only in target: KafkaConnectAlert adds connect and
 * connector names, TopicAlert adds a topic and optional partition, and BrokerAlert adds nothing
 * beyond the cluster.
 */
enum AlertV2Output:
  case KafkaConnectAlert(
      name: AlertName,
      cluster: ClusterSlug,
      connectName: KafkaConnectSlug,
      connectorName: ConnectorName,
      metric: KafkaConnectMetricType,
      threshold: Long,
      operator: Operator,
      promQl: String,
      description: Option[String],
      displayName: Option[String],
      disable: Boolean,
      updatedAt: Instant,
      updatedBy: Email,
      status: AlertStatus,
      lastTriggeredAt: Option[Instant]
  )

  /**
   * Parameter order differs from KafkaConnectAlert: threshold and operator come before metric, and
   * partition sits between displayName and disable, so positional construction and extractor
   * patterns must follow this order.
   */
  case TopicAlert(
      name: AlertName,
      cluster: ClusterSlug,
      topicName: TopicName,
      threshold: Long,
      operator: Operator,
      metric: TopicMetricType,
      promQl: String,
      description: Option[String],
      displayName: Option[String],
      partition: Option[Int],
      disable: Boolean,
      updatedAt: Instant,
      updatedBy: Email,
      status: AlertStatus,
      lastTriggeredAt: Option[Instant]
  )

  case BrokerAlert(
      name: AlertName,
      cluster: ClusterSlug,
      threshold: Long,
      operator: Operator,
      metric: BrokerMetricType,
      promQl: String,
      description: Option[String],
      displayName: Option[String],
      disable: Boolean,
      updatedAt: Instant,
      updatedBy: Email,
      status: AlertStatus,
      lastTriggeredAt: Option[Instant]
  )

  /**
   * Each case satisfies these through its own fields of the same name, so any new case must
   * declare all of them.
   */
  def updatedAt: Instant
  def updatedBy: Email
  def description: Option[String]
  def displayName: Option[String]
  def status: AlertStatus
  def lastTriggeredAt: Option[Instant]
  def disable: Boolean
  def name: AlertName
  def cluster: ClusterSlug
  def promQl: String

  /**
   * Splits the alert into shared metadata (name, cluster, audit and trigger state) and a
   * kind-specific spec. fromMetadataAndSpec is its inverse.
   */
  def toMetadataAndSpec: (AlertMetadataOutput, AlertSpecOutput) =
    // Metadata is the first tuple element and the spec the second; status and lastTriggeredAt go
    // only into the metadata, so the spec carries no trigger state.
    AlertMetadataOutput(
      name,
      cluster,
      updatedAt,
      updatedBy,
      lastTriggeredAt,
      status
    ) -> toSpec

  /**
   * The name, cluster and audit fields bound here are not copied into the spec; toMetadataAndSpec
   * carries them in the metadata.
   */
  def toSpec: AlertSpecOutput = this match
    // Option.when(disable)(disable) yields Some(true) for a disabled alert and None for an enabled
    // one, never Some(false); fromMetadataAndSpec turns None back into false, so disable = false
    // gives None and then false again.
    case AlertV2Output.KafkaConnectAlert(name, cluster, connectName, connectorName, metric, threshold, operator,
          promQl, description, displayName, disable, updatedAt, updatedBy, status, lastTriggeredAt) =>
      AlertSpecOutput.KafkaConnectAlert(
        connectName,
        connectorName,
        metric,
        threshold,
        operator,
        promQl,
        description,
        displayName,
        Option.when(disable)(disable)
      )
    case AlertV2Output.TopicAlert(name, cluster, topicName, threshold, operator, metric, promQl, description,
          displayName, partition, disable, updatedAt, updatedBy, status, lastTriggeredAt) =>
      // The spec puts topicName and partition first, ahead of threshold, unlike the output case
      // where partition comes late.
      AlertSpecOutput.TopicAlert(
        topicName,
        partition,
        threshold,
        operator,
        metric,
        promQl,
        description,
        displayName,
        Option.when(disable)(disable)
      )
    case AlertV2Output.BrokerAlert(name, cluster, threshold, operator, metric, promQl, description, displayName,
          disable, updatedAt, updatedBy, status, lastTriggeredAt) =>
      // A broker spec holds no target fields at all, since the alert is scoped only by the cluster
      // kept in the metadata.
      AlertSpecOutput.BrokerAlert(
        threshold,
        operator,
        metric,
        promQl,
        description,
        displayName,
        Option.when(disable)(disable)
      )

  /**
   * Drops promQl, updatedAt, updatedBy, status and lastTriggeredAt. Field order differs from the
   * output case; for Kafka Connect, metric comes before connectName.
   */
  def toAlertV2: AlertV2 = this match
    // The underscores skip promQl in the eighth position and the four trailing audit and status
    // fields, none of which AlertV2 has.
    case AlertV2Output.KafkaConnectAlert(name, cluster, connectName, connectorName, metric, threshold, operator, _,
          description, displayName, disable, _, _, _, _) =>
      AlertV2.KafkaConnectAlert(
        name,
        cluster,
        metric,
        connectName,
        connectorName,
        threshold,
        operator,
        description,
        displayName,
        disable
      )
    // Here promQl sits seventh, after metric, matching this case's own parameter order rather than
    // KafkaConnectAlert's.
    case AlertV2Output.TopicAlert(name, cluster, topicName, threshold, operator, metric, _, description, displayName,
          partition, disable, _, _, _, _) =>
      AlertV2.TopicAlert(
        name,
        cluster,
        topicName,
        threshold,
        operator,
        metric,
        description,
        displayName,
        partition,
        disable
      )
    case AlertV2Output.BrokerAlert(name, cluster, threshold, operator, metric, _, description, displayName, disable, _,
          _, _, _) =>
      AlertV2.BrokerAlert(
        name,
        cluster,
        threshold,
        operator,
        metric,
        description,
        displayName,
        disable
      )

  /**
   * For an alert with description None and a clusterId c, the rule gets label cluster_name set to
   * c.toString and annotations name, description "" and version v2; `for` is left as None, so no
   * pending duration is set.
   */
  def toPrometheusAlert(clusterId: ClusterId): AlertRule =
    // The cluster_name label carries the ClusterId, not the ClusterSlug held in the alert. A
    // missing description is sent as an empty string so the annotation key is always present.
    PrometheusRule.AlertRule(
      alert = this.name,
      expr = this.promQl,
      `for` = None,
      labels = Some(Map("cluster_name" -> clusterId.toString)),
      annotations = Some(Map("name" -> this.name, "description" -> this.description.getOrElse(""), "version" -> "v2"))
    )
object AlertV2Output:

  /**
   * The spec's variant picks the output case. Name, cluster, audit fields and status always come
   * from metadata, never from the spec.
   */
  def fromMetadataAndSpec(metadata: AlertMetadataOutput, spec: AlertSpecOutput): AlertV2Output =
    spec match
      // Dispatch is on the spec's runtime type, and the three type patterns cover every
      // AlertSpecOutput variant shown.
      case s: AlertSpecOutput.KafkaConnectAlert =>
        // An absent disable in the spec is read as false, the inverse of how toSpec encodes an
        // enabled alert.
        AlertV2Output.KafkaConnectAlert(
          metadata.name,
          metadata.cluster,
          s.connectName,
          s.connectorName,
          s.metric,
          s.threshold,
          s.operator,
          s.promQl,
          s.description,
          s.displayName,
          s.disable.getOrElse(false),
          metadata.updatedAt,
          metadata.updatedBy,
          metadata.status,
          metadata.lastTriggeredAt
        )
      case s: AlertSpecOutput.TopicAlert =>
        // Values are placed positionally, so this list must follow TopicAlert's order: threshold,
        // operator, metric, then partition after displayName.
        AlertV2Output.TopicAlert(
          metadata.name,
          metadata.cluster,
          s.topicName,
          s.threshold,
          s.operator,
          s.metric,
          s.promQl,
          s.description,
          s.displayName,
          s.partition,
          s.disable.getOrElse(false),
          metadata.updatedAt,
          metadata.updatedBy,
          metadata.status,
          metadata.lastTriggeredAt
        )
      case s: AlertSpecOutput.BrokerAlert =>
        // Built from the spec's threshold, operator, metric and promQl alone, with no target
        // fields, mirroring toSpec's broker branch.
        AlertV2Output.BrokerAlert(
          metadata.name,
          metadata.cluster,
          s.threshold,
          s.operator,
          s.metric,
          s.promQl,
          s.description,
          s.displayName,
          s.disable.getOrElse(false),
          metadata.updatedAt,
          metadata.updatedBy,
          metadata.status,
          metadata.lastTriggeredAt
        )
