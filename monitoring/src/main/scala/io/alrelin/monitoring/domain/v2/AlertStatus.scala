package io.alrelin.monitoring.domain.v2

import io.circe.Codec
import io.circe.derivation.{Configuration, ConfiguredEnumCodec}
import sttp.tapir.Schema

enum AlertStatus:
  case Idle
  case Healthy
  case Unhealthy

object AlertStatus:

  /** Build a status from a Prometheus status.
    *
    * @param status
    *   Prometheus status
    * @return
    *   if the status is set to firing, alert is Unhealthy. Otherwise, it's considered Healthy.
    */
  def fromPrometheusStatus(status: String): AlertStatus = status match
    case "firing" => Unhealthy
    // Exact, case-sensitive match: "pending" or any unknown value becomes Healthy, so Idle never
    // comes from here.
    case _        => Healthy

  given Configuration = Configuration.default.withDiscriminator("type")

  /**
   * String-based schema, matching the codec's case-name strings.
   */
  given Schema[AlertStatus] = Schema.derivedEnumeration[AlertStatus].defaultStringBased
  given Codec[AlertStatus]  = ConfiguredEnumCodec.derived
