package io.alrelin.monitoring.service.local

import com.netflix.atlas.core.db._
import com.netflix.atlas.core.index._
import com.netflix.atlas.core.model._
import com.netflix.spectator.api.{Registry, Spectator}
import zio.Duration

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import scala.concurrent.duration.DurationInt

final case class MetricsDatabaseConfig(step: Duration, ttl: Duration)

object MetricsDatabaseConfig {
  val DEFAULT_STEP: Duration                  = Duration.fromScala(10.seconds)
  val DEFAULT_TTL: Duration                   = Duration.fromScala(30.minutes)
  val default: MetricsDatabaseConfig          = MetricsDatabaseConfig(DEFAULT_STEP, DEFAULT_TTL)
}

object LocalDatabases {
  val totalByteSize = new ConcurrentHashMap[UUID, Long]()
  def acc(db: LocalDatabase): Unit = {
    val size = db.internal.dbSize
    // An empty database removes its entry, so closed instances do not count toward the total.
    if (size > 0) {
      totalByteSize.put(db.internal.dbId, size)
    } else {
      totalByteSize.remove(db.internal.dbId)
    }
  }
}

/**
  * In Memory database for the time series
  */
final class LocalDatabase(registry: Registry, config: MetricsDatabaseConfig) extends Database with AutoCloseable {

  type ItemId = Map[String, String]

  val step: Long                                   = config.step.toMillis
  private val ttl: Long                            = config.ttl.toMillis
  private val stats: IndexStats                    = new IndexStats(registry)
  override val index: BatchUpdateTagIndex[BlockStoreItem] = new BatchUpdateTagIndex[BlockStoreItem](
    registry,
    items =>
      new CachingTagIndex(
        new RoaringTagIndex[BlockStoreItem](items, stats)
      )
  )

  private val data: ConcurrentHashMap[ItemId, BlockStore] =
    new ConcurrentHashMap[ItemId, BlockStore]()

  private def now = registry.clock().wallTime()

  private var appliedTtl = ttl

  def rebuild(): Unit = {
    index.rebuildIndex()

    // shrink the retention when the data uses more than 10% of the max heap
    val maxMemory   = Runtime.getRuntime.maxMemory()
    val currentSize = internal.dbSize
    // Each rebuild while data exceeds 10% of max heap cuts retention by a further 5%, compounding.
    // It returns to the full ttl on the first rebuild under the limit. Block layout stays sized
    // from the configured ttl.
    if (currentSize > 0.1 * maxMemory) {
      appliedTtl = (appliedTtl * 0.95).toLong
    } else {
      appliedTtl = ttl
    }

    val cutoff = now - appliedTtl

    // This purges inactive blocks from the block store.
    val iter = data.entrySet().iterator()
    while (iter.hasNext) {
      val entry = iter.next()
      entry.getValue.cleanup(cutoff)
      if (!entry.getValue.hasData) {
        iter.remove()
      }
    }
    BlockStoreItem.retain(_ > cutoff)
    // This runs after the purge, so the recorded size reflects the remaining data.
    LocalDatabases.acc(this)
  }

  /**
   * With the defaults (step 10000 ms, ttl 1800000 ms) the first branch applies: blockSize =
   * ceil(1800000 / 100000) = 18 steps and 10 blocks, covering 180 steps or 30 minutes. When the
   * step is at least a tenth of the ttl, each block holds one step and there are ceil(ttl / step)
   * blocks.
   */
  val (blockSize, numBlocks) =
    if (step < 0.1 * ttl) {
      math.ceil(ttl.toDouble / (step * 10)).toInt -> 10
    } else 1                                        -> math.ceil(ttl.toDouble / step).toInt

  private def getOrCreateBlockStore(id: ItemId): BlockStore = {
    // computeIfAbsent gives concurrent updates for the same tags a single shared store.
    data.computeIfAbsent(
      id,
      _ => new MemoryBlockStore(step, blockSize, numBlocks)
    )
  }

  def update(dp: Datapoint): Unit = {
    val blkStore = getOrCreateBlockStore(dp.tags)
    blkStore.update(dp.timestamp, dp.value)
    index.update(BlockStoreItem.create(dp.tags, blkStore))
  }

  def update(ds: List[Datapoint]): Unit =
    ds.foreach(update)

  def rollup(dp: Datapoint): Unit = {
    val blkStore = getOrCreateBlockStore(dp.tags)
    blkStore.update(dp.timestamp, dp.value, rollup = true)
    index.update(BlockStoreItem.create(dp.tags, blkStore))
  }

  /**
    * Determine the aggregation function to apply to multiple blocks from the underlying data store.
    * It needs to match what is done for [[AggregateCollector]] in order to ensure correct results
    * will be returned.
    */
  @scala.annotation.tailrec
  private def blockAggr(expr: DataExpr): Int = {
    expr match {
      case e: DataExpr.GroupBy         => blockAggr(e.af)
      case e: DataExpr.All             => 0
      case e: DataExpr.Sum             => 0
      case e: DataExpr.Count           => 1
      case e: DataExpr.Min             => 2
      case e: DataExpr.Max             => 3
      case e: DataExpr.Consolidation   => blockAggr(e.af)
    }
  }

