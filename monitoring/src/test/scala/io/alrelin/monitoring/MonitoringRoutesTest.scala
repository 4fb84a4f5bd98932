/*
 * Checks the v1 alert and receiver routes through the application's shared layer, in sequence. It
 * covers listing, licence-limited creation, updates, active switches and deletion of alerts, and
 * one receiver per cluster. It also checks the 401 answer on all eight routes without a token and
 * the Cortex proxy passing through what the test Cortex server serves. Alerts are seeded with SQL
 * so built-in ones exist without a synchronisation.
 */
package io.alrelin.monitoring

import io.alrelin.monitoring.TestSupport.*
import zio.*
import zio.http.Method
import zio.test.*
import zio.test.junit.JUnitRunnableSpec

import java.util.UUID

class MonitoringRoutesTest extends JUnitRunnableSpec {
  private val alerts    = "/monitoring/api/prometheus/alerts"
  private val receivers = "/monitoring/api/alert-manager/receivers"

  private def alertBody(clusterId: UUID, active: Boolean = true) =
    s"""{"name":"High lag","description":"lag","clusterId":"$clusterId","query":"up == 0","elements":{"x":1},"active":$active}"""

  /**
   * The columns after the id and cluster are name, description and query, then the built-in flag,
   * active set to true, empty elements and the creator.
   */
  private def insertAlert(id: String, clusterId: UUID, builtIn: Boolean) = ZIO.succeedBlocking(sql(
    "insert into cdk_monitoring.alert values (?, ?, 'stored', 'stored', 'up', ?, true, '{}', 'bob', now())", id, clusterId.toString, builtIn))

