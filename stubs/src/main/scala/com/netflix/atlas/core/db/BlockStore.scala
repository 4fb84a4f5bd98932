// Stand-in for Netflix Atlas (com.netflix.atlas_v1, not served by any registry), written from LocalDatabase's calls.
package com.netflix.atlas.core.db

import com.netflix.atlas.core.index.TaggedItem

import java.util.concurrent.ConcurrentHashMap

/** The values of `size` steps from `start`, NaN where none was stored. */
final class Block(val start: Long, values: Array[Double]):
  def size: Int                                  = values.length
  def byteCount: Int                             = 8 * size
  def apply(i: Int): Double                      = values(i)
  private[db] def update(i: Int, v: Double): Unit = values(i) = v

trait BlockStore:
  def update(timestamp: Long, value: Double, rollup: Boolean = false): Unit
  def cleanup(cutoff: Long): Unit
  def hasData: Boolean
  def blockList: List[Block]
  /** The newest timestamp stored. */
  def lastUpdate: Long

/** Blocks of `blockSize` steps aligned to their length; at most `numBlocks`, counted back from the newest: a write
  * older than that is dropped. A rollup adds to the value of its step, an update replaces it.
  */
final class MemoryBlockStore(step: Long, blockSize: Int, numBlocks: Int) extends BlockStore:
  private val length          = step * blockSize
  @volatile private var blocks = List.empty[Block] // newest first
  @volatile private var last   = Long.MinValue

  def update(timestamp: Long, value: Double, rollup: Boolean = false): Unit = synchronized {
    val start  = Math.floorDiv(timestamp, length) * length
    val oldest = blocks.headOption.fold(start)(b => math.max(b.start, start)) - (numBlocks - 1) * length
    blocks = blocks.filter(_.start >= oldest)
    if start >= oldest then
      val b = blocks.find(_.start == start).getOrElse {
        val nb = Block(start, Array.fill(blockSize)(Double.NaN))
        blocks = (nb :: blocks).sortBy(-_.start)
        nb
      }
      val i = ((timestamp - start) / step).toInt
      b(i) = if rollup && !b(i).isNaN then b(i) + value else value
      last = math.max(last, timestamp)
  }

  /** Drops the blocks that end at or before the cutoff. */
  def cleanup(cutoff: Long): Unit = synchronized { blocks = blocks.filter(_.start + length > cutoff) }
  def hasData: Boolean            = blocks.nonEmpty
  def blockList: List[Block]      = blocks
  def lastUpdate: Long            = last

/** One series. The companion keeps each item's last-update time (its store's newest timestamp): an item whose
  * time `retain` drops is not kept at the index's next rebuild.
  */
final case class BlockStoreItem(tags: Map[String, String], blocks: BlockStore) extends TaggedItem:
  def retained: Boolean = BlockStoreItem.lastUpdates.containsKey(this)

object BlockStoreItem:
  private val lastUpdates = new ConcurrentHashMap[BlockStoreItem, Long]()

  def create(tags: Map[String, String], blocks: BlockStore): BlockStoreItem =
    val item = BlockStoreItem(tags, blocks)
    lastUpdates.put(item, blocks.lastUpdate)
    item

  def retain(keep: Long => Boolean): Unit = lastUpdates.values.removeIf(t => !keep(t))