  private def executeImpl(
    context: EvalContext,
    expr: DataExpr
  ): List[TimeSeries] = {
    val cfStep = context.step
    // Both checks throw IllegalArgumentException, so a query step finer than the db step, or not a
    // whole multiple of it, fails instead of returning partial data.
    require(cfStep >= step, "step for query must be >= step for the database")
    require(cfStep % step == 0L, "consolidated step must be multiple of db step")

    val query = TagQuery(Some(expr.query))
    val aggr  = blockAggr(expr)

    val collector = AggregateCollector(expr)

    // Start and end times in terms of block indexes.
    val end        = context.end
    // Start and end are floored to whole consolidated steps and then expressed in db steps; be is
    // the last db step of the end's consolidated step. For example, step 10000, cfStep 60000, start
    // 125000 and end 185000 give multiple 6, s 2, bs 12, be 23, bufStart 120000 and bufEnd 180000.
    val multiple   = (cfStep / step).toInt
    val s          = context.start / cfStep
    val e          = end / cfStep
    val bs         = s * multiple
    val be         = e * multiple + multiple - 1
    val stepLength = be - bs + 1
    val cfStepLength = stepLength / multiple

    val bufStart = bs * step
    val bufEnd = bufStart + cfStepLength * cfStep - cfStep

    def _newBuffer(tags: Map[String, String]): TimeSeriesBuffer = {
      val resultTags = expr match {
        case _: DataExpr.All => tags
        case _ =>
          // Only keep the keys resulting from an exact match on the query and the final
          // group by.
          val resultKeys = Query.exactKeys(expr.query) ++ expr.finalGrouping
          tags.view
            .filterKeys(resultKeys.contains)
            .toMap
      }
      TimeSeriesBuffer(resultTags, cfStep, bufStart, bufEnd)
    }

    index.findItems(query).foreach { item =>
      item.blocks.blockList.foreach { b =>
        val blockEnd = b.start + (b.size + 1) * step
        // A block is used only if its time range overlaps the block window [bs, be] scaled to
        // milliseconds.
        if (b.start <= be * step && blockEnd >= bs * step)
          collector.add(item.tags, List(b), aggr, expr.cf, multiple, _newBuffer)
      }
    }
    val vs = collector.result
      .map(t => DataExpr.withDefaultLabel(expr, t))
      .sortWith(_.label < _.label)
    finalValues(context, expr, vs)
  }

  private def finalValues(context: EvalContext, expr: DataExpr, vs: List[TimeSeries]): List[TimeSeries] = {
    // Be sure aggregation returns a value for NoData
    expr match {
      case _: DataExpr.AggregateFunction if vs.isEmpty => List(TimeSeries.noData(context.step))
      case _                                           => vs
    }
  }

  override def execute(
    context: EvalContext,
    expr: DataExpr
  ): List[TimeSeries] = {
    val offset = expr.offset.toMillis
    (if (offset == 0L) {
      executeImpl(context, expr)
    } else {
      val offsetContext = context.withOffset(expr.offset.toMillis)
      // The window is shifted by the offset for the lookup, and the results are shifted by the
      // same offset to line up with the requested window.
      executeImpl(offsetContext, expr).map(t => t.offset(offset))
    }).groupMapReduce(_.id)(identity)(_ blend _).values.toList
  }

  override def close(): Unit = {
    // The cleanup will go ahead and remove all data out of the store for this DB instance
    // since cutoff is set to Long.MaxValue.
    val iter = data.entrySet().iterator()
    while (iter.hasNext) {
      val entry = iter.next()
      entry.getValue.cleanup(Long.MaxValue)
      if (!entry.getValue.hasData) {
        iter.remove()
      }
    }
    // Delete metadata for all items
    BlockStoreItem.retain(_ => false)
    // The index is rebuilt after the metadata is dropped, so queries no longer find the removed
    // items.
    index.rebuildIndex()
    LocalDatabases.acc(this)

  }

  /** Identity, clock and stored data of this database instance. */
  object internal {

    val dbId: UUID = UUID.randomUUID()

    def dbTime: Long = now

    def dbData: ConcurrentHashMap[ItemId, BlockStore] = data

    def dbSize: Long =
      data.reduceValuesToLong(
        20,
        (x: BlockStore) => x.blockList.map(_.byteCount).sum: Long,
        0L,
        (x: Long, y: Long) => x + y
      )
  }

}

object LocalDatabase {
  def apply(cfg: MetricsDatabaseConfig) = new LocalDatabase(Spectator.globalRegistry(), cfg)
}
