/*
 * Topic metric kinds, in a separate enum from the broker kinds with the same names, such as
 * MessageIn.
 */
package io.alrelin.monitoring.domain.v2

import io.circe.derivation.{Configuration, ConfiguredEnumCodec}
import io.circe.Codec
import sttp.tapir.Schema

enum TopicMetricType:
  case MessageIn, MessageOut, MessageSize, MessageCount

object TopicMetricType:
  given Configuration = Configuration.default
  /**
   * The schema is a string enum of case names, matching the codec's output.
   */
  given Schema[TopicMetricType] = Schema.derivedEnumeration[TopicMetricType].defaultStringBased
  given Codec[TopicMetricType] = ConfiguredEnumCodec.derived
