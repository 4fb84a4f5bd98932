/*
 * Sends Prometheus alert rule groups and an Alertmanager configuration, both as YAML, to HTTP
 * endpoints read from the monitoring config. The live implementation posts each body through a
 * shared sttp ZIO backend, and the no-op implementation returns at once. The companion's layers
 * pick one of them: by config case, or always live when an enabled config and backend are
 * supplied.
 */
package io.alrelin.monitoring.cortex

import io.circe.syntax.EncoderOps
import io.circe.yaml.Printer
import io.alrelin.devtools.api.core.sttp.ZioConsoleSttpBackend
import io.alrelin.monitoring.MonitoringConfig
import io.alrelin.monitoring.MonitoringConfig.Enabled
import sttp.client3._
import sttp.client3.httpclient.zio.HttpClientZioBackend
import sttp.model.MediaType
import zio._

import java.nio.charset.StandardCharsets

private[monitoring] trait CortexRepository {
  def pushAlertsToCortex(rules: PrometheusRulesGroup): Task[Unit]

  def configureCortexAlertManager(): Task[Unit]
}

private[monitoring] class CortexRepositoryLive(config: Enabled, httpBackend: ZioConsoleSttpBackend)
    extends CortexRepository {
  /**
   * preserveOrder keeps the field order of the circe encoding in the YAML, and dropNullKeys omits
   * fields that encode to null.
   */
  private val YamlPrinter = Printer(preserveOrder = true, dropNullKeys = true)

  def pushAlertsToCortex(rules: PrometheusRulesGroup): Task[Unit] =
    // The rule group is encoded to JSON, printed as YAML and posted under the "default" namespace
    // path of the Prometheus URL.
    basicRequest
      .post(config.prometheusUrl.withPath("api", "v1", "rules", "default"))
      .body(
        StringBody(YamlPrinter.pretty(rules.asJson), StandardCharsets.UTF_8.displayName(), MediaType.unsafeParse("application/yaml"))
      )
      .response(asString.getRight)
      .send(httpBackend.backend)
      .unit
      .orDie

  def configureCortexAlertManager(): Task[Unit] = {
    // stripMargin leaves one leading space on each inner line, so they form the indented block
    // scalar under alertmanager_config. trim then drops the leading newline and trailing blanks.
    val payload =
      s"""
         |alertmanager_config: |
         | ---
         | global:
         |   resolve_timeout: 10s
         | route:
         |   receiver: default
         |   group_by:
         |     - alertname
         |     - service
         |   repeat_interval: 1h
         |   routes:
         |     - match:
         |         severity: critical
         |       receiver: default
         |       continue: true
         | receivers:
         |   - name: default
         |     webhook_configs:
         |       - url: ${config.monitoringApiCallbackUrl}/alert-manager/webhook
         |         send_resolved: true
      """.stripMargin.trim
    // getRight fails on an HTTP error status; orDie turns that and transport errors into defects.
    basicRequest
      .post(config.alertmanagerUrl.withPath("api", "v1", "alerts"))
      .body(StringBody(payload, StandardCharsets.UTF_8.displayName(), MediaType.unsafeParse("application/yaml")))
      .response(asString.getRight)
      .send(httpBackend.backend)
      .unit
      .orDie
  }
}

private[monitoring] class NoopCortexRepository() extends CortexRepository {
  override def pushAlertsToCortex(rules: PrometheusRulesGroup): Task[Unit] = ZIO.unit

  override def configureCortexAlertManager(): Task[Unit] = ZIO.unit
}

object CortexRepository {
  def live: ZLayer[MonitoringConfig, Throwable, CortexRepository] =
    ZLayer.scoped {
      ZIO.service[MonitoringConfig].flatMap { config =>
        // The HTTP client is opened and closed with the layer's scope, before the config case is
        // checked.
        HttpClientZioBackend.scoped().map { backend =>
          config match {
            case enabled: Enabled => new CortexRepositoryLive(enabled, ZioConsoleSttpBackend(backend))
            case MonitoringConfig.Disabled => new NoopCortexRepository()
          }
        }
      }
    }

  /**
   * Always builds the live repository and reuses a backend owned by the caller.
   */
  def liveWithBackend: ZLayer[MonitoringConfig.Enabled & ZioConsoleSttpBackend, Nothing, CortexRepository] =
    ZLayer.scoped {
      for {
        config <- ZIO.service[MonitoringConfig.Enabled]
        httpBackend <- ZIO.service[ZioConsoleSttpBackend]
      } yield new CortexRepositoryLive(config,  httpBackend)
    }
}
