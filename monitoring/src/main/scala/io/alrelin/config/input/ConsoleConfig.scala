/*
 * Reads the service configuration from an environment map, with a default for each value. The
 * monitoring section depends on CORTEX_URL, and several of its defaults are derived from the HTTP
 * port.
 */
package io.alrelin.config.input

import sttp.model.Uri

/**
 * All service URLs of the monitoring section, built only from the environment.
 */
final case class MonitoringConfig(
    callbackUrl: Uri,
    cortexUrl: Uri,
    alertManagerUrl: Uri,
    notificationsCallbackUrl: Uri,
    clustersRefreshInterval: Long
)

final case class DatabaseConfig(url: String, user: String, password: String)

final case class ConsoleConfig(database: DatabaseConfig, httpPort: Int, monitoring: Option[MonitoringConfig])

object ConsoleConfig {

  /** Reads the environment; the monitoring section is there only when CORTEX_URL is set. */
  def fromEnv(env: Map[String, String]): ConsoleConfig = {
    // A non-numeric HTTP_PORT throws NumberFormatException while the configuration is read.
    val httpPort = env.getOrElse("HTTP_PORT", "8080").toInt
    // The default is evaluated only when the variable is absent, and an unparseable URI throws.
    def uri(name: String, default: => String) = Uri.unsafeParse(env.getOrElse(name, default))
    ConsoleConfig(
      DatabaseConfig(
        env.getOrElse("DATABASE_URL", "jdbc:postgresql://localhost:5432/monitoring"),
        env.getOrElse("DATABASE_USER", "postgres"),
        env.getOrElse("DATABASE_PASSWORD", "")
      ),
      httpPort,
      env.get("CORTEX_URL").map { cortexUrl =>
        MonitoringConfig(
          callbackUrl = uri("MONITORING_CALLBACK_URL", s"http://localhost:$httpPort/monitoring/api"),
          cortexUrl = Uri.unsafeParse(cortexUrl),
          alertManagerUrl = uri("ALERTMANAGER_URL", cortexUrl),
          notificationsCallbackUrl = uri("NOTIFICATIONS_CALLBACK_URL", s"http://localhost:$httpPort"),
          clustersRefreshInterval = env.getOrElse("CLUSTERS_REFRESH_INTERVAL", "60").toLong
        )
      }
    )
  }
}
