/*
 * Defines the three kinds of v2 alert spec: a Kafka Connect connector, a topic and the broker.
 * Each compares one metric with a Long threshold through an operator and may carry a description,
 * a display name and a disable flag. The companion encodes each case as one JSON object whose
 * "type" field names the case.
 */
package io.alrelin.monitoring.domain.v2

import io.alrelin.core.domain.cluster.KafkaConnectValues.*
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import io.circe.Codec
import io.circe.derivation.{Configuration, ConfiguredCodec}
import sttp.tapir.Schema

/** The spec of a v2 alert as a user writes it; AlertSpecOutput adds the PromQL built from it. */
enum AlertSpec {
  case KafkaConnectAlert(
      connectName: KafkaConnectSlug,
      connectorName: ConnectorName,
      threshold: Long,
      operator: Operator,
      metric: KafkaConnectMetricType,
      description: Option[String] = None,
      displayName: Option[String] = None,
      disable: Option[Boolean] = None
  )

  /**
   * partition None covers the whole topic; Some(n) narrows the generated query to that partition.
   */
  case TopicAlert(
      topicName: TopicName,
      threshold: Long,
      operator: Operator,
      metric: TopicMetricType,
      description: Option[String] = None,
      displayName: Option[String] = None,
      partition: Option[Int] = None,
      disable: Option[Boolean] = None
  )

  case BrokerAlert(
      threshold: Long,
      operator: Operator,
      metric: BrokerMetricType,
      description: Option[String] = None,
      displayName: Option[String] = None,
      disable: Option[Boolean] = None
  )
}

object AlertSpec {
  /**
   * With this discriminator
   * {"type":"BrokerAlert","threshold":1,"operator":"LessThan","metric":"PartitionCount"} decodes
   * to BrokerAlert, and missing Option fields become None.
   */
  given Configuration     = Configuration.default.withDiscriminator("type")
  given Schema[AlertSpec] = Schema.derived
  given Codec[AlertSpec]  = ConfiguredCodec.derived[AlertSpec]
}
