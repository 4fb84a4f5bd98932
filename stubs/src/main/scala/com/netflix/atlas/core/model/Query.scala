// Stand-in for Netflix Atlas (com.netflix.atlas_v1, not served by any registry), written from LocalDatabase's calls.
package com.netflix.atlas.core.model

sealed trait Query:
  def matches(tags: Map[String, String]): Boolean

object Query:
  final case class Equal(key: String, value: String) extends Query:
    def matches(tags: Map[String, String]): Boolean = tags.get(key).contains(value)
    override def toString                           = s"$key=$value"

  final case class And(q1: Query, q2: Query) extends Query:
    def matches(tags: Map[String, String]): Boolean = q1.matches(tags) && q2.matches(tags)
    override def toString                           = s"$q1,$q2"

  /** The keys the query fixes to one value. */
  def exactKeys(query: Query): Set[String] = query match
    case Equal(k, _) => Set(k)
    case And(a, b)   => exactKeys(a) ++ exactKeys(b)

final case class Datapoint(tags: Map[String, String], timestamp: Long, value: Double)
