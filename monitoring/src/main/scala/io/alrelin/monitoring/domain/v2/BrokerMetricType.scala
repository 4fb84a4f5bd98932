/*
 * Broker metric kinds, sent in JSON and the API schema as their case names, such as "MessageIn".
 */
package io.alrelin.monitoring.domain.v2

import io.circe.derivation.{Configuration, ConfiguredEnumCodec}
import io.circe.Codec
import sttp.tapir.Schema

enum BrokerMetricType:
  case MessageIn, MessageOut, MessageSize, OfflinePartitionCount, PartitionCount, UnderMinIsrPartitionCount,
    UnderReplicatedPartitionCount

object BrokerMetricType:
  given Configuration = Configuration.default
  given Schema[BrokerMetricType] = Schema.derivedEnumeration[BrokerMetricType].defaultStringBased
  /**
   * Derivation reads the Configuration given above, whose default keeps case names unchanged.
   */
  given Codec[BrokerMetricType] = ConfiguredEnumCodec.derived
