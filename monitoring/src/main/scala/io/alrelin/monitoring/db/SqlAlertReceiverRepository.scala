/*
 * Stores alert receivers in the cdk_monitoring.receiver table through doobie queries run with
 * tranzactio's tzio. The companion builds the repository from a MonitoringDataSource's transactor
 * and holds Meta codecs that map ids to and from strings. Each method provides the same transactor
 * layer to its query and maps rows to the domain model. Database errors become defects, except the
 * unique-cluster conflict on insert.
 */
package io.alrelin.monitoring.db

import doobie.Fragments
import doobie.implicits.*
import doobie.util.meta.Meta
import doobie.util.transactor.Transactor
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.database.schemas.MonitoringDataSource
import io.alrelin.devtools.api.common.LanguageExtensions.*
import io.alrelin.monitoring.AlertReceiverRepository.ReceiverAlreadyExistForClusterId
import io.alrelin.monitoring.db.model.AlertReceiver
import io.alrelin.monitoring.domain.AlertReceiver as DomainAlertReceiver
import io.alrelin.monitoring.domain.ChannelId
import io.alrelin.monitoring.domain.ReceiverId
import io.alrelin.monitoring.AlertReceiverFilter
import io.alrelin.monitoring.AlertReceiverRepository
import io.github.gaelrenoux.tranzactio.DbException
import io.github.gaelrenoux.tranzactio.doobie.tzio
import zio.IO
import zio.Task
import zio.UIO
import zio.ULayer
import zio.ZIO
import zio.ZLayer

import java.util.UUID

object SqlAlertReceiverRepository {
  object codec {
    /**
     * Ids are stored as strings, and UUID.fromString throws on a malformed value when a row is
     * read.
     */
    given clusterIdMeta: Meta[ClusterId] = Meta[String].timap(cid => ClusterId(UUID.fromString(cid)))(_.toString)
    given Meta[ReceiverId]               = Meta[String].timap(rid => ReceiverId(UUID.fromString(rid)))(_.toString)
    given channelIdMeta: Meta[ChannelId] = Meta[String].timap(ChannelId(_))(identity)

  }
  def layer = ZLayer(ZIO.service[MonitoringDataSource].map(source => SqlAlertReceiverRepository(source.doobieTransactor)))
}
class SqlAlertReceiverRepository(transactor: Transactor[Task]) extends AlertReceiverRepository:
  // channel ids are read and written through ChannelId's own doobie instances
  import SqlAlertReceiverRepository.codec.{clusterIdMeta, given Meta[ReceiverId]}

  /**
   * Wraps the constructor's transactor once, so each query below can be given it with
   * provideLayer.
   */
  private val dsLayer: ULayer[Transactor[Task]] = ZLayer.succeed(transactor)

  override def selectAllReceivers(filter: AlertReceiverFilter): UIO[List[DomainAlertReceiver]] =
    tzio {
      // When onlyActive is false this is None, so whereAndOpt adds no WHERE clause and every
      // receiver is returned. When it is true, the query gains WHERE is_active.
      val isActiveFilter = Option.when(filter.onlyActive)(fr"is_active")
      sql"SELECT id, cluster_id, channel_id, is_active FROM cdk_monitoring.receiver ".++(Fragments.whereAndOpt(isActiveFilter)).query[AlertReceiver]
        .to[List]
    }.mapC(_.toDomain).orDie.provideLayer(dsLayer)

  override def selectReceiverForCluster(cluster: ClusterId): UIO[List[DomainAlertReceiver]] =
    tzio {
      // Only active receivers of the given cluster are returned, inactive ones are skipped.
      sql"SELECT id, cluster_id, channel_id, is_active FROM cdk_monitoring.receiver WHERE is_active=true and cluster_id=$cluster".query[AlertReceiver]
        .to[List]
    }.mapC(_.toDomain).orDie.provideLayer(dsLayer)

  /**
   * Upserts by id: a new id inserts a row, and an existing id overwrites its cluster, channel and
   * active flag.
   */
  override def insertReceiver(receiver: DomainAlertReceiver): IO[ReceiverAlreadyExistForClusterId, Unit] =
    tzio {
      sql"""
      INSERT INTO cdk_monitoring.receiver (id, cluster_id, channel_id, is_active) VALUES (${receiver.id}, ${receiver.clusterId}, ${receiver.channelId}, ${receiver.active})
      ON CONFLICT (id) DO UPDATE
      SET cluster_id = ${receiver.clusterId},
          channel_id = ${receiver.channelId},
          is_active = ${receiver.active}
    """.update.run
    }.unit.refineOrDie {
        // Only a DbException whose message names receiver_unique_cluster becomes the typed error.
        // Any other failure dies.
        case ex: DbException if ex.getMessage.contains("receiver_unique_cluster") => ReceiverAlreadyExistForClusterId(receiver.clusterId)
      }.provideLayer(dsLayer)

  /**
   * Returns true when at least one row was deleted, and false when no receiver had that id.
   */
  override def deleteReceiver(id: ReceiverId): UIO[Boolean] =
    tzio {
      sql"DELETE FROM cdk_monitoring.receiver WHERE id = $id".update.run
    }.map(_ > 0).orDie.provideLayer(dsLayer)

  /**
   * Same row-count rule as deleteReceiver: false means no receiver had that id.
   */
  override def setReceiverActive(id: ReceiverId, active: Boolean): UIO[Boolean] =
    tzio {
      sql"UPDATE cdk_monitoring.receiver SET is_active = $active WHERE id = $id".update.run
    }.map(_ > 0).orDie.provideLayer(dsLayer)
