package io.alrelin.monitoring.domain

import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.monitoring.cortex.PrometheusRule.AlertRule
import io.circe.{Codec, Json}
import io.circe.derivation.{Configuration, ConfiguredCodec}
import sttp.tapir.Schema

import java.time.Instant

/** A v1 alert: a PromQL query on one cluster, built in or made by a user. */
final case class Alert(
    id: AlertId,
    name: String,
    `type`: AlertType,
    description: String,
    clusterId: ClusterId,
    query: String,
    elements: AlertElements,
    active: Boolean,
    updatedBy: Option[String],
    updatedAt: Option[Instant]
) {
  def toPrometheusAlert: AlertRule =
    AlertRule(
      alert = name,
      expr = query,
      `for` = None,
      labels = Some(Map("cluster_name" -> clusterId.toString)),
      annotations = Some(Map("name" -> name, "description" -> description))
    )
}

object Alert {
  given Codec[Alert]  = ConfiguredCodec.derived(using Configuration.default)
  given Schema[Alert] = Schema.derived

  /** Built-in alerts: key, name, description and the metric that must stay at zero. */
  private val builtIns = List(
    ("offline-partitions", "Offline partitions", "Some partitions have no leader", "kafka_controller_kafkacontroller_offlinepartitionscount"),
    ("under-replicated-partitions", "Under-replicated partitions", "Some partitions have fewer in-sync replicas than replicas",
      "kafka_controller_kafkacontroller_underreplicatedpartitions")
  )

  /** The built-in alerts of a monitored cluster; their ids follow from the cluster and the alert's key. */
  def defaultAlert(clusterId: ClusterId): List[Alert] =
    builtIns.map { (key, name, description, metric) =>
      Alert(AlertId.fromClusterAndKey(clusterId, key), name, AlertType.BuiltIn, description, clusterId,
        s"""sum($metric{cluster_name="$clusterId"}) > 0""", AlertElements(Json.obj()), active = true, None, None)
    }
}