  def spec = suite("v1 alerts and receivers, through Main's routes")(
    test("lists every stored alert with its type") {
      for {
        cluster        <- newCluster()
        clusterId       = cluster.id
        _              <- insertAlert(s"b-$clusterId", clusterId, builtIn = true) *> insertAlert(s"c-$clusterId", clusterId, builtIn = false)
        all            <- call(Method.GET, alerts)
        // The shared store holds other tests' alerts, so only this cluster's rows are compared.
        listed          = parseJson(all.body).asArray.get.filter(_.hcursor.get[String]("clusterId").contains(clusterId.toString))
      } yield assertTrue(all.status == 200, listed.flatMap(_.hcursor.get[String]("type").toOption).sorted == Vector("builtin", "custom"))
    },
    test("the licence allows no new custom alert; a stored custom alert is updated by the caller") {
      for {
        cluster        <- newCluster()
        clusterId       = cluster.id
        id              = s"custom-$clusterId"
        // The licence allows zero custom alerts, so creating an id that isn't stored is refused
        // with 403.
        refused        <- call(Method.PUT, s"$alerts/$id", alertBody(clusterId))
        _              <- insertAlert(id, clusterId, builtIn = false)
        // The same body on a stored custom id is an update, answering 201 even though the licence
        // limit is 0, and it replaces the creator with the caller.
        updated        <- call(Method.PUT, s"$alerts/$id", alertBody(clusterId))
        all            <- call(Method.GET, alerts)
        stored          = parseJson(all.body).asArray.get.find(_.hcursor.get[String]("id").contains(id)).get.hcursor
      } yield assertTrue(
        refused.status == 403, refused.body.contains("Max authorized alerts reached (0)"), updated.status == 201,
        stored.get[String]("name").contains("High lag"), stored.get[String]("type").contains("custom"),
        stored.get[String]("updatedBy").contains("alice@example.com")
      )
    },
    test("switching and deleting: unknown ids and built-in alerts answer 404, a built-in alert stays") {
      for {
        cluster        <- newCluster()
        clusterId       = cluster.id
        custom          = s"c-$clusterId"
        builtIn         = s"b-$clusterId"
        _              <- insertAlert(custom, clusterId, builtIn = false) *> insertAlert(builtIn, clusterId, builtIn = true)
        switched       <- call(Method.PATCH, s"$alerts/$custom", """{"active":false}""")
        // Switching an id that was never stored answers 404.
        unknownSwitch  <- call(Method.PATCH, s"$alerts/nope-$clusterId", """{"active":false}""")
        listed         <- call(Method.GET, alerts).map(_.body)
        deleted        <- call(Method.DELETE, s"$alerts/$custom")
        again          <- call(Method.DELETE, s"$alerts/$custom")
        // Deleting a built-in alert answers 404 and leaves it in the list, as the later check
        // shows.
        builtInDelete  <- call(Method.DELETE, s"$alerts/$builtIn")
        after          <- call(Method.GET, alerts).map(_.body)
      } yield assertTrue(
        switched.status == 200, unknownSwitch.status == 404,
        listed.contains(s""""id":"$custom","name":"stored","type":"custom","description":"stored","clusterId":"$clusterId","query":"up","elements":{},"active":false"""),
        deleted.status == 204, again.status == 404, builtInDelete.status == 404, after.contains(builtIn), !after.contains(custom)
      )
    },
    test("receivers: one per cluster, overwritten by id, switched and deleted") {
      for {
        cluster        <- newCluster()
        clusterId       = cluster.id
        id              = UUID.randomUUID()
        other           = UUID.randomUUID()
        created        <- call(Method.PUT, s"$receivers/$id", s"""{"clusterId":"$clusterId","channelId":"ops","active":true}""")
        // Repeating a PUT on the same id overwrites the receiver (channel "ops-2") instead of
        // being refused.
        overwritten    <- call(Method.PUT, s"$receivers/$id", s"""{"clusterId":"$clusterId","channelId":"ops-2","active":true}""")
        // A second receiver id for the same cluster is refused with 400, since a cluster may have
        // only one.
        second         <- call(Method.PUT, s"$receivers/$other", s"""{"clusterId":"$clusterId","channelId":"ops-3","active":true}""")
        switched       <- call(Method.PATCH, s"$receivers/$id", """{"active":false}""")
        // other was refused above, so it was never stored and switching it answers 404.
        unknown        <- call(Method.PATCH, s"$receivers/$other", """{"active":false}""")
        listed         <- call(Method.GET, receivers).map(_.body)
        deleted        <- call(Method.DELETE, s"$receivers/$id")
        again          <- call(Method.DELETE, s"$receivers/$id")
      } yield assertTrue(
        created.status == 201, overwritten.status == 201, second.status == 400, second.body.contains("Receiver already exists"),
        switched.status == 200, unknown.status == 404,
        listed.contains(s"""{"id":"$id","clusterId":"$clusterId","channelId":"ops-2","active":false}"""),
        deleted.status == 204, again.status == 404
      )
    },
    test("every v1 route answers 401 without a token") {
      // Any UUID serves, since the request must be rejected before the receiver is looked up.
      val id = UUID.randomUUID()
      ZIO
        .foreach(List(Method.GET -> alerts, Method.PUT -> s"$alerts/x", Method.PATCH -> s"$alerts/x", Method.DELETE -> s"$alerts/x",
          Method.GET -> receivers, Method.PUT -> s"$receivers/$id", Method.PATCH -> s"$receivers/$id", Method.DELETE -> s"$receivers/$id"))(
          (method, path) => call(method, path, """{"active":true}""", token = None).map(_.status))
        .map(statuses => assertTrue(statuses.forall(_ == 401)))
    },
    test("the proxy passes the Cortex stand-in's answer and status through") {
      for {
        // Seeds a rule group as YAML on the test Cortex server; the proxied answer carries it as
        // JSON with "name":"user".
        _          <- ZIO.succeed(cortex.ruleGroups.put("default", "name: user\nrules: []\n"))
        rules      <- call(Method.GET, "/cortex/api/v1/rules", token = None)
        // A path the test server doesn't serve passes its 404 through the proxy unchanged.
        notServed  <- call(Method.GET, "/cortex/api/v1/nothing", token = None)
      } yield assertTrue(rules.status == 200, rules.body.contains(""""name":"user""""), notServed.status == 404)
    }
  ).provideLayerShared(Main.layer(config())) @@ TestAspect.sequential
}
