package io.alrelin.monitoring.service.local

import com.netflix.atlas.core.model.*
import io.alrelin.monitoring.metrics.{Dimension, JmxMetric}
import io.alrelin.monitoring.metrics.Tags.*
import io.alrelin.monitoring.service.instant.jolokia.JolokiaProtocol

/** Two metrics over two brokers and two topics: stored in a LocalDatabase, summed, grouped, purged and closed. */
object LocalDatabaseExample:
  def main(args: Array[String]): Unit =
    val db = LocalDatabase(MetricsDatabaseConfig.default)
    val t0 = System.currentTimeMillis / 60000 * 60000 - 180000 // a whole minute, 3 minutes ago
    // bytesInPerSec = 100 * (10 * broker + topic index) + k, messagesInPerSec = 10 * broker + topic index + k,
    // at t0 + k * 10 s for k = 0 until 12
    for
      (metric, scale) <- List(JmxMetric.BytesInPerSec -> 100, JmxMetric.MessagesInPerSec -> 1)
      broker          <- List(1, 2)
      (topic, ti)     <- List("orders", "payments").zipWithIndex
      k               <- 0 until 12
    do
      val tags = Map(
        Dimension.METRIC.key -> Dimension.METRIC.tagger(MetricTag(metric)),
        Dimension.BROKER.key -> Dimension.BROKER.tagger(BrokerTag(broker)),
        Dimension.TOPIC.key  -> Dimension.TOPIC.tagger(TopicTag(topic))
      )
      db.update(Datapoint(tags, t0 + k * 10000, scale * (10 * broker + ti) + k))

    val bytesIn = Query.Equal(Dimension.METRIC.key, JmxMetric.BytesInPerSec.name)
    val window  = EvalContext(t0, t0 + 60000, 60000) // the minutes at t0 and t0 + 60 s, each the average of its six 10 s steps
    def show(expr: DataExpr): Unit =
      db.execute(window, expr).sortBy(_.label).foreach { ts =>
        val points = ts.values.zipWithIndex.map((v, i) => s"t0+${(ts.start - t0) / 1000 + i * ts.step / 1000}s=$v")
        println(s"${ts.label}: ${points.mkString(", ")}")
      }
    show(DataExpr.Sum(bytesIn))
    show(DataExpr.GroupBy(DataExpr.Sum(bytesIn), List(Dimension.BROKER.key)))

    db.rebuild()
    println(s"after rebuild: ${db.internal.dbSize} bytes, accounted ${LocalDatabases.totalByteSize.get(db.internal.dbId)}")
    db.close()
    println(s"after close: ${db.internal.dbSize} bytes, accounted ${LocalDatabases.totalByteSize.get(db.internal.dbId)}")
    show(DataExpr.Sum(bytesIn))

    for s <- List("https", "HTTPS", "http", "ftp", "") do
      val p = JolokiaProtocol.fromUnsafe(s)
      println(s"""JolokiaProtocol.fromUnsafe("$s") = $p, getName = ${JolokiaProtocol.getName(p)}""")
