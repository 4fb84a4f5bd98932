/*
 * Models alerts that users define on a Kafka cluster as three enum cases: a Kafka Connect
 * connector alert, a topic alert and a broker alert. It converts each alert into three other
 * forms: an output view, a metadata/spec pair and a Prometheus alert rule, and it can rebuild an
 * alert from the metadata/spec pair. Each case's PromQL is built by the promQl method of its
 * companion object, and correctPromQl picks that method by matching on the case. The output view
 * and the rule both embed that generated expression.
 */
package io.alrelin.monitoring.domain.v2

import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectSlug
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.values.{AlertName, Email}
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import io.alrelin.monitoring.cortex.PrometheusRule.AlertRule

import java.time.Instant

/**
 * Each case carries name, cluster, threshold, operator, metric, description, displayName and
 * disable, plus the fields that select its target: connect and connector, topic and optional
 * partition, or nothing for broker.
 */
enum AlertV2 {
  case KafkaConnectAlert(
      name: AlertName,
      cluster: ClusterSlug,
      metric: KafkaConnectMetricType,
      connectName: KafkaConnectSlug,
      connectorName: ConnectorName,
      threshold: Long,
      operator: Operator,
      description: Option[String],
      displayName: Option[String],
      disable: Boolean
  )

  case TopicAlert(
      name: AlertName,
      cluster: ClusterSlug,
      topicName: TopicName,
      threshold: Long,
      operator: Operator,
      metric: TopicMetricType,
      description: Option[String],
      displayName: Option[String],
      partition: Option[Int],
      disable: Boolean
  )

  case BrokerAlert(
      name: AlertName,
      cluster: ClusterSlug,
      threshold: Long,
      operator: Operator,
      metric: BrokerMetricType,
      description: Option[String],
      displayName: Option[String],
      disable: Boolean
  )

  /**
   * Declared abstractly so that callers can read these shared fields from any case without
   * matching on it first.
   */
  def description: Option[String]
  def displayName: Option[String]
  def disable: Boolean
  def name: AlertName
  def cluster: ClusterSlug

  /**
   * Passes the case's own fields to its companion's promQl, so the expression is always rebuilt
   * from the current fields. The result is the metric expression, then operator.toProm, then the
   * threshold, separated by single spaces.
   */
  def correctPromQl: String = {
    this match {
      case kc: AlertV2.KafkaConnectAlert =>
        AlertV2.KafkaConnectAlert.promQl(kc.cluster, kc.connectName, kc.connectorName, kc.metric, kc.operator, kc.threshold)
      case t: AlertV2.TopicAlert =>
        AlertV2.TopicAlert.promQl(t.cluster, t.topicName, t.metric, t.operator, t.threshold, t.partition)
      case b: AlertV2.BrokerAlert =>
        AlertV2.BrokerAlert.promQl(b.cluster, b.metric, b.operator, b.threshold)
    }
  }

  /**
   * The caller supplies the audit fields. Status is set to Idle and lastTriggeredAt to None here,
   * and the PromQL is generated at call time rather than stored.
   */
  def toAlertV2Output(lastModified: Instant, modifiedBy: Email): AlertV2Output = {
    this match {
      case kc: AlertV2.KafkaConnectAlert =>
        AlertV2Output.KafkaConnectAlert(
          name = kc.name,
          cluster = kc.cluster,
          threshold = kc.threshold,
          operator = kc.operator,
          connectName = kc.connectName,
          connectorName = kc.connectorName,
          metric = kc.metric,
          promQl = kc.correctPromQl,
          description = kc.description,
          displayName = kc.displayName,
          disable = kc.disable,
          updatedAt = lastModified,
          updatedBy = modifiedBy,
          status = AlertStatus.Idle,
          lastTriggeredAt = None
        )

      case t: AlertV2.TopicAlert =>
        AlertV2Output.TopicAlert(
          name = t.name,
          cluster = t.cluster,
          threshold = t.threshold,
          operator = t.operator,
          topicName = t.topicName,
          metric = t.metric,
          promQl = t.correctPromQl,
          description = t.description,
          displayName = t.displayName,
          partition = t.partition,
          disable = t.disable,
          updatedAt = lastModified,
          updatedBy = modifiedBy,
          status = AlertStatus.Idle,
          lastTriggeredAt = None
        )

      case b: AlertV2.BrokerAlert =>
        AlertV2Output.BrokerAlert(
          name = b.name,
          cluster = b.cluster,
          threshold = b.threshold,
          operator = b.operator,
          metric = b.metric,
          promQl = b.correctPromQl,
          description = b.description,
          displayName = b.displayName,
          disable = b.disable,
          updatedAt = lastModified,
          updatedBy = modifiedBy,
          status = AlertStatus.Idle,
          lastTriggeredAt = None
        )
    }
  }

