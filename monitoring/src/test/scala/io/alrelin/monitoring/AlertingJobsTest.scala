/*
 * Exercises the background and webhook side of monitoring. Alertmanager webhook posts set v2 alert
 * state and trigger notifications, and the synchroniser pushes alert rules and Alertmanager config
 * to Cortex. Other tests cover the Cortex proxy and an application started without a monitoring
 * section. Some tests share one application layer; others build their own against a dead port, a
 * server refusing everything or no monitoring config, and all run in sequence.
 */
package io.alrelin.monitoring

import cats.data.NonEmptyList
import com.sun.net.httpserver.HttpServer
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.config.input.ConsoleConfig
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.monitoring.TestSupport.*
import io.alrelin.monitoring.cortex.CortexRepository
import io.alrelin.monitoring.db.{PostgresAlertV2Repository, SqlAlertRepository}
import sttp.client3.UriContext
import zio.*
import zio.http.Method
import zio.test.*
import zio.test.junit.JUnitRunnableSpec

import java.net.{InetSocketAddress, ServerSocket}
import java.util.UUID

class AlertingJobsTest extends JUnitRunnableSpec {
  private val webhook = "/monitoring/api/alert-manager/webhook"

  /**
   * cluster_name carries the cluster id; endsAt is sent as Alertmanager would but is not decoded.
   */
  private def hookAlert(status: String, cluster: String, annotations: String, startsAt: String = "2026-12-14T10:00:00Z") =
    s"""{"status":"$status","labels":{"alertname":"a","cluster_name":"$cluster"},"annotations":{$annotations},"startsAt":"$startsAt","endsAt":"0001-01-01T00:00:00Z"}"""

  /**
   * Posted without a token: the webhook answers without authentication.
   */
  private def hook(alerts: String*) = call(Method.POST, webhook, s"""{"version":"4","status":"firing","alerts":[${alerts.mkString(",")}]}""", token = None)

  /**
   * Each call uses a fresh receiver id, and the channel "ops-<slug>" is what the expected
   * notification log lines name.
   */
  private def withReceiver(cluster: Cluster, active: Boolean) =
    call(Method.PUT, s"/monitoring/api/alert-manager/receivers/${UUID.randomUUID()}", s"""{"clusterId":"${cluster.id}","channelId":"ops-${cluster.slug}","active":$active}""")

  /**
   * The description "too many" is what the expected notification text ends with.
   */
  private def createV2(cluster: Cluster) = call(Method.POST, s"/api/v2/cluster/${cluster.slug}/alert",
    s"""{"metadata":{"name":"orders-in","cluster":"${cluster.slug}"},"spec":{"type":"TopicAlert","topicName":"orders","threshold":1,"operator":"GreaterThan","metric":"MessageIn","description":"too many"}}""")

  private def metadata(cluster: Cluster) = call(Method.GET, s"/api/v2/cluster/${cluster.slug}/alert/orders-in").map(a => parseJson(a.body).hcursor.downField("metadata"))

  /**
   * Writes straight into the v2 table, bypassing the routes, with a spec whose "type" is the
   * database model's full case name, not the API's short one.
   */
  private def storeV2(cluster: Cluster, name: String, disable: Boolean) = ZIO.succeedBlocking(sql(
    "insert into cdk_admin.alert_v2 (alert_name, cluster, updated_at, updated_by, alert_spec, disable) values (?, ?, now(), 'bob', ?::jsonb, ?)",
    name, cluster.id, """{"type":"io.alrelin.monitoring.db.model.AlertSpecDb.BrokerAlert","threshold":1,"operator":"GreaterThan","metric":"PartitionCount"}""", disable))

  /**
   * The id appends the cluster id so the same alert name can be stored for several clusters; the
   * columns after the query set built-in to false, then the active flag.
   */
  private def storeV1(cluster: Cluster, name: String, active: Boolean) = ZIO.succeedBlocking(sql(
    "insert into cdk_monitoring.alert values (?, ?, ?, 'd', 'up == 0', false, ?, '{}', 'bob', now())", s"$name-${cluster.id}", cluster.id.toString, name, active))

  /**
   * Builds only the synchroniser and the alert repository from a config, so a test can call
   * runOnce directly instead of waiting for the application's loop.
   */
  private def synchronizerLayer(console: ConsoleConfig = config()) = ZLayer.make[AlertSynchronizer & AlertRepository](
    ZLayer.succeed(console), Main.dataSources(console), MonitoringConfig.live, SqlAlertRepository.layer, PostgresAlertV2Repository.layer,
    CortexRepository.live, KafkaClusterService.live, AlertSynchronizer.live)

