/*
 * Models Prometheus alerting and recording rules as one enum and gives circe encoders that write
 * each case as a JSON object of its fields.
 */
package io.alrelin.monitoring.cortex

import io.circe.Encoder
import io.circe.syntax.*
import io.circe.derivation.{Configuration, ConfiguredEncoder}

private[monitoring] enum PrometheusRule:
  case AlertRule(alert: String, expr: String, `for`: Option[String], labels: Option[Map[String, String]], annotations: Option[Map[String, String]])
  case RecordRule(record: String, expr: String, labels: Option[Map[String, String]])

object PrometheusRule:
  given Encoder[AlertRule]      = ConfiguredEncoder.derived(using Configuration.default)
  given Encoder[RecordRule]     = ConfiguredEncoder.derived(using Configuration.default)

  /**
   * Matches on the case and uses that case's own derived encoder, so the output is a flat object
   * with no wrapper naming the case.
   */
  given Encoder[PrometheusRule] = Encoder.instance { case r: AlertRule =>
    r.asJson
  case r: RecordRule => r.asJson
  }
