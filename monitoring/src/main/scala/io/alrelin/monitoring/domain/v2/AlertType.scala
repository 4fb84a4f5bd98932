/*
 * A Scala 3 enum with three alert kinds: broker, Kafka Connect and topic.
 */
package io.alrelin.monitoring.domain.v2

enum AlertType:
  case BrokerAlert, KafkaConnectAlert, TopicAlert
