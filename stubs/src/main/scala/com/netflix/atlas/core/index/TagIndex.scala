// Stand-in for Netflix Atlas (com.netflix.atlas_v1, not served by any registry), written from LocalDatabase's calls.
package com.netflix.atlas.core.index

import com.netflix.atlas.core.model.Query
import com.netflix.spectator.api.Registry

import java.util.concurrent.ConcurrentHashMap
import scala.collection.concurrent.TrieMap
import scala.jdk.CollectionConverters.*

trait TaggedItem:
  def tags: Map[String, String]
  /** False once the item is not to be kept at the next rebuild. */
  def retained: Boolean

/** The items matching the query; no query matches all. */
final case class TagQuery(query: Option[Query]):
  def matches(tags: Map[String, String]): Boolean = query.forall(_.matches(tags))

trait TagIndex[T]:
  def findItems(query: TagQuery): List[T]

final class IndexStats(registry: Registry):
  def indexed(n: Int): Unit = registry.gauge("atlas.index.items").set(n)

/** A linear scan over the items. */
final class RoaringTagIndex[T <: TaggedItem](items: List[T], stats: IndexStats) extends TagIndex[T]:
  stats.indexed(items.size)
  def findItems(query: TagQuery): List[T] = items.filter(i => query.matches(i.tags))

/** Remembers the answer to each query (the underlying index does not change). */
final class CachingTagIndex[T](underlying: TagIndex[T]) extends TagIndex[T]:
  private val cache                       = TrieMap.empty[TagQuery, List[T]]
  def findItems(query: TagQuery): List[T] = cache.getOrElseUpdate(query, underlying.findItems(query))

/** Updates wait, found by a scan, until rebuildIndex builds a new index of all items (the latest one for each tags)
  * still retained.
  */
final class BatchUpdateTagIndex[T <: TaggedItem](registry: Registry, newIndex: List[T] => TagIndex[T]) extends TagIndex[T]:
  private val pending          = new ConcurrentHashMap[Map[String, String], T]()
  private var all              = Map.empty[Map[String, String], T]
  @volatile private var current = newIndex(Nil)

  def update(item: T): Unit = pending.put(item.tags, item)

  def rebuildIndex(): Unit = synchronized {
    val batch = pending.asScala.toMap
    batch.foreach(pending.remove(_, _))
    all = (all ++ batch).filter(_._2.retained)
    current = newIndex(all.values.toList)
    registry.counter("atlas.index.rebuilds").increment()
  }

  def findItems(query: TagQuery): List[T] =
    val fresh = pending.asScala.filter((_, i) => query.matches(i.tags)).toMap
    current.findItems(query).filterNot(i => fresh.contains(i.tags)) ++ fresh.values
