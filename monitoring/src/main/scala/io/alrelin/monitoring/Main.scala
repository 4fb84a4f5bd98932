/*
 * Starts the monitoring HTTP server. It reads the configuration from the environment, applies the
 * SQL schema, builds every service layer, and serves the internal and public routes on the
 * configured port.
 */
package io.alrelin.monitoring

import doobie.util.transactor.Transactor
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.service.{KafkaClusterService, PlatformLicenseService}
import io.alrelin.alerting.service.AlertingService
import io.alrelin.config.input.ConsoleConfig
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.database.schemas.{AdminDataSource, MonitoringDataSource}
import io.alrelin.devtools.api.core.sttp.ZioConsoleSttpBackend
import io.alrelin.monitoring.db.PostgresAlertV2Repository
import org.postgresql.ds.PGSimpleDataSource
import sttp.tapir.server.ziohttp.ZioHttpInterpreter
import zio.*
import zio.http.Server
import zio.interop.catz.*

import scala.io.Source
import scala.util.Using

/** Starts the monitoring service: config from the environment, schema applied, every route served. */
object Main extends ZIOAppDefault {

  /**
   * One zio-http app serves both the internal and the public route lists.
   */
  val httpApp = ZioHttpInterpreter().toHttp(MonitoringServer.endpoints[MonitoringServer.Env] ++ MonitoringServer.publicEndpoints[MonitoringServer.Env])

  /** Both data sources on the configured PostgreSQL database, its schema applied first. */
  private[monitoring] def dataSources(config: ConsoleConfig): TaskLayer[AdminDataSource & MonitoringDataSource] = ZLayer.fromZIOEnvironment {
    val dataSource = new PGSimpleDataSource()
    dataSource.setURL(config.database.url)
    dataSource.setUser(config.database.user)
    dataSource.setPassword(config.database.password)
    // Reads the schema script from the classpath, and `Using` closes the source afterwards.
    val schema = Using.resource(Source.fromResource("schema.sql"))(_.mkString)
    for {
      // Runs the whole script as a single statement on the blocking pool before the transactor
      // exists. If it fails, the layer fails and the server does not start.
      _          <- ZIO.attemptBlocking(Using.resource(dataSource.getConnection)(_.createStatement().execute(schema)))
      executor   <- ZIO.blockingExecutor
      // doobie's transactions run on ZIO's blocking executor.
      transactor  = Transactor.fromDataSource[Task](dataSource, executor.asExecutionContext)
    } yield ZEnvironment(AdminDataSource(dataSource), MonitoringDataSource(transactor))
  }

  def layer(config: ConsoleConfig): TaskLayer[MonitoringServer.Env] =
    // ZLayer.make wires these layers by type, so their order here does not matter.
    ZLayer.make[MonitoringServer.Env](
      ZLayer.succeed(config),
      dataSources(config),
      MonitoringConfig.live,
      MonitoringServer.layer,
      AlertService.live,
      PostgresAlertV2Repository.layer,
      KafkaClusterService.live,
      PlatformLicenseService.live,
      AlertingService.live,
      ZioConsoleSttpBackend.live,
      AuthenticationChecker.live,
      PlatformPermissionService.live
    )

  override def run: Task[Unit] = {
    // An invalid value in the environment throws here, before anything is logged.
    val config = ConsoleConfig.fromEnv(sys.env)
    // The message is logged before the layers are built, so it appears even when startup later
    // fails.
    ZIO.logInfo(s"Monitoring service listening on port ${config.httpPort}") *>
      Server.serve(httpApp).provide(layer(config), Server.defaultWithPort(config.httpPort))
  }
}
