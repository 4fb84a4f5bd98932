/*
 * Groups Prometheus rules under one name so circe can encode the group to JSON.
 */
package io.alrelin.monitoring.cortex

import io.circe.Encoder
import io.circe.derivation.{Configuration, ConfiguredEncoder}

final private[monitoring] case class PrometheusRulesGroup(name: String, rules: List[PrometheusRule])

object PrometheusRulesGroup {
  /**
   * The default configuration keeps the field names name and rules unchanged.
   */
  given Encoder[PrometheusRulesGroup] = ConfiguredEncoder.derived(using Configuration.default)
}
