/*
 * Models alert specifications as a three-case enum covering Kafka Connect connectors, topics and
 * brokers, each pairing a metric, operator and threshold with its PromQL text. The companion
 * supplies tapir schemas and circe codecs for these values.
 */
package io.alrelin.monitoring.domain.v2

import io.circe.*
import io.circe.derivation.{Configuration, ConfiguredCodec}
import sttp.tapir.Schema

import io.alrelin.core.domain.cluster.KafkaConnectValues.*
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName

enum AlertSpecOutput {
  case KafkaConnectAlert(
      connectName: KafkaConnectSlug,
      connectorName: ConnectorName,
      metric: KafkaConnectMetricType,
      threshold: Long,
      operator: Operator,
      promQl: String,
      description: Option[String] = None,
      displayName: Option[String] = None,
      disable: Option[Boolean] = None
  )

  case TopicAlert(
      topicName: TopicName,
      partition: Option[Int],
      threshold: Long,
      operator: Operator,
      metric: TopicMetricType,
      promQl: String,
      description: Option[String] = None,
      displayName: Option[String] = None,
      disable: Option[Boolean] = None
  )

  case BrokerAlert(
      threshold: Long,
      operator: Operator,
      metric: BrokerMetricType,
      promQl: String,
      description: Option[String] = None,
      displayName: Option[String] = None,
      disable: Option[Boolean] = None
  )

  /**
   * Every case declares a disable field, so callers can read it from any AlertSpecOutput without
   * matching on the case.
   */
  def disable: Option[Boolean]
}

object AlertSpecOutput {
  object KafkaConnectAlert {
    given Schema[KafkaConnectAlert] =
      // Renames the schema so its component is KafkaConnectAlertOutput instead of the case name;
      // the other two cases do the same.
      Schema.derived[KafkaConnectAlert].copy(name = Some(Schema.SName("KafkaConnectAlertOutput")))

    given Codec[KafkaConnectAlert] = ConfiguredCodec.derived[KafkaConnectAlert]
  }

  object TopicAlert {
    given Schema[TopicAlert]       = Schema.derived[TopicAlert].copy(name = Some(Schema.SName("TopicAlertOutput")))
    given Codec[TopicAlert]        = ConfiguredCodec.derived[TopicAlert]
  }

  object BrokerAlert {
    given Schema[BrokerAlert]      = Schema.derived[BrokerAlert].copy(name = Some(Schema.SName("BrokerAlertOutput")))
    given Codec[BrokerAlert]       = ConfiguredCodec.derived[BrokerAlert]
  }

  /**
   * Every ConfiguredCodec here picks this up; encoding as AlertSpecOutput adds a "type" field
   * holding the case name, such as "BrokerAlert", which decoding reads to choose the case.
   */
  given Configuration = Configuration.default.withDiscriminator("type")

  given Schema[AlertSpecOutput] = Schema.derived
  given Codec[AlertSpecOutput]  = ConfiguredCodec.derived[AlertSpecOutput]

}
