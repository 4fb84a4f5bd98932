package io.alrelin.monitoring

import io.alrelin.config.input.{ConsoleConfig, DatabaseConfig, MonitoringConfig as InputConfig}
import io.alrelin.stubs.CortexStandIn
import io.circe.Json
import io.circe.yaml.parser
import sttp.client3.UriContext
import zio.*
import zio.http.{Body, Method, Request, URL}

import java.sql.DriverManager
import java.util.UUID
import scala.util.Using

/** Shared by the service's tests: the database of the README, a Cortex stand-in, and calls through Main's routes. */
object TestSupport {
  private val env = ConsoleConfig.fromEnv(sys.env).database
  lazy val cortex = CortexStandIn(0)

  def monitoring(cortexPort: Int = cortex.boundPort): InputConfig =
    InputConfig(uri"http://localhost:8080/monitoring/api", uri"http://localhost:$cortexPort", uri"http://localhost:$cortexPort",
      uri"http://localhost:8080", clustersRefreshInterval = 3600)

  def config(monitoring: Option[InputConfig] = Some(monitoring())): ConsoleConfig = ConsoleConfig(env, 0, monitoring)

  /** Runs one SQL statement with its parameters. */
  def sql(statement: String, parameters: Any*): Unit =
    Using.resource(DriverManager.getConnection(env.url, env.user, env.password)) { connection =>
      val prepared = connection.prepareStatement(statement)
      parameters.zipWithIndex.foreach((value, index) => prepared.setObject(index + 1, value))
      prepared.execute()
    }

  final case class Cluster(id: UUID, slug: String)
  final case class Answer(status: Int, body: String)

  /** Registers a cluster (with a Kafka Connect "connect1") as cluster management would. */
  def newCluster(monitored: Boolean = true, organization: Long = 1): UIO[Cluster] = ZIO.succeedBlocking {
    val id   = UUID.randomUUID()
    val slug = s"cluster-$id"
    sql("insert into cdk_admin.shared_clusters (id, technical_id, organization_id, monitoring) values (?, ?, ?, ?)",
      id, slug, organization, Option.when(monitored)("http://localhost:9404/metrics").orNull)
    sql("insert into cdk_admin.kafka_connect (cluster, technical_id) values (?, 'connect1')", id)
    Cluster(id, slug)
  }

  /** Calls Main's routes as a client would; answers the status code and the body. */
  def call(method: Method, path: String, body: String = "", token: Option[String] = Some("alice@example.com")) =
    val request = Request(method = method, url = URL.decode(path).toOption.get, body = Body.fromString(body))
    Main.httpApp
      .runZIO(token.fold(request)(token => request.addHeader("Authorization", s"Bearer $token")))
      .flatMap(response => response.body.asString.orDie.map(Answer(response.status.code, _)))

  def parseJson(body: String): Json = io.circe.parser.parse(body).fold(throw _, identity)

  /** The rules the Cortex stand-in holds whose cluster_name label is the given cluster. */
  def pushedRules(clusterId: UUID): List[Json] =
    Option(cortex.ruleGroups.get("default")).toList
      .flatMap(yaml => parser.parse(yaml).fold(throw _, identity).hcursor.downField("rules").as[List[Json]].toOption.get)
      .filter(_.hcursor.downField("labels").downField("cluster_name").as[String].contains(clusterId.toString))
}