  def spec = suite("synchroniser, webhook, notifications, proxy and the disabled mode")(
    suite("with monitoring")(
      test("the webhook stores a v2 alert's state and notifies the cluster's active receiver") {
        for {
          cluster  <- newCluster()
          _        <- createV2(cluster) *> withReceiver(cluster, active = true)
          // The "version":"v2" annotation is what makes the webhook store state for the v2 alert
          // named by "name".
          firing   <- hook(hookAlert("firing", cluster.id.toString, """"name":"orders-in","description":"too many","version":"v2""""))
          fired    <- metadata(cluster)
          // The resolved event has a later startsAt, and lastTriggeredAt follows it, so resolution
          // also moves that time.
          resolved <- hook(hookAlert("resolved", cluster.id.toString, """"name":"orders-in","description":"too many","version":"v2"""", "2026-12-14T11:00:00Z"))
          healthy  <- metadata(cluster)
          logs     <- ZTestLogger.logOutput.map(_.map(_.message()))
        } yield assertTrue(
          firing.status == 200, resolved.status == 200,
          fired.get[String]("status").contains("Unhealthy"), fired.get[String]("lastTriggeredAt").contains("2026-12-14T10:00:00Z"),
          healthy.get[String]("status").contains("Healthy"), healthy.get[String]("lastTriggeredAt").contains("2026-12-14T11:00:00Z"),
          logs.contains(s"Notification monitoring-alert-up to channel ops-${cluster.slug}: [${cluster.slug}] Alert orders-in is firing: too many - http://localhost:8080/monitoring"),
          logs.contains(s"Notification monitoring-alert-resolved to channel ops-${cluster.slug}: [${cluster.slug}] Alert orders-in is resolved: too many - http://localhost:8080/monitoring")
        )
      },
      test("webhook rules: v1 alerts keep no state, no active receiver no notification, bad statuses and labels are logged") {
        for {
          quiet    <- newCluster()
          noisy    <- newCluster()
          // quiet has a v2 alert but only an inactive receiver; noisy has an active receiver but
          // gets only a pending alert.
          _        <- createV2(quiet) *> withReceiver(quiet, active = false) *> withReceiver(noisy, active = true)
          // Four bad cases in one post: a v1 alert, which keeps no state; a v2 name with no stored
          // alert; the unhandled status "pending"; and a cluster label that is not a UUID. The
          // post as a whole still answers 200.
          answer   <- hook(
                        hookAlert("firing", quiet.id.toString, """"name":"orders-in""""),
                        hookAlert("firing", quiet.id.toString, """"name":"other","version":"v2""""),
                        hookAlert("pending", noisy.id.toString, """"name":"orders-in""""),
                        hookAlert("firing", "not-a-uuid", """"name":"orders-in","version":"v2""""))
          state    <- metadata(quiet)
          logs     <- ZTestLogger.logOutput.map(_.map(_.message()))
        } yield assertTrue(
          answer.status == 200, state.get[String]("status").contains("Idle"),
          !logs.exists(_.contains(s"[${quiet.slug}]")), logs.contains("no alert template for status pending"),
          logs.contains("ClusterId not found in Cortex alert."), logs.exists(_.contains("invalid cluster_name not-a-uuid"))
        )
      },
      test("runOnce configures Alertmanager and pushes the monitored clusters' built-in, active v1 and enabled v2 alerts") {
        for {
          cluster     <- newCluster()
          // Stored alerts on a cluster that is not monitored or belongs to another organisation
          // must not be pushed.
          unmonitored <- newCluster(monitored = false)
          otherOrg    <- newCluster(organization = 2)
          _           <- ZIO.foreachDiscard(List(cluster, unmonitored, otherOrg))(c => storeV1(c, "v1-on", active = true) *> storeV2(c, "v2-on", disable = false))
          _           <- storeV1(cluster, "v1-off", active = false) *> storeV2(cluster, "v2-off", disable = true)
          // runOnce runs twice so the repository count of 4 proves the built-in alerts are created
          // once: two built-ins plus v1-on and v1-off, read with onlyActive false.
          stored      <- (ZIO.serviceWithZIO[AlertSynchronizer](s => s.runOnce *> s.runOnce) *>
                           ZIO.serviceWithZIO[AlertRepository](_.selectAllAlerts(AlertFilter(Some(NonEmptyList.one(ClusterId(cluster.id))), onlyActive = false))))
                           .provideLayer(synchronizerLayer())
          rules        = pushedRules(cluster.id)
          ruleNames    = rules.flatMap(_.hcursor.get[String]("alert").toOption).toSet
          // Pushed v2 rules must carry the "v2" version annotation, the one the webhook's version
          // check reads back.
          v2Versions   = rules.filter(_.hcursor.get[String]("alert").contains("v2-on")).flatMap(_.hcursor.downField("annotations").get[String]("version").toOption)
        } yield assertTrue(
          cortex.alertmanagerConfig.get.exists(_.contains("url: http://localhost:8080/monitoring/api/alert-manager/webhook")),
          ruleNames == Set("Offline partitions", "Under-replicated partitions", "v1-on", "v2-on"), v2Versions == List("v2"),
          stored.size == 4, pushedRules(unmonitored.id).isEmpty, pushedRules(otherOrg.id).isEmpty
        )
      }
    ).provideLayerShared(Main.layer(config())) @@ TestAspect.sequential,
    test("with Cortex down: the proxy answers 500 and each failed synchronisation is logged, the loop going on") {
      // A port bound and released at once, so nothing is listening on it.
      val deadPort = scala.util.Using.resource(new ServerSocket(0))(_.getLocalPort)
      val failures = ZTestLogger.logOutput.map(_.count(_.message() == "Something bad happened when pushing alert to Cortex backend."))
      // Polls check every 20 ms of real time until done holds; the test clock would never advance
      // by itself.
      def await[A](check: UIO[A])(done: A => Boolean) = (check <* Live.live(ZIO.sleep(20.millis))).repeatUntil(done)
      (for {
        proxy <- call(Method.GET, "/cortex/api/v1/rules", token = None)
        // For runs 1 and 2, waits until the loop is sleeping on the test clock, moves the clock an
        // hour, then waits for the failure count to reach the run number, proving the loop goes on
        // after a failure.
        _     <- ZIO.foreachDiscard(1 to 2)(run => await(TestClock.sleeps)(_.nonEmpty) *> TestClock.adjust(1.hour) *> await(failures)(_ >= run))
      } yield assertTrue(proxy.status == 500, proxy.body.contains("Failed to query Prometheus")))
        .provideLayer(Main.layer(config(Some(monitoring(deadPort)))))
    } @@ TestAspect.timeout(60.seconds),
    test("an error status from Cortex's rules endpoint or its Alertmanager fails the synchronisation") {
      val refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
      // Answers 400 with no body to every request, after draining the request.
      refusing.createContext("/", exchange => { exchange.getRequestBody.readAllBytes(); exchange.sendResponseHeaders(400, -1); exchange.close() })
      refusing.start()
      // exit turns a failed run into a value so both cases can be asserted.
      def runOnce(rulesPort: Int, alertmanagerPort: Int) = ZIO.serviceWithZIO[AlertSynchronizer](_.runOnce)
        .provideLayer(synchronizerLayer(config(Some(monitoring(rulesPort).copy(alertManagerUrl = uri"http://localhost:$alertmanagerPort"))))).exit
      (for {
        // A monitored cluster must exist, or a run might have nothing to push to the rules
        // endpoint.
        _            <- newCluster()
        rules        <- runOnce(refusing.getAddress.getPort, cortex.boundPort)
        alertmanager <- runOnce(cortex.boundPort, refusing.getAddress.getPort)
      } yield assertTrue(rules.isFailure, alertmanager.isFailure)).ensuring(ZIO.succeed(refusing.stop(0)))
    },
    test("without the monitoring section: disabled, the Noop service answers and nothing is synchronised") {
      (for {
        cluster <- newCluster()
        alerts  <- call(Method.GET, "/monitoring/api/prometheus/alerts")
        proxy   <- call(Method.GET, "/cortex/api/v1/rules", token = None)
        logs    <- ZTestLogger.logOutput.map(_.map(_.message()))
        // Moves the test clock an hour and gives real time for any loop to run; none should exist
        // with monitoring off.
        _       <- TestClock.adjust(1.hour) *> Live.live(ZIO.sleep(200.millis))
        // The synchroniser layer here only reads the repository; an empty result shows no built-in
        // alerts were made for the cluster.
        stored  <- ZIO.serviceWithZIO[AlertRepository](_.selectAllAlerts(AlertFilter(Some(NonEmptyList.one(ClusterId(cluster.id))), onlyActive = false)))
                     .provideLayer(synchronizerLayer())
      } yield assertTrue(alerts == Answer(200, "[]"), proxy == Answer(200, ""), logs.contains("Monitoring is disabled"), stored.isEmpty))
        .provideLayer(Main.layer(config(monitoring = None)))
    }
  ) @@ TestAspect.sequential // a synchronisation makes built-in alerts for every monitored cluster, the one the disabled service's test makes too
}
