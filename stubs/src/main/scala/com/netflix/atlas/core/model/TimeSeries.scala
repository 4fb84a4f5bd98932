// Stand-in for Netflix Atlas (com.netflix.atlas_v1, not served by any registry), written from LocalDatabase's calls.
package com.netflix.atlas.core.model

import com.netflix.atlas.core.db.Block

import scala.collection.mutable

/** The values at start, start + step, ...; NaN where there is none. */
final case class TimeSeries(tags: Map[String, String], label: String, step: Long, start: Long, values: Vector[Double]):
  def id: String = tags.toList.sorted.mkString(",")
  def end: Long  = start + values.size * step

  def apply(t: Long): Double =
    val i = Math.floorDiv(t - start, step)
    if i >= 0 && i < values.size then values(i.toInt) else Double.NaN

  /** The same values, `ms` later. */
  def offset(ms: Long): TimeSeries = copy(start = start + ms)

  /** Both series over their joint span: where both have a value, the larger. */
  def blend(o: TimeSeries): TimeSeries =
    if values.isEmpty then o
    else if o.values.isEmpty then this
    else
      val s = math.min(start, o.start)
      copy(
        start = s,
        values = Vector.tabulate(((math.max(end, o.end) - s) / step).toInt) { i =>
          val (a, b) = (apply(s + i * step), o(s + i * step))
          if a.isNaN then b else if b.isNaN then a else math.max(a, b)
        }
      )

object TimeSeries:
  def noData(step: Long): TimeSeries = TimeSeries(Map("name" -> "NO_DATA"), "NO DATA", step, 0L, Vector.empty)

/** The steps start, start + step, ..., end (both included). */
final class TimeSeriesBuffer(val tags: Map[String, String], val step: Long, val start: Long, end: Long):
  val values: Array[Double]    = Array.fill(math.max(0L, (end - start) / step + 1).toInt)(Double.NaN)
  def toTimeSeries: TimeSeries = TimeSeries(tags, "", step, start, values.toVector)

/** Gathers each series' stored values by buffer step. The result consolidates each series to the buffer's step
  * (cf), then folds the series whose buffers share tags (aggr: 0 sum, 1 count, 2 min, 3 max).
  */
final class AggregateCollector(expr: DataExpr):
  private val series = mutable.LinkedHashMap.empty[Map[String, String], (TimeSeriesBuffer, mutable.Map[Int, List[Double]])]
  private var aggr   = 0
  private var cf     = expr.cf

  def add(
    tags: Map[String, String],
    blocks: List[Block],
    aggr: Int,
    cf: ConsolidationFunction,
    multiple: Int,
    newBuffer: Map[String, String] => TimeSeriesBuffer
  ): Unit =
    if expr.finalGrouping.forall(tags.contains) then
      this.aggr = aggr
      this.cf = cf
      val (buf, steps) = series.getOrElseUpdate(tags, (newBuffer(tags), mutable.Map.empty))
      val dbStep       = buf.step / multiple
      for b <- blocks; i <- 0 until b.size if !b(i).isNaN do
        val k = Math.floorDiv(b.start + i * dbStep - buf.start, buf.step)
        if k >= 0 && k < buf.values.length then steps(k.toInt) = b(i) :: steps.getOrElse(k.toInt, Nil)

  def result: List[TimeSeries] =
    series.values.groupBy(_._1.tags).values.toList.map { group =>
      val buf = group.head._1
      buf.values.indices.foreach { k =>
        val vs = group.flatMap(_._2.get(k)).map(cf(_))
        buf.values(k) =
          if vs.isEmpty then Double.NaN
          else aggr match
            case 1 => vs.size.toDouble
            case 2 => vs.min
            case 3 => vs.max
            case _ => vs.sum
      }
      buf.toTimeSeries
    }
