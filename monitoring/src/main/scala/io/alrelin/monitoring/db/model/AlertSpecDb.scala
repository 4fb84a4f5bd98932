/*
 * Maps alert specifications to and from a Postgres jsonb column through doobie, with circe
 * handling the JSON. Writing encodes a spec to compact JSON and wraps it in a PGobject. Reading
 * decodes the column text back into one of the four cases, using a "type" field to pick the case.
 */
package io.alrelin.monitoring.db.model

import doobie.util.meta.Meta
import io.alrelin.core.domain.cluster.KafkaConnectValues.*
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import io.alrelin.monitoring.domain.v2.{BrokerMetricType, KafkaConnectMetricType, Operator, TopicMetricType}
import io.circe.Codec
import io.circe.derivation.{Configuration, ConfiguredCodec}
import io.circe.parser.decode
import io.circe.syntax.*
import org.postgresql.util.PGobject

/**
 * Sealed, so every stored alert spec is one of these four cases, and adding a case makes each
 * non-exhaustive match over AlertSpecDb warn.
 */
sealed trait AlertSpecDb

object AlertSpecDb {
  /**
   * Unlike KafkaConnectAlert, this case carries no metric field.
   */
  case class KafkaConnectFailedTask(
    connectName: KafkaConnectSlug,
    connectorName: ConnectorName,
    threshold: Long,
    operator: Operator,
    description: Option[String] = None,
    displayName: Option[String] = None) extends AlertSpecDb

  case class TopicAlert(
    topicName: TopicName,
    partition: Option[Int],
    threshold: Long,
    operator: Operator,
    metric: TopicMetricType,
    description: Option[String] = None,
    displayName: Option[String] = None) extends AlertSpecDb

  case class BrokerAlert(
    threshold: Long,
    operator: Operator,
    metric: BrokerMetricType,
    description: Option[String] = None,
    displayName: Option[String] = None) extends AlertSpecDb

  case class KafkaConnectAlert(
    connectName: KafkaConnectSlug,
    connectorName: ConnectorName,
    threshold: Long,
    operator: Operator,
    metric: KafkaConnectMetricType,
    description: Option[String] = None,
    displayName: Option[String] = None) extends AlertSpecDb

  /** Stored as JSON whose "type" is the fully qualified case name. */
  given Configuration = Configuration.default
    .withDiscriminator("type")
    .withTransformConstructorNames(name => s"io.alrelin.monitoring.db.model.AlertSpecDb.$name")
  /**
   * Derived with the Configuration given above. For example, a BrokerAlert is written with "type"
   * set to "io.alrelin.monitoring.db.model.AlertSpecDb.BrokerAlert" next to its fields. Renaming a
   * case class changes that string, so rows written earlier would no longer decode.
   */
  given Codec[AlertSpecDb] = ConfiguredCodec.derived

  given Meta[AlertSpecDb] = Meta.Advanced
    .other[PGobject]("jsonb")
    .timap(json => decode[AlertSpecDb](json.getValue).fold(throw _, identity)) { spec =>
      val json = new PGobject()
      // The object is tagged jsonb so the value is sent to the column as jsonb.
      json.setType("jsonb")
      json.setValue(spec.asJson.noSpaces)
      json
    }
}
