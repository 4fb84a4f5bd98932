/*
 * Tests LocalDatabase through its public calls. Writes go in with update or rollup, and reads come
 * out of execute with Atlas data expressions over an EvalContext window. The tests also check
 * rebuild and close, both on the store and on the byte accounting kept in LocalDatabases. Each
 * test builds its own database with db, so the expected numbers follow from the fixed data db
 * writes, with NaN marking a step that holds no data.
 */
package io.alrelin.monitoring.service.local

import com.netflix.atlas.core.model.*
import com.netflix.atlas.core.model.DataExpr.*
import com.netflix.spectator.api.{DefaultRegistry, ManualClock}
import zio.test.*
import zio.test.Assertion.*

import java.time.Duration

class LocalDatabaseTest extends zio.test.junit.JUnitRunnableSpec {
  private val minute = 60000L
  /**
   * Each datapoint carries its metric name under the __metric tag, so a query picks a metric by
   * that key.
   */
  private def q(metric: String) = Query.Equal("__metric", metric)

  /** A database (10 s steps, 30 min ttl) on a manual clock, with metric "m" on broker 1 at 1..6 and broker 2 at 10,
    * at 0 s, 10 s, ... 50 s.
    */
  private def db(clock: ManualClock = new ManualClock()) =
    val d = new LocalDatabase(new DefaultRegistry(clock), MetricsDatabaseConfig.default)
    // Twelve points in all: broker 1 rises from 1.0 to 6.0 and broker 2 stays at 10.0, all within
    // the first minute.
    for k <- 0 until 6; (b, v) <- List("1" -> (k + 1.0), "2" -> 10.0) do
      d.update(Datapoint(Map("__metric" -> "m", "broker" -> b), k * 10000L, v))
    d

  /**
   * Takes each series' first value, or NaN if the series is empty; the default 1 min step starting
   * at 0 holds all of db's data.
   */
  private def first(d: LocalDatabase, expr: DataExpr, ctx: EvalContext = EvalContext(0, 2 * minute, minute)) =
    d.execute(ctx, expr).map(_.values.headOption.getOrElse(Double.NaN))

  def spec = suite("LocalDatabase")(
    test("aggregates the stored steps of the window, each series averaged over the query step") {
      val d = db()
      // At the store's own 10 s step, each step sums the two brokers: 1 + 10 = 11, up to 6 + 10 =
      // 16.
      val perStep = d.execute(EvalContext(0, 50000, 10000), Sum(q("m"))).head
      // A point at 70 s falls in the second 1 min step of a window that ends at 60 s.
      d.update(Datapoint(Map("__metric" -> "late"), minute + 10000L, 7.0))
      val endStep = d.execute(EvalContext(0, minute, minute), Sum(q("late"))).head
      // Over one minute broker 1 averages 3.5 and broker 2 averages 10, giving Sum 13.5, Min 3.5
      // and Max 10; consolidating each series by Max gives 6 and 10 instead, which sum to 16.
      assertTrue(
        first(d, Sum(q("m"))) == List(13.5),
        first(d, Count(q("m"))) == List(2.0),
        first(d, Min(q("m"))) == List(3.5),
        first(d, Max(q("m"))) == List(10.0),
        first(d, Consolidation(Sum(q("m")), ConsolidationFunction.Max)) == List(16.0),
        perStep.values == Vector(11.0, 12.0, 13.0, 14.0, 15.0, 16.0),
        endStep.values.size == 2 && endStep.values(1) == 7.0, // the step holding the end is in the window
        d.execute(EvalContext(0, 2 * minute, minute), Sum(q("m"))).head.values(1).isNaN,
        d.execute(EvalContext(0, minute, minute), Sum(q("other"))).map(_.label) == List("NO DATA")
      )
    },
    test("update replaces the value of its step, rollup adds to it") {
      val d   = db()
      val one = Datapoint(Map("__metric" -> "r"), 0L, 2.0)
      // The second update of the same step still leaves 2.0, and the rollups then add to it: 2 + 2
      // + 3 = 7.
      d.update(one); d.update(one)
      val updated = first(d, Sum(q("r")), EvalContext(0, 0, 10000))
      d.rollup(one); d.rollup(one.copy(value = 3.0))
      assertTrue(updated == List(2.0), first(d, Sum(q("r")), EvalContext(0, 0, 10000)) == List(7.0))
    },
    test("group by gives one series per value of the key") {
      val res = db().execute(EvalContext(0, minute, minute), GroupBy(Sum(q("m")), List("broker")))
      assertTrue(res.map(t => t.tags("broker") -> t.values.head).toMap == Map("1" -> 3.5, "2" -> 10.0))
    },
    test("an offset reads the data that much earlier and shows it in the requested window") {
      // Reading 1 min earlier brings the first minute's sum of 13.5 into the step at 1 min, while
      // the step at 2 min finds nothing to read.
      val res = db().execute(EvalContext(minute, 2 * minute, minute), Sum(q("m"), Duration.ofMinutes(1))).head
      assertTrue(res.start == minute, res.values.head == 13.5, res.values(1).isNaN)
    },
    test("rebuild purges the data older than the ttl and accounts the rest") {
      val clock = new ManualClock()
      val d     = db(clock)
      // This point at 40 min makes 40 min the newest time; moving the clock there and rebuilding
      // drops the first minute's data as older than the ttl.
      d.update(Datapoint(Map("__metric" -> "late"), 40 * minute, 1.0))
      clock.setWallTime(40 * minute)
      d.rebuild()
      // The store's dbSize and this database's entry in the shared totalByteSize map must agree
      // after the rebuild.
      val (size, accounted) = (d.internal.dbSize, LocalDatabases.totalByteSize.get(d.internal.dbId))
      assertTrue(
        first(d, Sum(q("m"))).forall(_.isNaN),
        first(d, Sum(q("late")), EvalContext(40 * minute, 40 * minute, 10000)) == List(1.0),
        size == 18L * 8, // one block of 18 steps is left
        accounted == size
      )
    },
    test("close empties the store and its accounting") {
      val d = db()
      // Rebuilding first gives the database an entry in the accounting map, so close has one to
      // remove.
      d.rebuild()
      val before = LocalDatabases.totalByteSize.containsKey(d.internal.dbId)
      d.close()
      val (size, after) = (d.internal.dbSize, LocalDatabases.totalByteSize.containsKey(d.internal.dbId))
      assertTrue(
        before,
        size == 0L,
        !after,
        d.execute(EvalContext(0, minute, minute), Sum(q("m"))).map(_.label) == List("NO DATA")
      )
    },
    test("the query step must be a whole multiple of the database step") {
      val d = db()
      // 5 s is finer than the 10 s store step and 15 s is not a whole number of those steps, so
      // both calls must throw.
      assert(d.execute(EvalContext(0, minute, 5000), Sum(q("m"))))(throwsA[IllegalArgumentException]) &&
      assert(d.execute(EvalContext(0, minute, 15000), Sum(q("m"))))(throwsA[IllegalArgumentException])
    }
  ) @@ TestAspect.sequential
}