  /**
   * Separates identity (name and cluster) from the rest of the alert. fromMetadataAndSpec in the
   * companion object puts the pair back together.
   */
  def toMetadataAndSpec: (AlertMetadata, AlertSpec) =
    AlertMetadata(name, cluster) -> toSpec
  /**
   * The name and cluster are left out because they travel in AlertMetadata.
   */
  def toSpec: AlertSpec =
    this match {
      case kc: AlertV2.KafkaConnectAlert =>
        AlertSpec.KafkaConnectAlert(
          connectName = kc.connectName,
          connectorName = kc.connectorName,
          threshold = kc.threshold,
          operator = kc.operator,
          metric = kc.metric,
          description = kc.description,
          displayName = kc.displayName,
          disable = Option.when(kc.disable)(kc.disable)
        )
      case t: AlertV2.TopicAlert =>
        AlertSpec.TopicAlert(
          topicName = t.topicName,
          threshold = t.threshold,
          operator = t.operator,
          metric = t.metric,
          description = t.description,
          displayName = t.displayName,
          partition = t.partition,
          disable = Option.when(t.disable)(t.disable)
        )

      case b: AlertV2.BrokerAlert =>
        AlertSpec.BrokerAlert(
          threshold = b.threshold,
          operator = b.operator,
          metric = b.metric,
          description = b.description,
          displayName = b.displayName,
          disable = Option.when(b.disable)(b.disable)
        )
    }

  /**
   * The expression filters on the cluster slug, while the cluster_name label carries
   * clusterId.toString. A missing description becomes an empty annotation string.
   */
  def toPrometheusAlert(clusterId: ClusterId): AlertRule = {
    AlertRule.apply(
      alert = name.asString,
      expr = correctPromQl,
      `for` = None, // No delay in condition verification
      labels = Some(Map("cluster_name" -> clusterId.toString)),
      annotations = Some(
        Map(
          "name" -> name.asString,
          "description" -> description.getOrElse("")
        )
      )
    )
  }

}

object AlertV2 {

  /**
   * Reverses toMetadataAndSpec: the metadata supplies name and cluster, and the spec case decides
   * which alert case is built. A missing disable flag becomes false.
   */
  def fromMetadataAndSpec(metadata: AlertMetadata, spec: AlertSpec): AlertV2 =
    spec match {
      case kc: AlertSpec.KafkaConnectAlert =>
        KafkaConnectAlert(
          name = metadata.name,
          cluster = metadata.cluster,
          connectName = kc.connectName,
          connectorName = kc.connectorName,
          threshold = kc.threshold,
          operator = kc.operator,
          metric = kc.metric,
          description = kc.description,
          displayName = kc.displayName,
          disable = kc.disable.getOrElse(false)
        )
      case t: AlertSpec.TopicAlert =>
        TopicAlert(
          name = metadata.name,
          cluster = metadata.cluster,
          topicName = t.topicName,
          threshold = t.threshold,
          operator = t.operator,
          metric = t.metric,
          description = t.description,
          displayName = t.displayName,
          partition = t.partition,
          disable = t.disable.getOrElse(false)
        )

      case b: AlertSpec.BrokerAlert =>
        BrokerAlert(
          name = metadata.name,
          cluster = metadata.cluster,
          threshold = b.threshold,
          operator = b.operator,
          metric = b.metric,
          description = b.description,
          displayName = b.displayName,
          disable = b.disable.getOrElse(false)
        )
    }

