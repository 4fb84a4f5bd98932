/*
 * Drives the v2 alert routes end to end over HTTP through the application's shared layer. The
 * tests create, read, list, filter, upsert, delete and disable alerts on fresh clusters and check
 * status codes and JSON bodies; a last test calls the PromQL builders directly. The tests run one
 * after another on one layer, each on its own cluster so stored alerts don't collide.
 */
package io.alrelin.monitoring

import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.monitoring.TestSupport.*
import io.alrelin.monitoring.domain.v2.{AlertV2, BrokerMetricType, Operator, TopicMetricType}
import zio.*
import zio.http.Method
import zio.test.*
import zio.test.junit.JUnitRunnableSpec

class AlertV2RoutesTest extends JUnitRunnableSpec {
  /**
   * "api" and "public" are two route sets over one store: the first test creates through one and
   * reads through the other.
   */
  private def alerts(cluster: Cluster, set: String = "api") = s"/$set/v2/cluster/${cluster.slug}/alert"

  /**
   * The metadata cluster is a parameter so a body can name a cluster other than the one in the
   * path.
   */
  private def topicAlert(cluster: String, name: String = "orders-in", threshold: Int = 100) =
    s"""{"metadata":{"name":"$name","cluster":"$cluster"},"spec":{"type":"TopicAlert","topicName":"orders","threshold":$threshold,"operator":"GreaterThan","metric":"MessageIn"}}"""

  /**
   * The alert is named "failed-<connect>"; only "connect1" exists on a test cluster, so "other" is
   * refused as unknown.
   */
  private def connectAlert(cluster: String, connect: String) =
    s"""{"metadata":{"name":"failed-$connect","cluster":"$cluster"},"spec":{"type":"KafkaConnectAlert","connectName":"$connect","connectorName":"sink","threshold":0,"operator":"GreaterThan","metric":"FailedTaskCount"}}"""

  /**
   * Assumes a JSON array body (.get throws otherwise) and skips elements without metadata.name.
   */
  private def names(answer: Answer) = parseJson(answer.body).asArray.get.flatMap(_.hcursor.downField("metadata").get[String]("name").toOption).toList

