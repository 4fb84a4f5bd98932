// Stand-in for Netflix Atlas (com.netflix.atlas_v1, not served by any registry), written from LocalDatabase's calls.
package com.netflix.atlas.core.model

import java.time.Duration

/** How the database steps within one query step are combined, per series. */
enum ConsolidationFunction:
  case Avg, Sum, Min, Max

  def apply(vs: Seq[Double]): Double = this match
    case Avg => vs.sum / vs.size
    case Sum => vs.sum
    case Min => vs.min
    case Max => vs.max

/** What to read (query), looked up `offset` earlier, consolidated by `cf` (Avg unless given). */
sealed trait DataExpr:
  def query: Query
  def offset: Duration
  def cf: ConsolidationFunction     = ConsolidationFunction.Avg
  def finalGrouping: List[String]   = Nil
  override def toString: String     = s"${getClass.getSimpleName.toLowerCase}($query)"

object DataExpr:
  /** Each matching series on its own. */
  final case class All(query: Query, offset: Duration = Duration.ZERO) extends DataExpr

  /** One series folding all the matching ones. */
  sealed trait AggregateFunction extends DataExpr
  final case class Sum(query: Query, offset: Duration = Duration.ZERO)   extends AggregateFunction
  final case class Count(query: Query, offset: Duration = Duration.ZERO) extends AggregateFunction
  final case class Min(query: Query, offset: Duration = Duration.ZERO)   extends AggregateFunction
  final case class Max(query: Query, offset: Duration = Duration.ZERO)   extends AggregateFunction

  final case class Consolidation(af: AggregateFunction, override val cf: ConsolidationFunction) extends AggregateFunction:
    def query: Query      = af.query
    def offset: Duration  = af.offset

  /** One folded series per combination of the keys' values; series lacking a key are left out. */
  final case class GroupBy(af: AggregateFunction, keys: List[String]) extends DataExpr:
    def query: Query                         = af.query
    def offset: Duration                     = af.offset
    override def cf: ConsolidationFunction   = af.cf
    override def finalGrouping: List[String] = keys

  def withDefaultLabel(expr: DataExpr, t: TimeSeries): TimeSeries =
    if t.label.nonEmpty then t
    else
      t.copy(label = expr match
        case _: All     => t.tags.toList.sorted.map((k, v) => s"$k=$v").mkString(",")
        case g: GroupBy => g.keys.map(k => s"$k=${t.tags(k)}").mkString(s"${g.af} by ", ",", "")
        case e          => e.toString
      )

/** The window [start, end] in milliseconds, at `step`. */
final case class EvalContext(start: Long, end: Long, step: Long):
  def withOffset(offset: Long): EvalContext = copy(start = start - offset, end = end - offset)
