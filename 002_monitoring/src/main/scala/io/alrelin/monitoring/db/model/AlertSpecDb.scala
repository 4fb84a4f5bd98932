package io.alrelin.monitoring.db.model

import io.alrelin.monitoring.domain.v2.{BrokerMetricType, KafkaConnectMetricType, Operator, TopicMetricType}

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
    connectName: String,
    connectorName: String,
    threshold: Long,
    operator: Operator,
    description: Option[String] = None,
    displayName: Option[String] = None) extends AlertSpecDb

  case class TopicAlert(
    topicName: String,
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
    connectName: String,
    connectorName: String,
    threshold: Long,
    operator: Operator,
    metric: KafkaConnectMetricType,
    description: Option[String] = None,
    displayName: Option[String] = None) extends AlertSpecDb
}