  object KafkaConnectAlert {

    /**
     * FailedTaskCount is the only metric, and its failed-task series is filtered by cluster slug,
     * connect slug and connector name. It is not wrapped in sum, so each matching series is
     * compared with the threshold on its own.
     */
    def promQl(cluster: ClusterSlug, connect: KafkaConnectSlug, connector: ConnectorName, metric: KafkaConnectMetricType, operator: Operator, threshold: Long): String = {
      metric match {
        case KafkaConnectMetricType.FailedTaskCount =>
          s"""kafka_connect_failed_tasks{cluster_id="$cluster",connect_cluster_id="$connect",connector="$connector",} ${operator.toProm} $threshold"""
      }
    }
  }

  object TopicAlert {

    def promQl(cluster: ClusterSlug, topicName: TopicName, metric: TopicMetricType, operator: Operator, threshold: Long, partition: Option[Int]): String = {
      // With Some(3) the filter is partition="3". With None it is empty, which leaves the selector
      // ending in a comma, for example {cluster_id="c",topic="t",}.
      val partitionFilter = partition.map(partition => s"""partition="$partition"""").getOrElse("")
      // This selector is spliced directly after each metric name below, so every series in the
      // expression gets the same cluster, topic and partition filters.
      val query = s"""{cluster_id="$cluster",topic="$topicName",$partitionFilter}"""
      val expression = metric match {
        // Rates are taken over a one-minute range and then summed. MessageCount subtracts earliest
        // offset from latest offset for each matching series and then sums the results.
        case TopicMetricType.MessageIn    => s"sum(rate(kafka_partition_latest_offset$query[1m]))"
        case TopicMetricType.MessageOut   => s"sum(rate(kafka_consumergroup_group_offset$query[1m]))"
        case TopicMetricType.MessageSize  => s"sum(kafka_log_log_size$query)"
        case TopicMetricType.MessageCount => s"sum(kafka_partition_latest_offset$query - kafka_partition_earliest_offset$query)"
      }
      s"$expression ${operator.toProm} $threshold"
    }
  }

  object BrokerAlert {

    def promQl(cluster: ClusterSlug, metric: BrokerMetricType, operator: Operator, threshold: Long): String = {
      // Only the cluster filter applies here, so the expression covers the whole cluster rather
      // than a single topic.
      val query = s"""{cluster_id="$cluster"}"""
      val expression = metric match {
        case BrokerMetricType.MessageIn                   => s"sum(rate(kafka_partition_latest_offset$query[1m]))"
        case BrokerMetricType.MessageOut                  => s"sum(rate(kafka_consumergroup_group_offset$query[1m]))"
        case BrokerMetricType.MessageSize                 => s"sum(kafka_log_log_size$query)"
        case BrokerMetricType.OfflinePartitionCount       => s"sum(kafka_controller_kafkacontroller_offlinepartitionscount$query)"
        case BrokerMetricType.PartitionCount              => s"sum(kafka_server_replicamanager_leadercount$query)"
        // The two under-replication metrics are not summed, so the threshold is checked against
        // each matching series rather than a cluster total.
        case BrokerMetricType.UnderMinIsrPartitionCount   => s"kafka_server_replicamanager_underminisrpartitioncount$query"
        case BrokerMetricType.UnderReplicatedPartitionCount => s"kafka_controller_kafkacontroller_underreplicatedpartitions$query"
      }
      s"$expression ${operator.toProm} $threshold"
    }
  }

}
