/*
 * Builds the monitoring settings as a ZIO layer from the optional monitoring section of the
 * console configuration, yielding either Enabled with endpoint URIs and a refresh interval, or
 * Disabled; the live layer reads ConsoleConfig and hands a present section to fromInputConfig.
 */
package io.alrelin.monitoring

import io.alrelin.config.input.ConsoleConfig
import sttp.client3.*
import sttp.model.Uri
import zio.*

enum MonitoringConfig:
  case Enabled(
      monitoringApiCallbackUrl: Uri,
      prometheusUrl: Uri,
      alertmanagerUrl: Uri,
      monitoringUiUrl: Uri,
      clustersRefreshInterval: Long
  )
  case Disabled

  def enabled: Boolean =
    this match
      case Enabled(_, _, _, _, _) => true
      case Disabled               => false

object MonitoringConfig:
  def fromInputConfig(inputConfig: io.alrelin.config.input.MonitoringConfig): MonitoringConfig =
    // Field names differ from the input, so the input's cortexUrl becomes prometheusUrl and its
    // callbackUrl the monitoring API callback.
    MonitoringConfig.Enabled(
      monitoringApiCallbackUrl = inputConfig.callbackUrl,
      prometheusUrl = inputConfig.cortexUrl,
      alertmanagerUrl = inputConfig.alertManagerUrl,
      monitoringUiUrl = uri"${inputConfig.notificationsCallbackUrl}/monitoring",
      clustersRefreshInterval = inputConfig.clustersRefreshInterval
    )

  val live: URLayer[ConsoleConfig, MonitoringConfig] =
    ZLayer.fromZIO {
      ZIO.serviceWithZIO[ConsoleConfig] { consoleConfig =>
        // Monitoring is disabled only when the monitoring section is absent; any present section,
        // whatever its values, yields Enabled.
        consoleConfig.monitoring match
          case Some(inputConfig) => ZIO.succeed(fromInputConfig(inputConfig))
          // The message is logged once, when the layer is built, not on each lookup.
          case None              => ZIO.logInfo("Monitoring is disabled").as(MonitoringConfig.Disabled)
      }
    }
end MonitoringConfig