  def spec = suite("v2 alerts, through Main's routes")(
    test("create on the public set, read on the internal one; refusals store nothing") {
      for {
        cluster   <- newCluster()
        created   <- call(Method.POST, alerts(cluster, "public"), topicAlert(cluster.slug))
        // A second POST of the same name is refused with 400 and the name in the body, unlike PUT,
        // which upserts.
        again     <- call(Method.POST, alerts(cluster), topicAlert(cluster.slug))
        unknown   <- call(Method.POST, "/api/v2/cluster/no-such-cluster/alert", topicAlert("no-such-cluster"))
        noConnect <- call(Method.POST, alerts(cluster), connectAlert(cluster.slug, "other"))
        connect   <- call(Method.POST, alerts(cluster), connectAlert(cluster.slug, "connect1"))
        // The body's cluster "elsewhere" differs from the path, so it is refused with 400; the
        // later read of "mismatch" answering 404 shows nothing was stored.
        mismatch  <- call(Method.POST, alerts(cluster), topicAlert("elsewhere", "mismatch"))
        emptyName <- call(Method.POST, alerts(cluster), topicAlert(cluster.slug, ""))
        // Only "failed-connect1" and "orders-in" are listed, in name order, so none of the refused
        // requests stored anything.
        listed    <- call(Method.GET, alerts(cluster))
        read      <- call(Method.GET, s"${alerts(cluster)}/orders-in")
        absent    <- call(Method.GET, s"${alerts(cluster)}/mismatch")
        // updatedBy comes from the caller's token, not the body, and status is Idle because no
        // webhook event has reached this alert.
        metadata   = parseJson(read.body).hcursor.downField("metadata")
      } yield assertTrue(
        created.status == 201, again.status == 400, again.body.contains("orders-in"), unknown.status == 404,
        noConnect.status == 404, noConnect.body.contains("Kafka Connect other"), connect.status == 201,
        mismatch.status == 400, absent.status == 404, read.status == 200,
        emptyName.status == 400, emptyName.body.contains("metadata.name"), names(listed) == List("failed-connect1", "orders-in"),
        metadata.get[String]("updatedBy").contains("alice@example.com"), metadata.get[String]("status").contains("Idle"),
        read.body.contains(s"""sum(rate(kafka_partition_latest_offset{cluster_id=\\"${cluster.slug}\\",topic=\\"orders\\",}[1m])) > 100""")
      )
    },
    test("upsert answers Created, NotChanged (updatedAt kept), Updated; a dry upsert is refused") {
      for {
        cluster    <- newCluster()
        path        = alerts(cluster)
        // Threshold 100, then 100 again, then 200, each followed by a read of updatedAt: the
        // repeated 100 must answer NotChanged and keep the time, and 200 must change it.
        results    <- ZIO.foreach(List(100, 100, 200)) { threshold =>
                        // withLiveClock on this test is needed: under the test clock all three
                        // upserts would share one instant and the updatedAt comparison could not
                        // tell an update.
                        call(Method.PUT, path, topicAlert(cluster.slug, threshold = threshold)).zip(call(Method.GET, s"$path/orders-in")).map {
                          (upserted, read) => upserted.body -> parseJson(read.body).hcursor.downField("metadata").get[String]("updatedAt").toOption.get
                        }
                      }
        // The dry body carries the default threshold 100; the read after it still showing "> 200"
        // proves the refused dry call changed nothing.
        dry        <- call(Method.PUT, s"$path?dryMode=true", topicAlert(cluster.slug))
        read       <- call(Method.GET, s"$path/orders-in")
      } yield assertTrue(
        results.map(_._1) == List("\"Created\"", "\"NotChanged\"", "\"Updated\""),
        results(0)._2 == results(1)._2, results(1)._2 != results(2)._2,
        dry.status == 400, dry.body.contains("Dry upsert is not supported for alerts"), read.body.contains("> 200")
      )
    } @@ TestAspect.withLiveClock,
    test("list is ordered by name and each filter narrows it; delete removes one alert") {
      for {
        cluster   <- newCluster()
        path       = alerts(cluster)
        _         <- call(Method.POST, path, topicAlert(cluster.slug, "z-topic"))
        _         <- call(Method.POST, path, connectAlert(cluster.slug, "connect1"))
        _         <- call(Method.POST, path, s"""{"metadata":{"name":"a-broker","cluster":"${cluster.slug}"},"spec":{"type":"BrokerAlert","threshold":1,"operator":"LessThan","metric":"PartitionCount"}}""")
        all       <- call(Method.GET, path)
        // connector=sink matches the Connect alert's connectorName, topic=orders matches "z-topic"
        // whose topicName is orders, and connector=other matches none, giving Nil.
        filtered  <- ZIO.foreach(List("connector=sink", "connect=connect1", "topic=orders", "alertType=BrokerAlert", "connector=other"))(
                       query => call(Method.GET, s"$path?$query").map(names))
        deleted   <- call(Method.DELETE, s"$path/z-topic")
        // Deleting an alert that is already gone answers 404, not 204.
        again     <- call(Method.DELETE, s"$path/z-topic")
        after     <- call(Method.GET, path)
      } yield assertTrue(
        names(all) == List("a-broker", "failed-connect1", "z-topic"),
        filtered == List(List("failed-connect1"), List("failed-connect1"), List("z-topic"), List("a-broker"), Nil),
        deleted.status == 204, again.status == 404, names(after) == List("a-broker", "failed-connect1")
      )
    },
    test("disable follows the body; an unknown alert answers 404; no token answers 401") {
      for {
        cluster   <- newCluster()
        path       = alerts(cluster)
        _         <- call(Method.POST, path, topicAlert(cluster.slug))
        // The body is a bare JSON boolean, not an object.
        disabled  <- call(Method.PUT, s"$path/orders-in/disable", "true")
        readOff   <- call(Method.GET, s"$path/orders-in")
        _         <- call(Method.PUT, s"$path/orders-in/disable", "false")
        // After a false body the disable field reads back as null, not false.
        readOn    <- call(Method.GET, s"$path/orders-in")
        unknown   <- call(Method.PUT, s"$path/nope/disable", "true")
        // Both route sets must answer 401 when no token is sent.
        anonymous <- ZIO.foreach(List("api", "public"))(set => call(Method.GET, alerts(cluster, set), token = None))
      } yield assertTrue(
        disabled.status == 200, readOff.body.contains("\"disable\":true"), readOn.body.contains("\"disable\":null"),
        unknown.status == 404, anonymous.forall(_.status == 401)
      )
    },
    test("promQl builders: topic with and without partition, each broker metric form") {
      // In the expected strings, a topic selector keeps a trailing comma when no partition is
      // given, the MessageOut broker form is a rate over consumer-group offsets, and
      // UnderMinIsrPartitionCount is the one form not wrapped in sum.
      val slug = ClusterSlug("c1")
      assertTrue(
        AlertV2.TopicAlert.promQl(slug, TopicName("t"), TopicMetricType.MessageCount, Operator.GreaterThanOrEqual, 5, Some(3)) ==
          """sum(kafka_partition_latest_offset{cluster_id="c1",topic="t",partition="3"} - kafka_partition_earliest_offset{cluster_id="c1",topic="t",partition="3"}) >= 5""",
        AlertV2.TopicAlert.promQl(slug, TopicName("t"), TopicMetricType.MessageSize, Operator.LessThan, 5, None) ==
          """sum(kafka_log_log_size{cluster_id="c1",topic="t",}) < 5""",
        AlertV2.BrokerAlert.promQl(slug, BrokerMetricType.MessageOut, Operator.NotEqual, 1) ==
          """sum(rate(kafka_consumergroup_group_offset{cluster_id="c1"}[1m])) != 1""",
        AlertV2.BrokerAlert.promQl(slug, BrokerMetricType.OfflinePartitionCount, Operator.GreaterThan, 0) ==
          """sum(kafka_controller_kafkacontroller_offlinepartitionscount{cluster_id="c1"}) > 0""",
        AlertV2.BrokerAlert.promQl(slug, BrokerMetricType.UnderMinIsrPartitionCount, Operator.LessThanOrEqual, 2) ==
          """kafka_server_replicamanager_underminisrpartitioncount{cluster_id="c1"} <= 2"""
      )
    }
  ).provideLayerShared(Main.layer(config())) @@ TestAspect.sequential
}
