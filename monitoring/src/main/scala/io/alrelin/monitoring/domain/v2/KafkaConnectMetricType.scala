/*
 * Defines the single Kafka Connect metric kind, written in JSON and the API schema as
 * "FailedTaskCount".
 */
package io.alrelin.monitoring.domain.v2

import io.circe.derivation.{Configuration, ConfiguredEnumCodec}
import io.circe.Codec
import sttp.tapir.Schema

enum KafkaConnectMetricType:
  case FailedTaskCount

object KafkaConnectMetricType:
  given Configuration = Configuration.default
  given Schema[KafkaConnectMetricType] = Schema.derivedEnumeration[KafkaConnectMetricType].defaultStringBased
  /**
   * Needs the Configuration given above in scope.
   */
  given Codec[KafkaConnectMetricType] = ConfiguredEnumCodec.derived
